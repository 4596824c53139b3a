/*
 * When the intensehorror mod is loaded, picks at random a MONSTER-category entity type registered
 * under that namespace. It spawns Alex 6 to 10 blocks ahead of the player, holding that type's
 * spawn egg, and 40 ticks later replaces her with the monster through OtherModEntities.spawn.
 * trigger does the checks and setup and records a Summon in ACTIVE under the player's UUID.
 * onServerTick advances each summon, swaps Alex for the monster when the delay runs out, and drops
 * entries whose player or Alex can't be found.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Horror Summon - Alex appears in front of the player holding out the spawn egg of an Intense Horror
 * monster; a moment later she is gone and the monster stands where she was. Needs Intense Horror.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HorrorSummonController {
    /**
     * Used both for the ModList check and to match each entity registry key's namespace.
     */
    private static final String INTENSE_HORROR_MOD_ID = "intensehorror";
    /**
     * findSpotAhead tries each whole distance from MIN_DISTANCE to MAX_DISTANCE, nearest first.
     */
    private static final int MIN_DISTANCE = 6;
    private static final int MAX_DISTANCE = 10;
    /**
     * Two seconds at 20 ticks per second before Alex turns into the monster.
     */
    private static final int SUMMON_DELAY_TICKS = 40;
    private static final Map<UUID, Summon> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HorrorSummonController() {
    }

    /**
     * The mod check comes before the ALREADY_ACTIVE check, and it is the only failure that is
     * logged.
     */
    public static ControllerResult trigger(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) return ControllerResult.failure("NO_PLAYER");
        if (!ModList.get().isLoaded(INTENSE_HORROR_MOD_ID)) {
            AlexHorrorMod.LOGGER.info("[HorrorSummon] skipped player={} reason=intense_horror_not_loaded", player.m_6302_());
            return ControllerResult.failure("INTENSE_HORROR_NOT_INSTALLED");
        }
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        List<ResourceLocation> monsters = new ArrayList<>();
        // The whole entity type registry is scanned on every call, so the candidate list is
        // rebuilt each time.
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (INTENSE_HORROR_MOD_ID.equals(id.m_135827_()) && type != null && type.m_20674_() == MobCategory.MONSTER) {
                monsters.add(id);
            }
        }
        if (monsters.isEmpty()) return ControllerResult.failure("NO_HORROR_MOBS");
        BlockPos spot = findSpotAhead(level, player);
        if (spot == null) return ControllerResult.failure("INVALID_SPAWN");

        // m_188503_(n) returns 0 to n-1, so with three monsters the index is 0, 1 or 2 with equal
        // chance.
        ResourceLocation monster = monsters.get(level.f_46441_.m_188503_(monsters.size()));
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        // Adding 180 degrees to the player's yaw turns Alex to face the player.
        alex.m_20035_(spot, player.m_146908_() + 180.0F, 0.0F);
        // If the chosen type has no spawn egg, Alex appears empty-handed and the summon still goes
        // ahead.
        SpawnEggItem egg = ForgeSpawnEggItem.fromEntityType(ForgeRegistries.ENTITY_TYPES.getValue(monster));
        if (egg != null) alex.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(egg));
        alex.setCinematicControlledMode(true);
        alex.setScenePose(AlexEntity.ScenePose.OFFER);
        alex.setForcedGazeTarget(player);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);
        // The monster is kept as its registry id string, which is later passed to
        // OtherModEntities.spawn.
        ACTIVE.put(player.m_20148_(), new Summon(alex.m_20148_(), monster.toString()));
        AlexHorrorMod.LOGGER.info("[HorrorSummon] alex_with_egg player={} monster={} at={}", player.m_6302_(), monster, spot);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Summon>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Summon> entry = iterator.next();
            Summon summon = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Alex is searched for only in the player's current level. If the player is offline or
            // has changed level, she isn't found there, so OtherModEntities.discard is asked to
            // remove her by UUID and the summon ends without a monster.
            Entity alex = player == null ? null : player.m_284548_().m_8791_(summon.alexId);
            if (alex == null) {
                OtherModEntities.discard(server, List.of(summon.alexId));
                iterator.remove();
                continue;
            }
            // Because of the pre-increment, the count reaches 40 on the 40th tick, and the swap
            // happens on that tick.
            if (++summon.ticks < SUMMON_DELAY_TICKS) continue;
            ServerLevel level = player.m_284548_();
            // The position is read before the discard; both the sound and the monster use Alex's
            // last block.
            BlockPos at = alex.m_20183_();
            alex.m_146870_();
            // The sound is centred on the block in x and z, at the block's base y.
            level.m_6263_(null, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                    ModSounds.GLITCH_EFFECT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            // The spawn result only feeds the log, and the entry is removed whether or not a
            // monster appeared.
            Entity monster = OtherModEntities.spawn(level, summon.monsterId, at, player);
            AlexHorrorMod.LOGGER.info("[HorrorSummon] summoned player={} monster={} spawned={}", player.m_6302_(), summon.monsterId, monster != null);
            iterator.remove();
        }
    }

    private static BlockPos findSpotAhead(ServerLevel level, ServerPlayer player) {
        // Ahead is (-sin yaw, cos yaw), so yaw 0 points to +z and yaw 90 points to -x. For each
        // distance, the search starts 3 blocks above the player and findGroundLevel looks for
        // ground with the values 8 and 4 and FloorRule.NON_REPLACEABLE.
        double yaw = Math.toRadians(player.m_146908_());
        for (int distance = MIN_DISTANCE; distance <= MAX_DISTANCE; distance++) {
            BlockPos start = BlockPos.m_274561_(player.m_20185_() - Math.sin(yaw) * distance, player.m_20186_() + 3,
                    player.m_20189_() + Math.cos(yaw) * distance);
            BlockPos feet = SpawnValidation.findGroundLevel(level, start, 8, 4, SpawnValidation.FloorRule.NON_REPLACEABLE);
            if (feet != null && SpawnValidation.isStandableSpawnPos(level, feet)) return feet;
        }
        return null;
    }

    /**
     * Per-player state: Alex's UUID, the monster's id string and the delay counter.
     */
    private static final class Summon {
        private final UUID alexId;
        private final String monsterId;
        private int ticks;

        private Summon(UUID alexId, String monsterId) {
            this.alexId = alexId;
            this.monsterId = monsterId;
        }
    }
}
