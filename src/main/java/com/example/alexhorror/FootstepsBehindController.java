/*
 * Plays six footstep sounds that approach from behind a player and end just behind them. trigger
 * checks that the player stands on the ground with room behind, then records the backward
 * direction in ACTIVE. On each server tick, every seventh tick of an entry plays one step at a
 * distance that shrinks from 8 to 1.5 blocks, measured from the player's current position. After
 * the sixth step the entry is removed. canTrigger runs the same scene check without starting
 * anything.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Footsteps Behind - footsteps on the ground behind the player come closer, step by step, and stop
 * just behind them.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FootstepsBehindController {
    /**
     * The distance for step n is 8 - 6.5 * n / 5, which gives 8, 6.7, 5.4, 4.1, 2.8 and 1.5.
     */
    private static final double START_DISTANCE = 8.0;
    private static final double END_DISTANCE = 1.5;
    private static final int STEP_COUNT = 6;
    /**
     * The first step sounds on tick 7 of an entry and the sixth on tick 42.
     */
    private static final int STEP_INTERVAL_TICKS = 7;
    /**
     * Up to 4 cells behind are checked, and at least the first 2 must be standable.
     */
    private static final int MIN_ROOM_BEHIND = 2;
    private static final int CHECKED_ROOM_BEHIND = 4;

    private static final Map<UUID, Steps> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private FootstepsBehindController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && checkScene(player) == null;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        String reason = checkScene(player);
        if (reason != null) {
            AlexHorrorMod.LOGGER.info("[FootstepsBehind] scan_failed player={} reason={}", player.m_6302_(), reason);
            return ControllerResult.failure(reason);
        }
        // The direction is fixed at start: steps follow the player's position but not their later
        // turning.
        ACTIVE.put(player.m_20148_(), new Steps(backDirection(player)));
        AlexHorrorMod.LOGGER.info("[FootstepsBehind] started player={} pos={}", player.m_6302_(), player.m_20183_());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Steps>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Steps> entry = iterator.next();
            Steps steps = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // The entry is dropped without playing anything when the player is offline or dead.
            if (player == null || !player.m_6084_()) {
                iterator.remove();
                continue;
            }
            steps.ticks++;
            if (steps.ticks % STEP_INTERVAL_TICKS != 0) continue;

            double distance = START_DISTANCE - (START_DISTANCE - END_DISTANCE) * steps.played / (STEP_COUNT - 1);
            // The step sits at the player's foot height along the recorded back direction.
            Vec3 at = player.m_20182_().m_82549_(steps.back.m_82490_(distance));
            ServerLevel level = player.m_284548_();
            // No player is passed, so no listener is left out, and the target hears the step too.
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, stepSound(level, player, at),
                    SoundSource.HOSTILE, 0.8F, 0.9F);
            steps.played++;
            if (steps.played >= STEP_COUNT) {
                AlexHorrorMod.LOGGER.info("[FootstepsBehind] stopped behind player={}", player.m_6302_());
                iterator.remove();
            }
        }
    }

    /** The step sound of the ground the footsteps fall on. */
    private static SoundEvent stepSound(ServerLevel level, ServerPlayer player, Vec3 at) {
        // Sampling 0.2 below the step finds the block the footstep lands on rather than the air
        // above it.
        BlockPos floor = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.2, at.f_82481_);
        BlockState state = level.m_8055_(floor);
        // Air, or a block with no step sound, falls back to one fixed sound event.
        if (state.m_60795_()) return SoundEvents.f_12450_;
        SoundEvent sound = state.getSoundType(level, floor, player).m_56776_();
        return sound != null ? sound : SoundEvents.f_12450_;
    }

    /** A survival player on the ground with room behind them for someone to walk up. */
    private static String checkScene(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return "NOT_SERVER_LEVEL";
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) return "INVALID_PLAYER_STATE";
        // The player must be standing on the ground and not riding anything.
        if (!player.m_20096_() || player.m_20159_()) return "NOT_ON_GROUND";
        Vec3 back = backDirection(player);
        int room = 0;
        // Only consecutive cells count: if cells 1 and 2 are standable and cell 3 is not, room is
        // 2 and the check passes, even if cell 4 is open.
        for (int i = 1; i <= CHECKED_ROOM_BEHIND; i++) {
            Vec3 at = player.m_20182_().m_82549_(back.m_82490_(i));
            // Sampling 0.1 above the player's feet selects the block the player stands in.
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, player.m_20186_() + 0.1, at.f_82481_);
            if (!SpawnValidation.isStandableSpawnPos(level, pos)) break;
            room++;
        }
        return room >= MIN_ROOM_BEHIND ? null : "NO_ROOM_BEHIND";
    }

    private static Vec3 backDirection(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // The look vector is reversed and flattened to the horizontal; looking straight up or down
        // leaves almost nothing, so -Z is used instead.
        Vec3 flat = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        return flat.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, -1.0) : flat.m_82541_();
    }

    private static final class Steps {
        private final Vec3 back;
        private int ticks;
        private int played;

        private Steps(Vec3 back) {
            this.back = back;
        }
    }
}
