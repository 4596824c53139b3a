/*
 * Stages a one-off scene for a player underground. findRun checks the player and the space around
 * their feet, walks forward to the first cell with room on both sides, and picks two end points
 * RUN_HALF_WIDTH blocks to either side of it. trigger spawns Alex at one end and records a Scene
 * in ACTIVE under the player's UUID. onServerTick then moves her along a straight line toward the
 * other end each tick and plays step sounds. It removes her and the entry on arrival, or as soon
 * as the player, the check on the player or her entity fails. canTrigger runs the same scan
 * without spawning, and a player has at most one scene at a time.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModEntities;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tunnel Pass-By - while the player is in a cramped passage, Alex sprints across its exit from one
 * side to the other and is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TunnelPassByController {
    /**
     * The exit must be 2 to 10 cells ahead of the player's feet; the cell right in front never
     * counts as an exit.
     */
    private static final int MIN_EXIT_DISTANCE = 2;
    private static final int MAX_EXIT_DISTANCE = 10;
    /**
     * Alex starts and ends 3 blocks to each side of the exit, so every run is 6 blocks long.
     */
    private static final int RUN_HALF_WIDTH = 3;
    /**
     * Blocks covered per tick: over a 6-block run progress reaches 1 at tick 11, since 11 × 0.55 =
     * 6.05.
     */
    private static final double SPRINT_SPEED = 0.55;
    /**
     * A step sound plays every third tick, so an 11-tick run sounds at ticks 3, 6 and 9.
     */
    private static final int STEP_INTERVAL_TICKS = 3;
    /**
     * isCramped needs strictly more than 60% of the counted blocks solid; with all 48 counted that
     * means at least 29, because 28.8 is not enough.
     */
    private static final double CRAMPED_SOLID_RATIO = 0.6;

    /**
     * Holds at most one Scene per player UUID and is emptied when the server stops.
     */
    private static final Map<UUID, Scene> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private TunnelPassByController() {
    }

    /**
     * Uses the full findRun scan, so a null reason here means trigger would find a run too, as
     * long as nothing changes in between.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findRun(player).reason == null;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        // The scan is done again rather than taken from canTrigger, so the run must still hold at
        // the moment of spawning.
        Run run = findRun(player);
        if (run.reason != null) {
            AlexHorrorMod.LOGGER.info("[TunnelPassBy] scan_failed player={} reason={}", player.m_6302_(), run.reason);
            return ControllerResult.failure(run.reason);
        }

        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 from = Vec3.m_82539_(run.from);
        Vec3 to = Vec3.m_82539_(run.to);
        // The yaw is atan2(−dx, dz) in degrees: a run toward +z gives 0 and a run toward +x gives
        // −90.
        Vec3 d = to.m_82546_(from);
        float yaw = (float) (Math.atan2(-d.f_82479_, d.f_82481_) * (180.0 / Math.PI));
        alex.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, yaw, 0.0F);
        alex.m_5616_(yaw);
        // Cinematic mode and the suppress_laugh flag are set before she joins the level, so they
        // apply from her first tick there.
        alex.setCinematicControlledMode(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        // When the level refuses the entity, nothing goes into ACTIVE and no tick work follows.
        if (!level.m_7967_(alex)) return ControllerResult.failure("SPAWN_FAILED");

        // The scene keeps her UUID, not the entity, and she is looked up again on every tick.
        ACTIVE.put(player.m_20148_(), new Scene(alex.m_20148_(), from, to));
        AlexHorrorMod.LOGGER.info("[TunnelPassBy] sprinting player={} from={} to={}", player.m_6302_(), run.from, run.to);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The work runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // She is looked up in the player's current level, so if the player changes level she
            // is not found and the scene is ended.
            Entity entity = player == null ? null : player.m_284548_().m_8791_(scene.alexId);
            if (player == null || !player.m_6084_() || !(entity instanceof AlexEntity alex)) {
                // Any failed lookup or failed player check hands her UUID to
                // OtherModEntities.discard and drops the entry, so a broken scene does not stay in
                // ACTIVE.
                OtherModEntities.discard(server, List.of(scene.alexId));
                iterator.remove();
                continue;
            }
            scene.ticks++;
            double length = scene.from.m_82554_(scene.to);
            // Progress is the distance covered over the run length, capped at 1: at tick 5 of a
            // 6-block run it is 5 × 0.55 / 6 ≈ 0.46.
            double progress = Math.min(1.0, scene.ticks * SPRINT_SPEED / length);
            // She is set directly onto the straight line between the two block centres each tick,
            // with no pathfinding.
            Vec3 next = scene.from.m_165921_(scene.to, progress);
            alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            alex.m_20256_(Vec3.f_82478_);
            if (scene.ticks % STEP_INTERVAL_TICKS == 0) {
                ServerLevel level = player.m_284548_();
                // The step sound comes from the sound type of the block under her current
                // position, so it follows whatever floor she crosses.
                BlockPos floor = alex.m_20183_().m_7495_();
                level.m_6263_(null, next.f_82479_, next.f_82480_, next.f_82481_,
                        level.m_8055_(floor).getSoundType(level, floor, alex).m_56776_(), SoundSource.HOSTILE, 0.6F, 1.2F);
            }
            if (progress >= 1.0) {
                AlexHorrorMod.LOGGER.info("[TunnelPassBy] cleanup player={} reason=PASSED", player.m_6302_());
                alex.m_146870_();
                // Removing through the iterator is what allows entries to be dropped while the map
                // is being looped over.
                iterator.remove();
            }
        }
    }

    /** Ahead of the player, where the cramped passage opens: a clear run across it, in their view. */
    private static Run findRun(ServerPlayer player) {
        // Each failed check returns its own reason code, which trigger logs and passes back as the
        // failure.
        if (!(player.m_9236_() instanceof ServerLevel level)) return Run.failure("NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return Run.failure("NOT_OVERWORLD");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return Run.failure("INVALID_PLAYER_STATE");
        }
        if (!AlexWorldContext.isInCave(player)) return Run.failure("NOT_UNDERGROUND");
        BlockPos feet = player.m_20183_();
        if (!isCramped(level, feet)) return Run.failure("NOT_CRAMPED");

        // left and right are the two horizontal turns of forward, which comes from the player's
        // facing.
        Direction forward = Direction.m_122364_(player.m_146908_());
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();
        BlockPos exit = null;
        // Walks forward from the feet. Any cell Alex cannot stand in ends the search, and the
        // first cell at distance 2 or more that also has room on both sides becomes the exit. For
        // example, a corridor that opens sideways 4 blocks ahead gives exit = feet + 4 × forward.
        for (int i = 1; i <= MAX_EXIT_DISTANCE; i++) {
            BlockPos cell = feet.m_5484_(forward, i);
            if (!fitsBody(level, cell)) break;
            if (i >= MIN_EXIT_DISTANCE && fitsBody(level, cell.m_121945_(left)) && fitsBody(level, cell.m_121945_(right))) {
                exit = cell;
                break;
            }
        }
        if (exit == null) return Run.failure("NO_EXIT");
        // Aims one block above the exit's centre, and the line from the player's eyes to it must
        // hit nothing.
        if (!hasLineOfSight(player, Vec3.m_82539_(exit).m_82520_(0.0, 1.0, 0.0))) return Run.failure("EXIT_NOT_IN_VIEW");

        // Every cell 1 to 3 blocks out on both sides must be standable, so the whole 7-cell line
        // through the exit has room for her.
        for (int i = 1; i <= RUN_HALF_WIDTH; i++) {
            if (!fitsBody(level, exit.m_5484_(left, i)) || !fitsBody(level, exit.m_5484_(right, i))) {
                return Run.failure("NO_CROSSING");
            }
        }
        // The direction of the sprint is a coin flip from the level's random source.
        boolean leftToRight = level.f_46441_.m_188499_();
        BlockPos a = exit.m_5484_(left, RUN_HALF_WIDTH);
        BlockPos b = exit.m_5484_(right, RUN_HALF_WIDTH);
        return leftToRight ? new Run(a, b, null) : new Run(b, a, null);
    }

    /** More than CRAMPED_SOLID_RATIO of the blocks around the player's feet and head are solid. */
    private static boolean isCramped(ServerLevel level, BlockPos feet) {
        int solid = 0;
        int total = 0;
        // Samples a 5 × 5 area at feet and head height and skips the player's own column, which
        // gives at most 48 positions.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos pos = feet.m_7918_(dx, dy, dz);
                    // Positions that fail isSpawnPosValid are left out of both counts. If none
                    // pass, total stays 0 and the area does not count as cramped.
                    if (!SpawnValidation.isSpawnPosValid(level, pos)) continue;
                    total++;
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) solid++;
                }
            }
        }
        return total > 0 && solid / (double) total > CRAMPED_SOLID_RATIO;
    }

    /**
     * Every "room for her" test in this class comes down to this standability check.
     */
    private static boolean fitsBody(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

    private static boolean hasLineOfSight(ServerPlayer player, Vec3 point) {
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        return player.m_284548_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Either both end points are set and reason is null, or only reason is set.
     */
    private record Run(BlockPos from, BlockPos to, String reason) {
        private static Run failure(String reason) {
            return new Run(null, null, reason);
        }
    }

    /**
     * Per-scene state: ticks counts END-phase server ticks since the spawn and drives progress.
     */
    private static final class Scene {
        private final UUID alexId;
        private final Vec3 from;
        private final Vec3 to;
        private int ticks;

        private Scene(UUID alexId, Vec3 from, Vec3 to) {
            this.alexId = alexId;
            this.from = from;
            this.to = to;
        }
    }
}
