/*
 * Keeps one entry per player UUID, holding the name, arm model flag, skin texture value and
 * signature, last-seen time and copies of worn and held items, inside saved data fetched by name
 * from a level. trackPlayer creates or replaces an entry, while updateLastSeen and
 * updateEquipmentSnapshot refresh one in place, and each change calls m_77762_ so the new state is
 * included when the data is next written. The save method writes every entry into a "Players"
 * list, and load rebuilds the map from that list, skipping entries without a UUID. Because the map
 * is a LinkedHashMap, getAllPlayers returns entries in first-tracked order, and a re-tracked
 * player keeps their original position.
 */
package com.example.alexhorror;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** The players this world has seen (name, skin, last equipment), kept in the overworld's saved data for fake copies. */
public class PlayerDataStorage extends SavedData {
    /**
     * Key under which the data is looked up and saved; with a different name, data already saved
     * under this one would no longer be read.
     */
    private static final String DATA_NAME = "alexhorror_players";

    /**
     * Keyed by player UUID; putting an existing key replaces the value but keeps the key's
     * original position in iteration order.
     */
    private final Map<UUID, PlayerData> players = new LinkedHashMap<>();

    /**
     * Returns the instance already held for this level, or loads it through load when saved data
     * exists, or else creates an empty one with the constructor.
     */
    public static PlayerDataStorage get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlayerDataStorage::load, PlayerDataStorage::new, DATA_NAME);
    }

    public boolean isTracked(UUID uuid) {
        return players.containsKey(uuid);
    }

    /**
     * Returns a new list, so callers may iterate it while entries are added, though the PlayerData
     * objects inside are the live ones.
     */
    public Collection<PlayerData> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    /**
     * Replaces any earlier entry for the UUID as a whole and resets lastSeen to the current time;
     * a null or empty stack leaves its slot empty.
     */
    public void trackPlayer(UUID uuid, String name, boolean isSlim, String skinTextureValue, String skinTextureSignature,
            ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
        PlayerData data = new PlayerData(uuid, name, isSlim, skinTextureValue, skinTextureSignature, System.currentTimeMillis());
        data.setEquipment(EquipmentSlot.MAINHAND, mainHand);
        data.setEquipment(EquipmentSlot.OFFHAND, offHand);
        data.setEquipment(EquipmentSlot.HEAD, head);
        data.setEquipment(EquipmentSlot.CHEST, chest);
        data.setEquipment(EquipmentSlot.LEGS, legs);
        data.setEquipment(EquipmentSlot.FEET, feet);
        players.put(uuid, data);
        m_77762_();
    }

    /**
     * Does nothing for an untracked UUID; otherwise stamps the current wall-clock time in
     * milliseconds.
     */
    public void updateLastSeen(UUID uuid) {
        PlayerData data = players.get(uuid);
        if (data != null) {
            data.lastSeen = System.currentTimeMillis();
            m_77762_();
        }
    }

    /** Copies the player's worn and held items into their entry; true when something changed. */
    public boolean updateEquipmentSnapshot(Player player) {
        // A player without an entry gets none here, so trackPlayer has to run first.
        PlayerData data = players.get(player.m_20148_());
        if (data == null) {
            return false;
        }
        boolean changed = false;
        // Walks every EquipmentSlot constant, not only the six slots that trackPlayer sets.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = player.m_6844_(slot);
            // data.equipment hands back a copy, so comparing it never changes stored state; only
            // slots that differ are rewritten.
            if (!sameStack(now, data.equipment(slot))) {
                data.setEquipment(slot, now);
                changed = true;
            }
        }
        // The write flag is raised only when at least one slot differed, so an unchanged player
        // triggers no save.
        if (changed) {
            m_77762_();
        }
        return changed;
    }

    /**
     * Two stacks match when both are empty, or when item, count and tag all agree; for example, 16
     * torches against 15 torches differ by count, so the slot is updated.
     */
    private static boolean sameStack(ItemStack a, ItemStack b) {
        // If either stack is empty, the pair matches only when both are empty.
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() == b.m_41619_();
        }
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    /** save */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each entry becomes one compound in map order, so load rebuilds the same order.
        ListTag list = new ListTag();
        for (PlayerData data : players.values()) {
            list.add(data.save());
        }
        tag.m_128365_("Players", list);
        return tag;
    }

    /**
     * Type 10 asks for a list of compound tags; any entry that PlayerData.load rejects for lacking
     * a UUID is left out.
     */
    private static PlayerDataStorage load(CompoundTag tag) {
        PlayerDataStorage storage = new PlayerDataStorage();
        ListTag list = tag.m_128437_("Players", 10);
        for (int i = 0; i < list.size(); i++) {
            PlayerData data = PlayerData.load(list.m_128728_(i));
            if (data != null) {
                // A UUID that repeats later in the list overwrites the earlier data but keeps the
                // earlier position.
                storage.players.put(data.uuid, data);
            }
        }
        return storage;
    }

    /**
     * One player's remembered appearance; the identity and skin fields are fixed, while lastSeen
     * and the equipment map change in place.
     */
    public static class PlayerData {
        public final UUID uuid;
        public final String name;
        public final boolean isSlim;
        public final String skinTextureValue;
        public final String skinTextureSignature;
        /**
         * Wall-clock milliseconds from the constructor or updateLastSeen, or the value read back
         * by load.
         */
        public long lastSeen;
        /**
         * Holds only non-empty copies, so an absent slot means nothing was held or worn there.
         */
        private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

        public PlayerData(UUID uuid, String name, boolean isSlim, String skinTextureValue, String skinTextureSignature, long lastSeen) {
            this.uuid = uuid;
            this.name = name;
            this.isSlim = isSlim;
            this.skinTextureValue = skinTextureValue;
            this.skinTextureSignature = skinTextureSignature;
            this.lastSeen = lastSeen;
        }

        /** An entry made from the player as they are now (not stored). */
        public static PlayerData fromPlayerSnapshot(ServerPlayer player) {
            GameProfile profile = player.m_36316_();
            Property textures = PlayerSkinProfile.extractTexturesProperty(profile);
            // Skin value and signature stay null when the profile has no textures property, and
            // save then leaves both keys out.
            PlayerData data = new PlayerData(player.m_20148_(), player.m_7755_().getString(), PlayerSkinProfile.isSlimModel(profile),
                    textures != null ? textures.getValue() : null, textures != null ? textures.getSignature() : null,
                    System.currentTimeMillis());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                data.setEquipment(slot, player.m_6844_(slot));
            }
            return data;
        }

        /** The item last seen in this slot (a copy; empty if none). */
        public ItemStack equipment(EquipmentSlot slot) {
            ItemStack stack = equipment.get(slot);
            // Returns a copy so callers cannot change the stored stack; the shared empty stack
            // stands in for a missing slot.
            return stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        }

        /**
         * Null or empty stacks clear the slot so the map never holds empties; other stacks are
         * copied, so later changes to the caller's stack do not reach the entry.
         */
        private void setEquipment(EquipmentSlot slot, ItemStack stack) {
            if (stack == null || stack.m_41619_()) {
                equipment.remove(slot);
            } else {
                equipment.put(slot, stack.m_41777_());
            }
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("UUID", uuid);
            // A null name is written as an empty string; the skin keys are written only when
            // present, and load checks for them before reading.
            tag.m_128359_("Name", name == null ? "" : name);
            tag.m_128379_("Slim", isSlim);
            if (skinTextureValue != null) {
                tag.m_128359_("SkinValue", skinTextureValue);
            }
            if (skinTextureSignature != null) {
                tag.m_128359_("SkinSignature", skinTextureSignature);
            }
            tag.m_128356_("LastSeen", lastSeen);
            CompoundTag items = new CompoundTag();
            // Items are keyed by the slot's enum constant name, which load looks up again for each
            // slot.
            equipment.forEach((slot, stack) -> items.m_128365_(slot.name(), stack.m_41739_(new CompoundTag())));
            tag.m_128365_("Equipment", items);
            return tag;
        }

        private static PlayerData load(CompoundTag tag) {
            // Without a UUID the entry is dropped; any other missing key reads back as a default
            // such as an empty name, false or zero.
            if (!tag.m_128403_("UUID")) {
                return null;
            }
            PlayerData data = new PlayerData(tag.m_128342_("UUID"), tag.m_128461_("Name"), tag.m_128471_("Slim"),
                    tag.m_128441_("SkinValue") ? tag.m_128461_("SkinValue") : null,
                    tag.m_128441_("SkinSignature") ? tag.m_128461_("SkinSignature") : null,
                    tag.m_128454_("LastSeen"));
            CompoundTag items = tag.m_128469_("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (items.m_128441_(slot.name())) {
                    // Each stored compound is turned back into a stack, and an empty result leaves
                    // the slot unset through setEquipment.
                    data.setEquipment(slot, ItemStack.m_41712_(items.m_128469_(slot.name())));
                }
            }
            return data;
        }
    }
}
