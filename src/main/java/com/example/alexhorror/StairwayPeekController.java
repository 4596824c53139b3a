/*
 * Stages a peek by Alex above a staircase the player is climbing out of. findPeek follows the
 * stairs up along the player's cardinal facing until a step sees the sky, needs 2 to 24 steps and
 * a clear view of that exit, then picks the first ground spot beside or past it that is not below
 * it. trigger spawns Alex there facing back down the stairs, invulnerable and posed, with her gaze
 * fixed on the player, and records a Scene under the player's UUID. Each server tick counts passes
 * and looked-at passes, and removes her when the player comes within 3 blocks, has looked at her
 * for 20 passes or 400 passes go by. A missing player or entity also ends the scene.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stairway Peek - while the player climbs a staircase out of a mine, Alex's head peeks round the
 * edge of the exit above them; she ducks away once seen or when they come close.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StairwayPeekController {
    /**
     * Fewest steps climbed for an exit to count; an exit at the very first step fails.
     */
    private static final int MIN_STEPS = 2;
    /**
     * Upper limit on steps followed before the scan gives up.
     */
    private static final int MAX_STEPS = 24;
    /**
     * Compared against the squared distance, so the test is 3 blocks or less (9 squared).
     */
    private static final double DUCK_DISTANCE = 3.0;
    /**
     * Counted in total rather than in a row, so 20 separate looked-at passes also end the peek.
     */
    private static final int SEEN_TICKS = 20;
    private static final int MAX_TICKS = 400;
    /**
     * Cosine threshold for looking at her: about 32 degrees either side of the look direction.
     */
    private static final double SEEN_DOT = 0.85;

    private static final Map<UUID, Scene> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private StairwayPeekController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        // Runs the full staircase scan, the same one trigger uses.
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findPeek(player).reason == null;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Peek peek = findPeek(player);
        if (peek.reason != null) {
            AlexHorrorMod.LOGGER.info("[StairwayPeek] scan_failed player={} reason={}", player.m_6302_(), peek.reason);
            return ControllerResult.failure(peek.reason);
        }

        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        // Yaw comes from the down direction, so she faces back down the stairs toward the climber.
        alex.m_7678_(peek.spot.m_123341_() + 0.5, peek.spot.m_123342_(), peek.spot.m_123343_() + 0.5,
                peek.down.m_122435_(), 0.0F);
        alex.setCinematicControlledMode(true);
        alex.setScenePose(AlexEntity.ScenePose.PEEK);
        alex.setForcedGazeTarget(player);
        alex.m_20331_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        // The scene is recorded only after the level accepts the entity.
        if (!level.m_7967_(alex)) return ControllerResult.failure("SPAWN_FAILED");

        ACTIVE.put(player.m_20148_(), new Scene(alex.m_20148_()));
        AlexHorrorMod.LOGGER.info("[StairwayPeek] peeking player={} exit={} alex={}", player.m_6302_(), peek.exit, peek.spot);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Looked up by UUID in the player's current level, so if the player changes dimension
            // she is not found and the scene ends.
            Entity entity = player == null ? null : player.m_284548_().m_8791_(scene.alexId);
            if (player == null || !player.m_6084_() || !(entity instanceof AlexEntity alex)) {
                // The id is passed to OtherModEntities.discard even when the entity was not found
                // in the player's level.
                OtherModEntities.discard(server, List.of(scene.alexId));
                iterator.remove();
                continue;
            }
            scene.ticks++;
            Vec3 head = alex.m_146892_();
            Vec3 to = head.m_82546_(player.m_146892_());
            // Seen means her eye point lies inside the 0.85 cone of the player's look and an
            // unblocked visual ray reaches it; a near-zero offset counts as not seen.
            boolean seen = to.m_82556_() > 1.0E-6 && player.m_20154_().m_82541_().m_82526_(to.m_82541_()) >= SEEN_DOT
                    && hasLineOfSight(player, head);
            scene.seenTicks = seen ? scene.seenTicks + 1 : scene.seenTicks;
            String reason = null;
            // Checked in priority order: approach, then enough looking, then timeout; ticks above
            // 400 means the 401st pass.
            if (player.m_20280_(alex) <= DUCK_DISTANCE * DUCK_DISTANCE) reason = "APPROACHED";
            else if (scene.seenTicks >= SEEN_TICKS) reason = "SEEN";
            else if (scene.ticks > MAX_TICKS) reason = "TIMEOUT";
            if (reason != null) {
                AlexHorrorMod.LOGGER.info("[StairwayPeek] cleanup player={} reason={}", player.m_6302_(), reason);
                alex.m_146870_();
                iterator.remove();
            }
        }
    }

    /** Follows the staircase up from the player's feet to where it opens to the sky, in their view, and picks a spot on the ground at its edge. */
    private static Peek findPeek(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return Peek.failure("NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return Peek.failure("NOT_OVERWORLD");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return Peek.failure("INVALID_PLAYER_STATE");
        }
        BlockPos feet = player.m_20183_();
        // If the block above the feet can see the sky, the player is already outside.
        if (level.m_45527_(feet.m_7494_())) return Peek.failure("NOT_BELOW_GROUND");

        // Cardinal direction nearest the player's yaw, and the stairs are followed in that
        // direction only.
        Direction forward = Direction.m_122364_(player.m_146908_());
        BlockPos step = feet;
        BlockPos exit = null;
        for (int i = 1; i <= MAX_STEPS; i++) {
            // Each step is one block forward and one up; for example, feet at (0, 60, 0) facing
            // north give (0, 61, -1), then (0, 62, -2).
            step = step.m_121945_(forward).m_7494_();
            // The walk stops when the feet or head space has collision or is unusable, or when the
            // block under the step is open and so is no stair tread.
            if (!isOpen(level, step) || !isOpen(level, step.m_7494_()) || isOpen(level, step.m_7495_())) break;
            // The first step that sees the sky is the exit, and if that comes before step 2 the
            // scan fails.
            if (level.m_45527_(step)) {
                if (i >= MIN_STEPS) exit = step;
                break;
            }
        }
        if (exit == null) return Peek.failure("NO_STAIRWAY");
        // A ray from the eyes to the centre of the exit block must arrive without hitting a block.
        if (!hasLineOfSight(player, Vec3.m_82512_(exit))) return Peek.failure("EXIT_NOT_IN_VIEW");

        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();
        // Order of preference: left and right of the exit, then one block further forward to the
        // left and right, then straight ahead, then the exit itself.
        BlockPos[] candidates = {exit.m_121945_(left), exit.m_121945_(right),
                exit.m_121945_(forward).m_121945_(left), exit.m_121945_(forward).m_121945_(right),
                exit.m_121945_(forward), exit};
        for (BlockPos candidate : candidates) {
            // Searches from two blocks above each candidate, with floors tried from that height
            // down to one below the candidate and then two above the start, for a non-replaceable
            // floor.
            BlockPos spot = SpawnValidation.findGroundLevel(level, candidate.m_6630_(2), 4, 3, SpawnValidation.FloorRule.NON_REPLACEABLE);
            // A spot whose feet are lower than the exit is rejected so she stays at the surface.
            if (spot == null || spot.m_123342_() < exit.m_123342_()) continue;
            // down is the reverse of forward and sets her yaw.
            return new Peek(exit, spot, forward.m_122424_(), null);
        }
        return Peek.failure("NO_PEEK_SPOT");
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        // Open means in bounds, loaded and with an empty collision shape, as with air or tall
        // grass.
        return SpawnValidation.isSpawnPosValid(level, pos) && level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static boolean hasLineOfSight(ServerPlayer player, Vec3 point) {
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        // Uses visual block shapes and ignores fluids, so water does not block the view.
        return player.m_284548_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * A null reason means success; a failure carries only its reason.
     */
    private record Peek(BlockPos exit, BlockPos spot, Direction down, String reason) {
        private static Peek failure(String reason) {
            return new Peek(null, null, null, reason);
        }
    }

    /**
     * ticks counts passes since the spawn, and seenTicks counts only the passes where she was
     * seen.
     */
    private static final class Scene {
        private final UUID alexId;
        private int ticks;
        private int seenTicks;

        private Scene(UUID alexId) {
            this.alexId = alexId;
        }
    }
}
