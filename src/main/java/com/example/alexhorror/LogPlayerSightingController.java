/*
 * Builds a player-shaped figure from the log type of a nearby tree, a few blocks to one side of
 * that tree, and later takes it down again. The figure's width runs across the line from tree to
 * player, so its broad side faces the player. canTrigger and forceTrigger both run the same scan
 * in findPlan. That scan picks a tree at least 14 blocks away and tries four side offsets until
 * figureCells finds room, and forceTrigger then places the blocks and records a Figure in ACTIVE.
 * Each server tick compares the player's view with the figure's head, marks the figure seen, and
 * removes it once it was seen or has timed out and the player looks away.
 */
package com.example.alexhorror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Log Player Sighting - a player-shaped figure built of logs stands among the trees, facing the player.
 * Once they have looked at it, it is gone the next time they look away.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LogPlayerSightingController {
    private static final int TREE_SEARCH_RADIUS = 40;
    private static final int MIN_TREES = 3;
    private static final double MIN_DISTANCE = 14.0;
    private static final double SEEN_ANGLE = 25.0;
    /**
     * The head counts as seen within 25 degrees of the look direction, but removal waits until the
     * angle reaches 70, so the head must be well off to the side, not just off-centre.
     */
    private static final double LOOKED_AWAY_ANGLE = 70.0;
    /**
     * After 2400 ticks an unseen figure may also be removed, but still only on a tick when the
     * player is looking away.
     */
    private static final int MAX_TICKS = 2400;
    /** Figure cells as (side offset, height): legs, body, arms and a two-block head. */
    private static final int[][] FIGURE = {
            {0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}, {1, 2},
            {0, 3}, {1, 3}, {0, 4}, {1, 4}, {0, 5}, {1, 5},
            {-1, 3}, {-1, 4}, {-1, 5}, {2, 3}, {2, 4}, {2, 5},
            {0, 6}, {1, 6}, {0, 7}, {1, 7}
    };
    /**
     * Holds at most one figure per player, keyed by UUID; both trigger methods refuse a player who
     * already has an entry.
     */
    private static final Map<UUID, Figure> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private LogPlayerSightingController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        // A true result needs no active figure and a complete plan; forceTrigger repeats the same
        // scan instead of reusing this one.
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findPlan(player).cells() != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Plan plan = findPlan(player);
        if (plan.cells() == null) {
            AlexHorrorMod.LOGGER.info("[LogPlayer] scan_failed player={} reason={}", player.m_6302_(), plan.reason());
            return ControllerResult.failure(plan.reason());
        }
        ServerLevel level = player.m_284548_();
        for (BlockPos cell : plan.cells()) {
            // Flag 3 makes each placement update neighbours and reach clients.
            level.m_7731_(cell, plan.log(), 3);
        }
        // The Figure keeps the exact log state so removeFigure can tell these blocks from ones the
        // player has since changed.
        ACTIVE.put(player.m_20148_(), new Figure(plan.cells(), plan.log(), plan.head()));
        // cells.get(0) is the feet position, because the first FIGURE entry is the (0, 0) cell.
        AlexHorrorMod.LOGGER.info("[LogPlayer] built player={} feet={} blocks={}", player.m_6302_(), plan.cells().get(0), plan.cells().size());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Figure>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Figure> entry = iterator.next();
            Figure figure = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            figure.ticks++;
            // An offline player, or one outside the overworld, gets 180 degrees: never counted as
            // seeing it, always counted as looking away.
            double angle = player == null || !player.m_9236_().m_46472_().equals(Level.f_46428_) ? 180.0 : angleTo(player, figure.head);
            if (angle <= SEEN_ANGLE && !figure.seen) {
                figure.seen = true;
                AlexHorrorMod.LOGGER.info("[LogPlayer] seen player={}", player.m_6302_());
            }
            boolean lookedAway = angle >= LOOKED_AWAY_ANGLE;
            // Skips removal while the player is online unless the figure was seen or timed out and
            // the player now looks away; seen at 20 degrees, it stays at 40 and goes on the first
            // tick the angle reaches 70.
            if (player != null && !((figure.seen || figure.ticks >= MAX_TICKS) && lookedAway)) continue;
            // Blocks are cleared in the overworld, the only level where findPlan lets a figure be
            // built.
            removeFigure(server.m_129783_(), figure);
            AlexHorrorMod.LOGGER.info("[LogPlayer] removed player={} seen={} ticks={}", entry.getKey(), figure.seen, figure.ticks);
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Takes every remaining figure out of the world before shutdown; this method does not
        // empty ACTIVE itself.
        ACTIVE.values().forEach(figure -> removeFigure(event.getServer().m_129783_(), figure));
    }

    private static void removeFigure(ServerLevel level, Figure figure) {
        for (BlockPos cell : figure.cells) {
            // Only cells still holding the very log state that was placed become air, so blocks
            // the player broke or replaced are left alone.
            if (level.m_8055_(cell) == figure.log) level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static Plan findPlan(ServerPlayer player) {
        // Each rejection returns a Plan with null cells and a reason code, which forceTrigger logs
        // and returns.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return Plan.failure("NOT_OVERWORLD");
        if (!player.m_6084_() || player.m_5833_()) return Plan.failure("INVALID_PLAYER_STATE");
        if (AlexWorldContext.isInCave(player)) return Plan.failure("IN_CAVE");
        ServerLevel level = player.m_284548_();
        List<BlockPos> trees = TreePeekPlacementHelper.findNearbyVanillaTreeBases(level, player.m_20183_(),
                TREE_SEARCH_RADIUS, 24, 8, 4);
        if (trees.size() < MIN_TREES) return Plan.failure("NO_TREES");

        for (BlockPos tree : trees) {
            // Trees closer than 14 blocks are skipped, so the figure always stands at a distance.
            if (Math.sqrt(tree.m_123331_(player.m_20183_())) < MIN_DISTANCE) continue;
            double dx = player.m_20185_() - tree.m_123341_();
            double dz = player.m_20189_() - tree.m_123343_();
            // atan2(-dx, dz) gives the yaw pointing from the tree toward the player; facing is its
            // nearest horizontal direction, and its clockwise turn is the side axis the figure's
            // width runs along.
            Direction facing = Direction.m_122364_(Math.toDegrees(Math.atan2(-dx, dz)));
            // The figure spans side offsets -1 to 2 from its feet, so feet offsets 3, -4, 4 and -5
            // put it at columns 2..5, -5..-2, 3..6 and -6..-3 from the trunk, clear of the trunk
            // column and alternating sides.
            for (int offset : new int[]{3, -4, 4, -5}) {
                BlockPos feet = tree.m_5484_(facing.m_122427_(), offset);
                List<BlockPos> cells = figureCells(level, feet, facing.m_122427_());
                if (cells != null) {
                    // The log state comes from the tree base, and the head point is the centre of
                    // the top head cell at side 1, height 7.
                    return new Plan(cells, level.m_8055_(tree), Vec3.m_82512_(feet.m_5484_(facing.m_122427_(), 1).m_6630_(7)), "");
                }
            }
        }
        return Plan.failure("NO_SPOT");
    }

    /** The figure's blocks standing at feet, its width along side, or null if it does not fit there. */
    private static List<BlockPos> figureCells(ServerLevel level, BlockPos feet, Direction side) {
        // Both foot cells, side offsets 0 and 1, must be standable before any other cell is
        // checked.
        if (!SpawnValidation.isStandableSpawnPos(level, feet) || !SpawnValidation.isStandableSpawnPos(level, feet.m_121945_(side))) {
            return null;
        }
        List<BlockPos> cells = new ArrayList<>();
        for (int[] cell : FIGURE) {
            BlockPos pos = feet.m_5484_(side, cell[0]).m_6630_(cell[1]);
            // Any cell that fails validation or is not empty rejects the whole spot, so a partial
            // figure is never returned.
            if (!SpawnValidation.isSpawnPosValid(level, pos) || !level.m_46859_(pos)) return null;
            cells.add(pos);
        }
        return cells;
    }

    private static double angleTo(ServerPlayer player, Vec3 point) {
        Vec3 to = point.m_82546_(player.m_146892_());
        // A point at the eye position counts as 0 degrees, which avoids normalising a zero vector.
        if (to.m_82556_() < 1.0E-6) return 0.0;
        // Clamping the dot product to -1..1 keeps acos defined when rounding pushes it slightly
        // past 1.
        double dot = Mth.m_14008_(player.m_20154_().m_82541_().m_82526_(to.m_82541_()), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * cells is null exactly on failure, and successful plans carry an empty reason.
     */
    private record Plan(List<BlockPos> cells, BlockState log, Vec3 head, String reason) {
        private static Plan failure(String reason) {
            return new Plan(null, null, null, reason);
        }
    }

    /**
     * seen stays true once set, and ticks grows by one each server tick until the figure is
     * removed.
     */
    private static final class Figure {
        private final List<BlockPos> cells;
        private final BlockState log;
        private final Vec3 head;
        private boolean seen;
        private int ticks;

        private Figure(List<BlockPos> cells, BlockState log, Vec3 head) {
            this.cells = cells;
            this.log = log;
            this.head = head;
        }
    }
}
