/*
 * Runs two independent scenes with a DeformedAlexEntity, each in its own map keyed by player. In a
 * sighting she stands in a dark spot 24 to 40 blocks off; in a reach she spawns 2 to 3 blocks away
 * in a cave and hunts the player. Both spot searches share checkPlayer, fitsBody and the ray test
 * in hasLineOfSight, and both scenes spawn her through spawn, turned toward the player.
 * onServerTick steps sightings, then reaches, through tickScenes, which drops a scene when its
 * player is offline or dead or its entity is gone.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
 * Deformed Alex - a sighting (she stands still, far off in a dark spot, and is gone once looked at
 * or approached) and a reach (she appears beside the player in a cave and reaches for them).
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeformedAlexController {
    private static final int SIGHTING_MIN_DISTANCE = 24;
    private static final int SIGHTING_MAX_DISTANCE = 40;
    /**
     * Yaw offsets tried at each distance: straight ahead first, then alternately wider on each
     * side.
     */
    private static final int[] SIGHTING_ANGLES = {0, 10, -10, 20, -20, 30, -30};
    /**
     * A spot qualifies only when level.m_46803_ there is 7 or less.
     */
    private static final int DARK_LIGHT_LEVEL = 7;
    private static final double SIGHTING_VANISH_DISTANCE = 12.0;
    /**
     * Looked-at ticks add up across the scene without resetting, so separate glances totalling 30
     * ticks end it just as one long look does.
     */
    private static final int SIGHTING_SEEN_TICKS = 30;
    private static final int SIGHTING_MAX_TICKS = 400;
    /**
     * Largest angle, in degrees, between the player's m_20154_ vector and the line from the eye to
     * her for a tick to count as seen.
     */
    private static final double SEEN_ANGLE = 30.0;

    private static final double REACH_DISTANCE = 3.0;
    private static final int REACH_MAX_TICKS = 160;

    private static final Map<UUID, Scene> SIGHTINGS = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Scene> REACHES = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private DeformedAlexController() {
    }

    public static boolean canTriggerSighting(ServerPlayer player) {
        // Runs the full spot search, the same scan triggerSighting then repeats.
        return player != null && !SIGHTINGS.containsKey(player.m_20148_()) && findSightingSpot(player).reason == null;
    }

    public static boolean canTriggerReach(ServerPlayer player) {
        return player != null && !REACHES.containsKey(player.m_20148_()) && findReachSpot(player).reason == null;
    }

    public static ControllerResult triggerSighting(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (SIGHTINGS.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Spot spot = findSightingSpot(player);
        if (spot.reason != null) {
            AlexHorrorMod.LOGGER.info("[DeformedAlex] sighting scan_failed player={} reason={}", player.m_6302_(), spot.reason);
            return ControllerResult.failure(spot.reason);
        }
        DeformedAlexEntity deformed = spawn(player, spot.pos);
        if (deformed == null) return ControllerResult.failure("SPAWN_FAILED");
        deformed.m_21557_(true);
        deformed.m_20331_(true);
        deformed.m_20225_(true);
        SIGHTINGS.put(player.m_20148_(), new Scene(deformed.m_20148_()));
        // The logged distance is the square root of the squared distance to the spot, to one
        // decimal.
        AlexHorrorMod.LOGGER.info("[DeformedAlex] sighting player={} pos={} dist={}", player.m_6302_(), spot.pos,
                String.format("%.1f", Math.sqrt(player.m_20238_(Vec3.m_82539_(spot.pos)))));
        return ControllerResult.success();
    }

    public static ControllerResult triggerReach(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (REACHES.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Spot spot = findReachSpot(player);
        if (spot.reason != null) {
            AlexHorrorMod.LOGGER.info("[DeformedAlex] reach scan_failed player={} reason={}", player.m_6302_(), spot.reason);
            return ControllerResult.failure(spot.reason);
        }
        DeformedAlexEntity deformed = spawn(player, spot.pos);
        if (deformed == null) return ControllerResult.failure("SPAWN_FAILED");
        // hunt(player, true) starts the chase; the breath sound plays 1.5 blocks above her feet at
        // a lower pitch.
        deformed.hunt(player, true);
        player.m_284548_().m_6263_(null, deformed.m_20185_(), deformed.m_20186_() + 1.5, deformed.m_20189_(),
                ModSounds.ALEX_SUDDEN_SUPRISE_BREATH.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
        REACHES.put(player.m_20148_(), new Scene(deformed.m_20148_()));
        AlexHorrorMod.LOGGER.info("[DeformedAlex] reach player={} pos={}", player.m_6302_(), spot.pos);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        tickScenes(server, SIGHTINGS, false);
        tickScenes(server, REACHES, true);
    }

    private static void tickScenes(MinecraftServer server, Map<UUID, Scene> scenes, boolean reach) {
        Iterator<Map.Entry<UUID, Scene>> iterator = scenes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = player == null ? null : player.m_284548_().m_8791_(scene.deformedId);
            if (player == null || !player.m_6084_() || !(entity instanceof DeformedAlexEntity deformed)) {
                OtherModEntities.discard(server, List.of(scene.deformedId));
                iterator.remove();
                continue;
            }
            // The shared tick counter advances here, before either scene's logic, so both timeouts
            // see a count that includes the current tick.
            scene.ticks++;
            boolean keep = reach ? tickReach(player, scene, deformed) : tickSighting(player, scene, deformed);
            if (!keep) iterator.remove();
        }
    }

    private static boolean tickSighting(ServerPlayer player, Scene scene, DeformedAlexEntity deformed) {
        deformed.m_146922_(yawToward(deformed.m_20182_(), player.m_20182_()));
        deformed.m_5616_(deformed.m_146908_());
        // Tests a point at 80% of her height; seenTicks only grows, and only while that point is
        // within SEEN_ANGLE and unobstructed.
        scene.seenTicks = isVisibleTo(player, deformed.m_20182_().m_82520_(0.0, deformed.m_20206_() * 0.8, 0.0), SEEN_ANGLE)
                ? scene.seenTicks + 1 : scene.seenTicks;
        String reason = null;
        // Checks run in priority order, so a player inside 12 blocks always ends it as APPROACHED.
        // Squared distances are compared (144 here) to avoid a square root. TIMEOUT fires on tick
        // 401.
        if (player.m_20280_(deformed) <= SIGHTING_VANISH_DISTANCE * SIGHTING_VANISH_DISTANCE) reason = "APPROACHED";
        else if (scene.seenTicks >= SIGHTING_SEEN_TICKS) reason = "SEEN";
        else if (scene.ticks > SIGHTING_MAX_TICKS) reason = "TIMEOUT";
        if (reason == null) return true;
        AlexHorrorMod.LOGGER.info("[DeformedAlex] sighting cleanup player={} reason={}", player.m_6302_(), reason);
        deformed.m_146870_();
        return false;
    }

    /** She hunts the player; once she has struck them within reach, or missed them for too long, she is gone. */
    private static boolean tickReach(ServerPlayer player, Scene scene, DeformedAlexEntity deformed) {
        float health = player.m_21223_();
        // lastHealth starts at -1, so the first tick only records health. A strike is any drop in
        // health since the last tick while she is within 3 blocks (compared as 9 squared). For
        // example, 20 to 16 at 2.5 blocks counts, but the same drop at 4 blocks does not.
        boolean struck = scene.lastHealth >= 0 && health < scene.lastHealth
                && player.m_20280_(deformed) <= REACH_DISTANCE * REACH_DISTANCE;
        scene.lastHealth = health;
        if (struck) {
            AlexHorrorMod.LOGGER.info("[DeformedAlex] reached player={} health={}", player.m_6302_(), health);
            deformed.stopHunting();
            return false;
        }
        // Ends after 160 ticks, or as soon as isOnTheirTrail reports false, both logged as MISSED.
        // A strike on the same tick wins because it is checked first.
        if (scene.ticks > REACH_MAX_TICKS || !deformed.isOnTheirTrail()) {
            AlexHorrorMod.LOGGER.info("[DeformedAlex] reach cleanup player={} reason=MISSED", player.m_6302_());
            deformed.stopHunting();
            return false;
        }
        return true;
    }

    private static DeformedAlexEntity spawn(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        DeformedAlexEntity deformed = ModEntities.DEFORMED_ALEX.get().m_20615_(level);
        if (deformed == null) return null;
        Vec3 at = Vec3.m_82539_(pos);
        // The yaw is computed from the spot to the player and applied through both m_7678_ and
        // m_5616_.
        float yaw = yawToward(at, player.m_20182_());
        deformed.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        deformed.m_5616_(yaw);
        // Returns null when level.m_7967_ rejects her, which callers report as SPAWN_FAILED.
        return level.m_7967_(deformed) ? deformed : null;
    }

    /** A dark, standable spot far off in front of the player that they can see from where they stand. */
    private static Spot findSightingSpot(ServerPlayer player) {
        String reason = checkPlayer(player);
        if (reason != null) return new Spot(null, reason);
        ServerLevel level = player.m_284548_();
        // Searches farthest first (40, 36, 32, 28, 24 blocks), each with seven angles and rows
        // from 8 above to 8 below the player, up to 5 x 7 x 17 = 595 cells. The first cell that
        // fits, is dark and is seen unobstructed wins.
        for (int distance = SIGHTING_MAX_DISTANCE; distance >= SIGHTING_MIN_DISTANCE; distance -= 4) {
            for (int angle : SIGHTING_ANGLES) {
                Vec3 dir = Vec3.m_82498_(0.0F, player.m_146908_() + angle);
                BlockPos column = BlockPos.m_274561_(player.m_20185_() + dir.f_82479_ * distance, player.m_20186_(),
                        player.m_20189_() + dir.f_82481_ * distance);
                for (int dy = 8; dy >= -8; dy--) {
                    BlockPos pos = column.m_6630_(dy);
                    if (!fitsBody(level, pos) || level.m_46803_(pos) > DARK_LIGHT_LEVEL) continue;
                    // The ray is aimed 2 blocks above the spot rather than at its base.
                    if (!hasLineOfSight(player, Vec3.m_82539_(pos).m_82520_(0.0, 2.0, 0.0))) continue;
                    return new Spot(pos, null);
                }
            }
        }
        return new Spot(null, "NO_DARK_SPOT");
    }

    /** A standable spot two or three blocks behind or beside the player in a cave. */
    private static Spot findReachSpot(ServerPlayer player) {
        String reason = checkPlayer(player);
        if (reason != null) return new Spot(null, reason);
        if (!AlexWorldContext.isInCave(player)) return new Spot(null, "NOT_UNDERGROUND");
        ServerLevel level = player.m_284548_();
        // Tries 180, then ±135, then ±90 degrees from the player's yaw, at 2, 2.5 and 3 blocks, 15
        // positions in all. The first that fits and is seen at 1.5 blocks up wins.
        for (int angle : new int[]{180, 135, -135, 90, -90}) {
            Vec3 dir = Vec3.m_82498_(0.0F, player.m_146908_() + angle);
            for (double distance = 2.0; distance <= 3.0; distance += 0.5) {
                BlockPos pos = BlockPos.m_274561_(player.m_20185_() + dir.f_82479_ * distance, player.m_20186_(),
                        player.m_20189_() + dir.f_82481_ * distance);
                if (fitsBody(level, pos) && hasLineOfSight(player, Vec3.m_82539_(pos).m_82520_(0.0, 1.5, 0.0))) {
                    return new Spot(pos, null);
                }
            }
        }
        return new Spot(null, "NO_REACH_SPOT");
    }

    private static String checkPlayer(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return "NOT_SERVER_LEVEL";
        if (!level.m_46472_().equals(Level.f_46428_)) return "NOT_OVERWORLD";
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) return "INVALID_PLAYER_STATE";
        return null;
    }

    /** Standable, with room for her height (three open blocks). */
    private static boolean fitsBody(ServerLevel level, BlockPos pos) {
        // The block two up must pass both SpawnValidation.isSpawnPosValid and the empty-shape test
        // below.
        if (!SpawnValidation.isStandableSpawnPos(level, pos) || !SpawnValidation.isSpawnPosValid(level, pos.m_6630_(2))) return false;
        BlockPos head = pos.m_6630_(2);
        return level.m_8055_(head).m_60812_(level, head).m_83281_();
    }

    private static boolean isVisibleTo(ServerPlayer player, Vec3 point, double maxAngle) {
        Vec3 to = point.m_82546_(player.m_146892_());
        // A point at the eye itself counts as visible, avoiding normalising a zero vector.
        if (to.m_82556_() < 1.0E-6) return true;
        double dot = player.m_20154_().m_82541_().m_82526_(to.m_82541_());
        // The dot product is clamped to -1..1 because rounding can push it just outside acos's
        // domain, which would give NaN. A dot of about 0.866 is 30 degrees, the limit.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot)))) <= maxAngle && hasLineOfSight(player, point);
    }

    private static boolean hasLineOfSight(ServerPlayer player, Vec3 point) {
        // Uses VISUAL block shapes with fluids ignored, so only blocks can hide the point, and any
        // block hit gives false.
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        return player.m_284548_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        // atan2(-dx, dz) in degrees: a target straight along +z gives 0, along +x gives -90, and
        // along -x gives 90.
        return (float) (Math.atan2(-d.f_82479_, d.f_82481_) * (180.0 / Math.PI));
    }

    private record Spot(BlockPos pos, String reason) {
    }

    private static final class Scene {
        private final UUID deformedId;
        private int ticks;
        private int seenTicks;
        /**
         * -1 means no reading yet; tickReach relies on it.
         */
        private float lastHealth = -1.0F;

        private Scene(UUID deformedId) {
            this.deformedId = deformedId;
        }
    }
}
