/*
 * Places Alex beside a player's bed, either at once or when the player wakes. For an overworld
 * player who is sleeping, forceTrigger arms a pending wake with their sleeping position, or their
 * block if none is recorded. For an awake player it finds a bed within 8 blocks horizontally and 2
 * vertically and spawns her straight away. onWakeUp takes the pending entry and calls
 * spawnBesideBed, which picks the standable spot nearest the player one or two blocks from the
 * bed, turns Alex toward the player's eyes and plays a breathing sound.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * She's Watching - when the player wakes up, Alex is standing beside their bed. She stays until the
 * player looks at her, then she is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShesWatchingController {
    /**
     * Horizontal half-width of the box findBed searches; the vertical half-height is fixed at 2.
     */
    private static final int BED_SEARCH_RADIUS = 8;
    /**
     * Bed position for each armed sleeping player, and an entry here blocks a second arm.
     */
    private static final Map<UUID, BlockPos> PENDING_WAKE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private ShesWatchingController() {
    }

    /**
     * True only for a sleeping overworld survival player who is not yet armed, so forceTrigger
     * would take its arming path.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && AlexWorldContext.isOverworldSurvivalPlayer(player) && player.m_5803_()
                && !PENDING_WAKE.containsKey(player.m_20148_());
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        // Unlike canTrigger, the survival and sleep checks are skipped here; only the dimension
        // and an existing arm refuse the call.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (PENDING_WAKE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");

        if (player.m_5803_()) {
            // Uses the player's own block when no sleeping position is recorded.
            BlockPos bed = player.m_21257_().orElse(player.m_20183_());
            PENDING_WAKE.put(player.m_20148_(), bed);
            AlexHorrorMod.LOGGER.info("[ShesWatching] armed player={} bed={}", player.m_6302_(), bed);
            return ControllerResult.success();
        }
        // An awake player needs a bed nearby, and the spawn then happens immediately.
        BlockPos bed = findBed(player.m_284548_(), player.m_20183_());
        if (bed == null) {
            AlexHorrorMod.LOGGER.info("[ShesWatching] no_bed player={} pos={}", player.m_6302_(), player.m_20183_());
            return ControllerResult.failure("NO_BED_NEARBY");
        }
        return spawnBesideBed(player, bed);
    }

    @SubscribeEvent
    public static void onWakeUp(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // remove both reads and clears the arm, so one wake-up spawns Alex at most once.
        BlockPos bed = PENDING_WAKE.remove(player.m_20148_());
        if (bed == null) return;
        ControllerResult result = spawnBesideBed(player, bed);
        // A failure is only logged, and since the arm is already gone nothing retries.
        if (!result.success) {
            AlexHorrorMod.LOGGER.info("[ShesWatching] wake_spawn_failed player={} reason={}", player.m_6302_(), result.reason);
        }
    }

    private static ControllerResult spawnBesideBed(ServerPlayer player, BlockPos bed) {
        ServerLevel level = player.m_284548_();
        BlockPos spot = findSpotBeside(level, player, bed);
        if (spot == null) return ControllerResult.failure("INVALID_SPAWN");

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        // The spot is a block position, and the bottom-centre point stands her in the middle of
        // that block.
        Vec3 at = Vec3.m_82539_(spot);
        Vec3 toPlayer = player.m_146892_().m_82546_(at);
        // Yaw is atan2(-dx, dz) of the offset to the player's eyes; for example, a player 3 blocks
        // toward +X gives atan2(-3, 0), which is -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-toPlayer.f_82479_, toPlayer.f_82481_));
        alex.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        alex.setBehindYouMode(player);
        level.m_7967_(alex);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.ALEX_BREATHING.get(), SoundSource.HOSTILE, 0.6F, 1.0F);
        AlexHorrorMod.LOGGER.info("[ShesWatching] spawned player={} bed={} alex={}", player.m_6302_(), bed, spot);
        return ControllerResult.success();
    }

    /** A free standing spot one or two blocks from the bed, the one nearest the player first. */
    private static BlockPos findSpotBeside(ServerLevel level, ServerPlayer player, BlockPos bed) {
        BlockPos best = null;
        // The ring at distance 1 is checked first, and any hit there wins even if a distance-2
        // spot is nearer to the player.
        for (int distance = 1; distance <= 2; distance++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = bed.m_5484_(direction, distance);
                if (!SpawnValidation.isStandableSpawnPos(level, candidate)) continue;
                // Compares squared distances to the player's block, and on a tie the earlier
                // direction is kept.
                if (best == null || candidate.m_123331_(player.m_20183_()) < best.m_123331_(player.m_20183_())) {
                    best = candidate;
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Scans a 17 by 5 by 17 box and returns the first bed block in iteration order, not the
     * nearest; the immutable copy is needed because the iterated position object is reused.
     */
    private static BlockPos findBed(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-BED_SEARCH_RADIUS, -2, -BED_SEARCH_RADIUS),
                center.m_7918_(BED_SEARCH_RADIUS, 2, BED_SEARCH_RADIUS))) {
            if (level.m_8055_(pos).m_60734_() instanceof BedBlock) return pos.m_7949_();
        }
        return null;
    }
}
