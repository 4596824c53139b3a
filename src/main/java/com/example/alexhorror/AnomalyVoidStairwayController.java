/*
 * Builds a temporary staircase out from the player's feet, remembers every block it overwrites,
 * asks OtherModEntities to spawn the WATCHER entity at the last step, and restores the blocks
 * after a fixed lifetime. Each player has at most one live Stairway in STAIRWAYS. LAST_RUN holds
 * the m_46467_ value from the player's last successful build, and canTrigger and forceTrigger use
 * it as a cooldown. The server tick ages each stairway and calls remove when it expires, while
 * stopAll and the stopping event restore all of them at once.
 */
package com.example.alexhorror;

import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.OtherModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ANOMALY_VOID_STAIRWAY: a staircase opens in front of the player and leads down toward the void,
 * an Anomaly waiting at its foot. The blocks come back when the scene ends. Needs The Anomaly.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class AnomalyVoidStairwayController {
    /**
     * Entity id handed to OtherModEntities for the watcher; build refuses to start when it is not
     * registered.
     */
    private static final String WATCHER = "anomaly_rephased:a_spectator";
    private static final int STEPS = 12;
    private static final int HEADROOM = 3;
    /**
     * Ticks a stairway lives before onServerTick restores it; the cooldown runs from the build,
     * not from this removal.
     */
    private static final int LIFETIME_TICKS = 2400;
    private static final long COOLDOWN_TICKS = 48000L;

    private static final Map<UUID, Stairway> STAIRWAYS = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Long> LAST_RUN = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private static final class Stairway {
        final ServerLevel level;
        final BlockPos top;
        /**
         * Original state of each changed position, kept in the order first changed, so remove can
         * put them back in reverse.
         */
        final Map<BlockPos, BlockState> replaced = new LinkedHashMap<>();
        UUID watcherId;
        int ticks;

        Stairway(ServerLevel level, BlockPos top) {
            this.level = level;
            this.top = top;
        }
    }

    private AnomalyVoidStairwayController() {}

    /**
     * All five conditions must hold. With no LAST_RUN entry, the default -COOLDOWN_TICKS makes the
     * gap at least 48000 once m_46467_ is zero or more, e.g. 100 - (-48000) = 48100. After a run
     * at 5000 the check passes again from 53000.
     */
    public static boolean canTrigger(ServerPlayer player) {
        Level level = player.m_9236_();
        return AnomalyBridge.isInstalled()
                && level.m_46472_() == Level.f_46428_
                && player.m_146904_() >= level.m_5736_()
                && !STAIRWAYS.containsKey(player.m_20148_())
                && level.m_46467_() - LAST_RUN.getOrDefault(player.m_20148_(), -COOLDOWN_TICKS) >= COOLDOWN_TICKS;
    }

    /**
     * Only the cooldown is checked here. build repeats the install, entity, active and void
     * checks, but not the m_46472_ and m_5736_ tests from canTrigger.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        long sinceLast = player.m_9236_().m_46467_() - LAST_RUN.getOrDefault(player.m_20148_(), -COOLDOWN_TICKS);
        return sinceLast < COOLDOWN_TICKS ? ControllerResult.failure("COOLDOWN") : build(player);
    }

    /**
     * Skips the cooldown entirely, but build still records LAST_RUN, so a debug run restarts the
     * normal cooldown.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return build(player);
    }

    public static String debugStatus(MinecraftServer server) {
        StringBuilder sb = new StringBuilder("[Anomaly Void Stairway] installed=").append(AnomalyBridge.isInstalled())
                .append(" active=").append(STAIRWAYS.size());
        STAIRWAYS.forEach((playerId, stairway) -> {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            sb.append(" | ").append(player == null ? playerId : player.m_6302_()).append(" top=").append(stairway.top)
                    .append(" age=").append(stairway.ticks);
        });
        return sb.toString();
    }

    /**
     * Restores each stairway's blocks and discards its watcher, then empties STAIRWAYS; LAST_RUN
     * is left alone here.
     */
    public static ControllerResult stopAll(MinecraftServer server) {
        new ArrayList<>(STAIRWAYS.values()).forEach(AnomalyVoidStairwayController::remove);
        STAIRWAYS.clear();
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stopAll(event.getServer());
    }

    private static ControllerResult build(ServerPlayer player) {
        if (!AnomalyBridge.isInstalled()) {
            return ControllerResult.failure("ANOMALY_NOT_INSTALLED");
        }
        if (!OtherModEntities.isRegistered(WATCHER)) {
            return ControllerResult.failure("ANOMALY_ENTITY_MISSING (" + WATCHER + ")");
        }
        if (STAIRWAYS.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        ServerLevel level = player.m_284548_();
        Direction facing = player.m_6350_();
        BlockPos top = player.m_20183_().m_5484_(facing, 2);
        // Refused when top's y minus STEPS is at or below level.m_141937_(); e.g. with that value
        // at -64, y -52 fails and y -51 passes.
        if (top.m_123342_() - STEPS <= level.m_141937_()) {
            return ControllerResult.failure("TOO_CLOSE_TO_THE_VOID");
        }
        Stairway stairway = new Stairway(level, top);
        BlockPos step = top;
        for (int i = 0; i < STEPS; i++) {
            // Step i is i blocks out along facing from top and shifted by m_6625_(i), so step 0 is
            // top itself. Each step changes up to 1 + HEADROOM = 4 positions, at most 48 for the
            // whole stair.
            step = top.m_5484_(facing, i).m_6625_(i);
            place(stairway, step.m_7495_(), Blocks.f_152550_.m_49966_());
            for (int h = 0; h < HEADROOM; h++) {
                place(stairway, step.m_6630_(h), Blocks.f_50016_.m_49966_());
            }
        }
        // If the spawn yields null, the stairway is still kept with a null watcherId and the
        // cooldown still starts.
        Entity watcher = OtherModEntities.spawn(level, WATCHER, step, player);
        stairway.watcherId = watcher == null ? null : watcher.m_20148_();
        STAIRWAYS.put(player.m_20148_(), stairway);
        LAST_RUN.put(player.m_20148_(), level.m_46467_());
        AlexHorrorMod.LOGGER.info("[Anomaly Void Stairway] Opened for {} at {} going {}", player.m_6302_(), top, facing);
        return ControllerResult.success();
    }

    /**
     * A position already in the target state is neither recorded nor rewritten, so remove never
     * touches it. putIfAbsent keeps the first original if a position is placed again.
     */
    private static void place(Stairway stairway, BlockPos pos, BlockState state) {
        BlockState old = stairway.level.m_8055_(pos);
        if (!old.equals(state)) {
            stairway.replaced.putIfAbsent(pos, old);
            stairway.level.m_7731_(pos, state, 3);
        }
    }

    private static void remove(Stairway stairway) {
        // Restores in reverse of placement order, last changed first, using the states place
        // recorded.
        List<BlockPos> positions = new ArrayList<>(stairway.replaced.keySet());
        Collections.reverse(positions);
        positions.forEach(pos -> stairway.level.m_7731_(pos, stairway.replaced.get(pos), 3));
        OtherModEntities.discard(stairway.level.m_7654_(), Collections.singletonList(stairway.watcherId));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Stairways age one tick per server tick, counted only in the END phase.
        if (event.phase != TickEvent.Phase.END || STAIRWAYS.isEmpty()) {
            return;
        }
        Iterator<Stairway> it = STAIRWAYS.values().iterator();
        while (it.hasNext()) {
            Stairway stairway = it.next();
            // Pre-increment means removal happens on the 2400th counted tick. Removing through the
            // iterator avoids a ConcurrentModificationException while the map is walked.
            if (++stairway.ticks >= LIFETIME_TICKS) {
                remove(stairway);
                it.remove();
            }
        }
    }
}
