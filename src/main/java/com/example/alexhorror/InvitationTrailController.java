/*
 * Lays a chain of standing signs that starts three blocks ahead of the player and runs 120 to 180
 * blocks along a random heading, each sign showing the coordinates of the next. It also digs a
 * room six blocks under the last point and puts a final sign inside. planTrail picks waypoints on
 * dry surface away from any player's home in the level. forceTrigger digs the room and places the
 * signs, and ACTIVE keeps one Trail per player UUID with its destination and start time. Every 20
 * ticks, onServerTick drops a trail when its player comes within 4 blocks horizontally of the
 * destination, or when more than 24000 ticks of level time have passed.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignTextWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Invitation Trail - a sign in front of the player gives the coordinates of the next sign, and so on,
 * until the last one stands in a hidden room dug under the ground, far from any known base.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InvitationTrailController {
    private static final double KNOWN_BASE_RADIUS = 64.0;
    /**
     * Passed only to isPlayerIsolated from canTrigger; forceTrigger doesn't check isolation.
     */
    private static final double ISOLATION_RADIUS = 48.0;
    private static final int MIN_TRAIL_LENGTH = 120;
    private static final int MAX_TRAIL_LENGTH = 180;
    /**
     * Three legs give four waypoints: the first sign, two middle points and the destination.
     */
    private static final int LEGS = 3;
    /**
     * The room floor lies 6 below the destination, and the room is 3 blocks tall.
     */
    private static final int ROOM_DEPTH = 6;
    /**
     * Checked on x and z only, so height differences don't matter.
     */
    private static final double ARRIVED_DISTANCE = 4.0;
    /**
     * 24000 ticks is one Minecraft day of level time.
     */
    private static final int MAX_TICKS = 24000;
    private static final Map<UUID, Trail> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private InvitationTrailController() {
    }

    /** Whether pos lies near the spawn point (bed) of a player in this level. */
    public static boolean isNearKnownBase(ServerLevel level, BlockPos pos) {
        // Every online player's home counts, not only the triggering player's. A home counts only
        // if its dimension equals this level's and its squared distance is at most 4096.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            BlockPos home = player.m_8961_();
            if (home != null && player.m_8963_().equals(level.m_46472_())
                    && home.m_123331_(pos) <= KNOWN_BASE_RADIUS * KNOWN_BASE_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * planTrail draws from the level's random source, so a successful check here doesn't mean
     * forceTrigger's own planTrail call will find the same trail.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && !AlexWorldContext.isInCave(player) && AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS)
                && planTrail(player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        // Only the Overworld and cave checks are repeated here; the survival and isolation checks
        // from canTrigger are skipped.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (AlexWorldContext.isInCave(player)) return ControllerResult.failure("IN_CAVE");
        List<BlockPos> waypoints = planTrail(player);
        if (waypoints == null) {
            AlexHorrorMod.LOGGER.info("[InvitationTrail] no_destination player={} pos={}", player.m_6302_(), player.m_20183_());
            return ControllerResult.failure("NO_DESTINATION");
        }

        ServerLevel level = player.m_284548_();
        BlockPos destination = waypoints.get(waypoints.size() - 1);
        // The room is dug before any sign is placed.
        BlockPos room = digHiddenRoom(level, destination);
        BlockPos previous = player.m_20183_();
        // Every waypoint except the destination gets a sign that faces the previous position and
        // shows the next waypoint's coordinates; the first sign faces the player's block. Four
        // waypoints give three signs.
        for (int i = 0; i < waypoints.size() - 1; i++) {
            BlockPos signPos = waypoints.get(i);
            BlockPos next = waypoints.get(i + 1);
            if (!placeSign(level, signPos, previous, i == 0 ? "come find me" : "keep going", coords(next))) {
                return ControllerResult.failure("SIGN_PLACEMENT_FAILED");
            }
            previous = signPos;
        }
        // The final sign stands on the room floor at its +z edge, two blocks from the centre and
        // facing it.
        placeSign(level, room.m_7918_(0, 0, 2), room, "you came", "");
        // The start time is the level's game time, which the expiry check compares against.
        ACTIVE.put(player.m_20148_(), new Trail(destination, level.m_46467_()));
        AlexHorrorMod.LOGGER.info("[InvitationTrail] started player={} firstSign={} destination={} room={}",
                player.m_6302_(), waypoints.get(0), destination, room);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The server tick count must be a multiple of 20, so trails are checked once per second.
        if (server == null || ACTIVE.isEmpty() || server.m_129921_() % 20 != 0) return;

        Iterator<Map.Entry<UUID, Trail>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Trail> entry = iterator.next();
            Trail trail = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // An offline player's trail stays in ACTIVE, and its age keeps growing with game time
            // until they return.
            if (player == null) continue;
            // The offsets are measured to the centre of the destination block.
            double dx = player.m_20185_() - (trail.destination.m_123341_() + 0.5);
            double dz = player.m_20189_() - (trail.destination.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= ARRIVED_DISTANCE * ARRIVED_DISTANCE) {
                AlexHorrorMod.LOGGER.info("[InvitationTrail] arrived player={} destination={}", player.m_6302_(), trail.destination);
                iterator.remove();
            } else if (player.m_284548_().m_46467_() - trail.startTick > MAX_TICKS) {
                AlexHorrorMod.LOGGER.info("[InvitationTrail] expired player={}", player.m_6302_());
                iterator.remove();
            }
        }
    }

    /** The first sign (just ahead of the player), the signs between, and the destination, all on dry ground. */
    private static List<BlockPos> planTrail(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RandomSource random = level.f_46441_;
        double lookYaw = Math.toRadians(player.m_146908_());
        // The first sign is 3 blocks in the looking direction. The rest of the trail follows a
        // random heading, not the look direction.
        BlockPos first = surface(level, player.m_20185_() - Math.sin(lookYaw) * 3.0, player.m_20189_() + Math.cos(lookYaw) * 3.0);
        if (first == null) return null;
        // Up to 12 attempts, each with a new heading and length. Leg points sit at a third, two
        // thirds and all of the length, so length 150 gives 50, 100 and 150 blocks.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            int length = MIN_TRAIL_LENGTH + random.m_188503_(MAX_TRAIL_LENGTH - MIN_TRAIL_LENGTH + 1);
            List<BlockPos> waypoints = new ArrayList<>();
            waypoints.add(first);
            for (int leg = 1; leg <= LEGS; leg++) {
                double along = length * leg / (double) LEGS;
                // The middle points shift sideways by between -12 and +12 blocks; the destination
                // doesn't.
                double jitter = leg == LEGS ? 0.0 : (random.m_188500_() - 0.5) * 24.0;
                // Distance along the heading uses (cos, sin), and the sideways shift uses the
                // perpendicular (-sin, cos).
                BlockPos point = surface(level, first.m_123341_() + Math.cos(angle) * along - Math.sin(angle) * jitter,
                        first.m_123343_() + Math.sin(angle) * along + Math.cos(angle) * jitter);
                if (point == null) break;
                waypoints.add(point);
            }
            BlockPos destination = waypoints.get(waypoints.size() - 1);
            // An attempt fails if any point has no dry surface or the destination lies near a
            // known base.
            if (waypoints.size() == LEGS + 1 && !isNearKnownBase(level, destination)) return waypoints;
        }
        return null;
    }

    /** The free block on top of dry ground at x, z, or null over water or lava. */
    private static BlockPos surface(ServerLevel level, double x, double z) {
        // The MOTION_BLOCKING_NO_LEAVES heightmap ignores leaves, so points land on the ground
        // rather than on treetops.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(x, 0, z));
        BlockState ground = level.m_8055_(top.m_7495_());
        // The block below must have no fluid and not be air, and the returned position itself must
        // be empty.
        if (!ground.m_60819_().m_76178_() || ground.m_60795_() || !level.m_46859_(top)) return null;
        return top;
    }

    /** A 5x3x5 room under the destination with a shaft down into it; returns the room's centre floor block. */
    private static BlockPos digHiddenRoom(ServerLevel level, BlockPos destination) {
        // Example: destination y 70 gives a room floor at 64 with air from y 64 to 66, and a
        // one-block shaft at the destination's x and z from 67 to 69. Flag 3 is used for every
        // change.
        BlockPos room = destination.m_6625_(ROOM_DEPTH);
        BlockState air = Blocks.f_50016_.m_49966_();
        for (BlockPos pos : BlockPos.m_121940_(room.m_7918_(-2, 0, -2), room.m_7918_(2, 2, 2))) {
            level.m_7731_(pos, air, 3);
        }
        for (int y = room.m_123342_() + 3; y < destination.m_123342_(); y++) {
            level.m_7731_(new BlockPos(destination.m_123341_(), y, destination.m_123343_()), air, 3);
        }
        return room;
    }

    private static boolean placeSign(ServerLevel level, BlockPos pos, BlockPos facing, String line1, String line2) {
        // The angle toward facing is atan2(-dx, dz) in degrees, then rounded to one of 16 rotation
        // steps of 22.5 degrees and wrapped by floorMod. Example: facing 5 blocks away in -x gives
        // 90 degrees, step 4; facing in +z gives step 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-(facing.m_123341_() - pos.m_123341_()), facing.m_123343_() - pos.m_123343_()));
        BlockState state = Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, Math.floorMod(Math.round(yaw / 22.5f), 16));
        level.m_7731_(pos, state, 3);
        // If no sign block entity exists after placement, the method returns false, which
        // forceTrigger turns into SIGN_PLACEMENT_FAILED.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return false;
        SignTextWriter.setLinesAndSync(level, pos, state, sign, Component.m_237113_(line1), Component.m_237113_(line2),
                Component.m_237119_(), Component.m_237119_());
        return true;
    }

    private static String coords(BlockPos pos) {
        // Space-separated whole coordinates, for example "120 64 -35".
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Per-player trail: the destination for the arrival check and the level tick at which it
     * started.
     */
    private static final class Trail {
        private final BlockPos destination;
        private final long startTick;

        private Trail(BlockPos destination, long startTick) {
            this.destination = destination;
            this.startTick = startTick;
        }
    }
}
