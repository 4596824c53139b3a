/*
 * Keeps a capped list of each player's dead pets in their persistent data and turns a spoken
 * request into a pet's return. onLivingDeath appends each dead TamableAnimal or AbstractHorse
 * whose owner is online. onSpeech reads the list through deadPets, picks an entry and calls
 * bringBack, which spawns a humanoid pet wearing that look behind the player and points it at them
 * through hunt. All three work on the ListTag that list() returns, so an index in one matches the
 * others.
 */
package com.example.alexhorror.pet;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.entity.HumanoidPetEntity;
import com.example.alexhorror.entity.HumanoidPetLook;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.ReturnedPetPacket;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Remembers each player's pets that died. A player who asks for a dead pet back gets it back:
 * it comes as a humanoid pet wearing that pet's look and name, behind them, and comes for them.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ReturnedPets {
    private static final String DATA = "alexhorror_dead_pets";
    /**
     * onLivingDeath drops the oldest entries, at index 0, once a seventeenth arrives.
     */
    private static final int MAX_REMEMBERED = 16;
    /**
     * Matched as substrings of the lowercased speech; one of them must appear before any pet is
     * looked for.
     */
    private static final List<String> RETURN_WORDS = List.of("come back", "bring back", "bring him back", "bring her back",
            "bring it back", "return", "revive", "alive again");
    /**
     * These only gate the fallback pick and don't choose a species, so "bring back my dog" can
     * return a dead cat.
     */
    private static final List<String> PET_WORDS = List.of("pet", "dog", "wolf", "puppy", "cat", "kitty", "kitten", "horse");

    /** A dead pet: its entity type id, its saved data and its name if it had one. */
    public record DeadPet(String type, CompoundTag look, @Nullable String name) {
    }

    private ReturnedPets() {
    }

    /**
     * Records come out oldest first; a missing Name becomes null.
     */
    public static List<DeadPet> deadPets(ServerPlayer player) {
        List<DeadPet> out = new ArrayList<>();
        for (Tag tag : list(player)) {
            CompoundTag pet = (CompoundTag) tag;
            out.add(new DeadPet(pet.m_128461_("Type"), pet.m_128469_("Data"), pet.m_128441_("Name") ? pet.m_128461_("Name") : null));
        }
        return out;
    }

    /** Handles a player's words if they ask for a dead pet back; true when a pet came back. */
    public static boolean onSpeech(ServerPlayer player, String text) {
        if (text == null || !(player.m_9236_() instanceof ServerLevel level)) return false;
        String said = text.toLowerCase(Locale.ROOT);
        if (RETURN_WORDS.stream().noneMatch(said::contains)) return false;
        List<DeadPet> dead = deadPets(player);
        // Scanning newest first, a stored name said anywhere in the speech wins; blank names are
        // skipped since they would match any speech.
        int chosen = -1;
        for (int i = dead.size() - 1; i >= 0 && chosen < 0; i--) {
            String name = dead.get(i).name();
            if (name != null && !name.isBlank() && said.contains(name.toLowerCase(Locale.ROOT))) chosen = i;
        }
        // With no name matched and a pet word said, the newest entry that HumanoidPetLook can
        // dress as is taken.
        for (int i = dead.size() - 1; i >= 0 && chosen < 0 && PET_WORDS.stream().anyMatch(said::contains); i--) {
            if (HumanoidPetLook.ofPet(dead.get(i).type(), dead.get(i).look(), dead.get(i).name()) != null) chosen = i;
        }
        if (chosen < 0) return false;
        DeadPet pet = dead.get(chosen);
        HumanoidPetLook look = HumanoidPetLook.ofPet(pet.type(), pet.look(), pet.name());
        // If the look is null or the spawn fails, the entry is kept for a later try.
        if (look == null || !bringBack(level, player, look)) return false;
        // dead mirrors this list in the same order, so chosen indexes it directly.
        list(player).remove(chosen);
        AlexHorrorMod.LOGGER.info("[ReturnedPet] {} came back for {}", pet.name() != null ? pet.name() : pet.type(),
                player.m_36316_().getName());
        return true;
    }

    /**
     * Aims behind the player using the look direction flattened, normalized and reversed, or +Z
     * when looking straight up or down. Distances 8 down to 3 blocks are tried at feet height, and
     * the first with air at feet and head is used; otherwise false is returned.
     */
    private static boolean bringBack(ServerLevel level, ServerPlayer player, HumanoidPetLook look) {
        HumanoidPetEntity returned = ModEntities.HUMANOID_PET.get().m_20615_(level);
        if (returned == null) return false;
        Vec3 back = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        back = back.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : back.m_82541_().m_82490_(-1.0D);
        for (int distance = 8; distance >= 3; distance--) {
            BlockPos feet = BlockPos.m_274561_(player.m_20185_() + back.f_82479_ * distance, player.m_20186_(),
                    player.m_20189_() + back.f_82481_ * distance);
            if (!level.m_8055_(feet).m_60795_() || !level.m_8055_(feet.m_7494_()).m_60795_()) continue;
            // Centred in the block and given the player's yaw, so it faces the player's back.
            returned.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
            returned.setLook(look);
            returned.hunt(player);
            if (!level.m_7967_(returned)) return false;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ReturnedPetPacket(returned.m_19879_()));
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // The owner must be online, since their ServerPlayer holds the list.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        UUID owner = entity instanceof TamableAnimal tamable ? tamable.m_21805_()
                : entity instanceof AbstractHorse horse ? horse.m_21805_() : null;
        ServerPlayer player = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        if (player == null) return;
        CompoundTag pet = new CompoundTag();
        pet.m_128359_("Type", String.valueOf(EntityType.m_20613_(entity.m_6095_())));
        pet.m_128365_("Data", entity.m_20240_(new CompoundTag()));
        if (entity.m_8077_()) pet.m_128359_("Name", entity.m_7770_().getString());
        ListTag pets = list(player);
        // New deaths go last, which is why onSpeech scans from the back.
        pets.add(pet);
        while (pets.size() > MAX_REMEMBERED) pets.remove(0);
        AlexHorrorMod.LOGGER.info("[ReturnedPet] {} lost {}", player.m_36316_().getName(), pet.m_128461_("Type"));
    }

    /**
     * Creates any absent tag and puts it back, so edits to the returned list persist in the
     * player's data.
     */
    private static ListTag list(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", root);
        ListTag pets = root.m_128437_(DATA, 10);
        root.m_128365_(DATA, pets);
        return pets;
    }
}
