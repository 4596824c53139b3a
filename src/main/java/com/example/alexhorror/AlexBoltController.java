/*
 * Stages a cave scare: an Alex entity waits in the open tunnel behind a mining player and runs off
 * along it once the player looks at her. Block-break events record when each player last broke
 * natural ground in a cave, and hasRecentUndergroundMining exposes that time to callers.
 * forceTrigger scans behind the player with findSpot, spawns a still, cinematic Alex there and
 * stores a Scene keyed by player id. The server tick then drives each Scene through tickScene: she
 * waits until isSeen passes, moves away for a fixed number of ticks and is then removed. Both maps
 * are cleared when the server stops.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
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
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Alex Bolt - while the player strip mines, Alex waits in the tunnel behind them; when they turn
 * around and see her, she bolts off down the tunnel and is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexBoltController {
    /**
     * MIN_DISTANCE and MAX_DISTANCE bound, in blocks, how far behind the player findSpot walks;
     * only steps 5 through 9 can become the spot.
     */
    private static final int MIN_DISTANCE = 5;
    private static final int MAX_DISTANCE = 9;
    /**
     * MAX_WAIT_TICKS caps the unseen wait. BOLT_TICKS times BOLT_SPEED gives the run length: 12
     * moves of 0.7 is 8.4 blocks down the tunnel.
     */
    private static final int MAX_WAIT_TICKS = 600;
    private static final int BOLT_TICKS = 12;
    private static final double BOLT_SPEED = 0.7;
    /**
     * Half-angle in degrees of the view cone used to decide that the player has seen the waiting
     * Alex.
     */
    private static final double SEEN_ANGLE = 35.0;

    /**
     * Player id to the level time of their latest qualifying break; each break overwrites the
     * last, so only the newest is kept.
     */
    private static final Map<UUID, Long> LAST_UNDERGROUND_MINING = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * At most one Scene per player; while it is present a second trigger for that player fails
     * until the tick handler removes it.
     */
    private static final Map<UUID, Scene> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private AlexBoltController() {
    }

    /** Whether the player broke natural cave rock while underground within the last windowTicks. */
    public static boolean hasRecentUndergroundMining(ServerPlayer player, long now, long windowTicks) {
        if (player == null) return false;
        Long last = LAST_UNDERGROUND_MINING.get(player.m_20148_());
        // A stored time later than now is rejected. With windowTicks 200 and a break at 1000, the
        // result is true for now from 1000 to 1200 and false at 1201.
        return last != null && now - last >= 0 && now - last <= windowTicks;
    }

    public static boolean canTrigger(ServerPlayer player) {
        // Runs the same spot scan as forceTrigger without spawning, so it can still pass when
        // entity creation or adding later fails.
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findSpot(player).reason == null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Spot spot = findSpot(player);
        // A non-null reason means the scan failed, and its code is passed through unchanged as the
        // failure reason.
        if (spot.reason != null) {
            AlexHorrorMod.LOGGER.info("[AlexBolt] scan_failed player={} reason={}", player.m_6302_(), spot.reason);
            return ControllerResult.failure(spot.reason);
        }

        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 pos = Vec3.m_82539_(spot.pos);
        // Alex faces the player, with body and head yaw both set, so she looks down the tunnel at
        // their back.
        float yaw = yawToward(pos, player.m_20182_());
        alex.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        alex.m_5616_(yaw);
        // Cinematic mode and the suppress_laugh flag are set before the entity is added to the
        // level.
        alex.setCinematicControlledMode(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        // If adding fails, no Scene is stored, so the tick handler never tracks this entity.
        if (!level.m_7967_(alex)) return ControllerResult.failure("SPAWN_FAILED");

        // The away vector is the unit step in the direction behind the player. It is saved for the
        // later bolt.
        ACTIVE.put(player.m_20148_(), new Scene(alex.m_20148_(), directionVec(spot.away)));
        AlexHorrorMod.LOGGER.info("[AlexBolt] waiting player={} alex={} pos={}", player.m_6302_(), alex.m_20148_(), spot.pos);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only server players standing in a server level are tracked.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        if (!AlexWorldContext.isNaturalGround(event.getState()) || !AlexWorldContext.isInCave(player)) return;
        // Records the level time of the break. A non-natural block, or a break outside a cave,
        // leaves the earlier time in place.
        LAST_UNDERGROUND_MINING.put(player.m_20148_(), level.m_46467_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Scenes advance once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = player == null ? null : player.m_284548_().m_8791_(scene.alexId);
            // The scene ends early if the player is offline or dead, or if Alex can no longer be
            // found in the player's current level. discard then looks for her by id in every
            // level, because she may be in another one.
            if (player == null || !player.m_6084_() || !(entity instanceof AlexEntity alex)) {
                discard(server, scene.alexId);
                iterator.remove();
                continue;
            }
            // A false result means the scene has finished, so Alex is removed and the entry
            // dropped in the same pass.
            if (!tickScene(player, scene, alex)) {
                alex.m_146870_();
                iterator.remove();
            }
        }
    }

    /**
     * Advances one scene by a tick and returns whether it should continue. While she waits, Alex's
     * velocity is zeroed every tick. The first tick the player sees her switches the scene to
     * bolting and resets the counter, so the wait limit and the bolt length are counted
     * separately.
     */
    private static boolean tickScene(ServerPlayer player, Scene scene, AlexEntity alex) {
        scene.ticks++;
        if (!scene.bolting) {
            alex.m_20256_(Vec3.f_82478_);
            if (isSeen(player, alex)) {
                scene.bolting = true;
                scene.ticks = 0;
                player.m_284548_().m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(),
                        ModSounds.ALEX_SUDDEN_SUPRISE_BREATH.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                // Turns her to face along the away vector, which points away from the player down
                // the tunnel.
                alex.m_146922_(yawToward(alex.m_20182_(), alex.m_20182_().m_82549_(scene.away)));
                AlexHorrorMod.LOGGER.info("[AlexBolt] seen player={} bolting", player.m_6302_());
                return true;
            }
            // Counted from the spawn, an Alex the player has not seen within 600 ticks is removed.
            if (scene.ticks > MAX_WAIT_TICKS) {
                AlexHorrorMod.LOGGER.info("[AlexBolt] cleanup player={} reason=NOT_SEEN", player.m_6302_());
                return false;
            }
            return true;
        }
        // Bolting sets her position directly, 0.7 blocks per tick along the away vector. It starts
        // on the tick after she is seen, and after 12 moves she is removed.
        Vec3 next = alex.m_20182_().m_82549_(scene.away.m_82490_(BOLT_SPEED));
        alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (scene.ticks >= BOLT_TICKS) {
            AlexHorrorMod.LOGGER.info("[AlexBolt] cleanup player={} reason=BOLTED", player.m_6302_());
            return false;
        }
        return true;
    }

    /** A standable spot in the tunnel behind the player, out of view but in clear line of sight when they turn. */
    private static Spot findSpot(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return new Spot(null, null, "NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return new Spot(null, null, "NOT_OVERWORLD");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return new Spot(null, null, "INVALID_PLAYER_STATE");
        }
        if (!AlexWorldContext.isInCave(player)) return new Spot(null, null, "NOT_UNDERGROUND");

        // back is the horizontal direction opposite the player's yaw. The walk starts at the
        // player's block and stops at the first step where the block or the one above it is not
        // open, so the spot must lie in an unbroken two-high passage. Among steps 5 to 9 the
        // farthest standable one wins. Example: steps 1 to 7 are open and steps 5 and 7 are
        // standable, so the result is step 7.
        Direction back = Direction.m_122364_(player.m_146908_()).m_122424_();
        BlockPos origin = player.m_20183_();
        BlockPos found = null;
        for (int i = 1; i <= MAX_DISTANCE; i++) {
            BlockPos pos = origin.m_5484_(back, i);
            if (!isOpen(level, pos) || !isOpen(level, pos.m_7494_())) break;
            if (i >= MIN_DISTANCE && SpawnValidation.isStandableSpawnPos(level, pos)) found = pos;
        }
        if (found == null) return new Spot(null, null, "NO_TUNNEL_BEHIND");
        // Tests a point 1.5 blocks above the spot against a 90-degree cone. The spot is refused if
        // the player can already see it without turning around.
        if (isSeen(player, Vec3.m_82539_(found).m_82520_(0.0, 1.5, 0.0), 90.0)) return new Spot(null, null, "SPOT_IN_VIEW");
        return new Spot(found, back, null);
    }

    private static boolean isSeen(ServerPlayer player, AlexEntity alex) {
        // Aims at a point 80% of Alex's height above her position.
        return isSeen(player, alex.m_20182_().m_82520_(0.0, alex.m_20206_() * 0.8, 0.0), SEEN_ANGLE);
    }

    private static boolean isSeen(ServerPlayer player, Vec3 point, double maxAngle) {
        Vec3 to = point.m_82546_(player.m_146892_());
        // A point at the eye itself counts as seen, which avoids normalising a zero vector.
        if (to.m_82556_() < 1.0E-6) return true;
        double dot = player.m_20154_().m_82541_().m_82526_(to.m_82541_());
        // The dot product is clamped to [-1, 1] so rounding cannot make acos return NaN. With
        // SEEN_ANGLE 35, a dot of 0.8 gives about 36.9 degrees and fails.
        if (Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot)))) > maxAngle) return false;
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        // A visual-shape ray from the eye to the point, ignoring fluids, must also reach the point
        // with nothing in the way.
        return player.m_284548_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        if (!SpawnValidation.isSpawnPosValid(level, pos)) return false;
        // Besides passing the spawn-position check, the block there must report an empty shape.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static Vec3 directionVec(Direction direction) {
        // Unit horizontal step of the direction, with y fixed at 0.
        return new Vec3(direction.m_122429_(), 0.0, direction.m_122431_());
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        // Yaw in degrees from atan2(-dx, dz): facing +z gives 0 and facing +x gives -90.
        return (float) (Math.atan2(-d.f_82479_, d.f_82481_) * (180.0 / Math.PI));
    }

    private static void discard(MinecraftServer server, UUID alexId) {
        // Checks every level in turn and stops at the first entity found with the id.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(alexId);
            if (entity != null) {
                entity.m_146870_();
                return;
            }
        }
    }

    /**
     * reason is null on success; pos and away are null on failure.
     */
    private record Spot(BlockPos pos, Direction away, String reason) {
    }

    /**
     * Per-player scene state. ticks counts the wait, then restarts at 0 to count the bolt once
     * bolting is set.
     */
    private static final class Scene {
        private final UUID alexId;
        private final Vec3 away;
        private int ticks;
        private boolean bolting;

        private Scene(UUID alexId, Vec3 away) {
            this.alexId = alexId;
            this.away = away;
        }
    }
}
