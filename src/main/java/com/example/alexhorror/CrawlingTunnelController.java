/*
 * Finds a run of low cells next to an underground player, spawns an AlexEntity at its far end, and
 * slides her toward the mouth each server tick. findTunnel does the search and returns either cell
 * positions or a reason code. trigger turns a successful Tunnel into a Scene in ACTIVE, keyed by
 * the player. onServerTick drives each Scene through tickScene, which blinds the player once she
 * arrives or comes close, and the scene then ends with her removed.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Crawling Tunnel - Alex crawls toward the player through a one-block-high tunnel; at its mouth
 * she blinds them for a moment and is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrawlingTunnelController {
    /**
     * The mouth must lie 1 to 3 cells from the player, reached over open cells only.
     */
    private static final int MAX_MOUTH_DISTANCE = 3;
    /**
     * A tunnel counts only with at least 4 consecutive low cells; counting stops at 10.
     */
    private static final int MIN_LOW_CELLS = 4;
    private static final int MAX_LOW_CELLS = 10;
    /**
     * Blocks per tick along the line from the far end to the mouth.
     */
    private static final double CRAWL_SPEED = 0.1;
    private static final double LUNGE_DISTANCE = 1.6;
    private static final int BLIND_TICKS = 40;
    private static final int MAX_TICKS = 300;

    private static final Map<UUID, Scene> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private CrawlingTunnelController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        // Runs the whole findTunnel scan, so a true result means trigger finds the same tunnel if
        // nothing changes in between.
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findTunnel(player).reason == null;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Tunnel tunnel = findTunnel(player);
        if (tunnel.reason != null) {
            AlexHorrorMod.LOGGER.info("[CrawlingTunnel] scan_failed player={} reason={}", player.m_6302_(), tunnel.reason);
            return ControllerResult.failure(tunnel.reason);
        }

        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 start = Vec3.m_82539_(tunnel.far);
        alex.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, tunnel.toward.m_122435_(), 0.0F);
        // The SWIMMING pose is used for the crawl through cells with one block of headroom.
        alex.m_20124_(Pose.SWIMMING);
        alex.setCinematicControlledMode(true);
        alex.setForcedGazeTarget(player);
        alex.m_20242_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        // If level.m_7967_ rejects her, no Scene is stored.
        if (!level.m_7967_(alex)) return ControllerResult.failure("SPAWN_FAILED");

        // The crawl is recomputed each tick from these fixed start and mouth points, not from her
        // current position.
        ACTIVE.put(player.m_20148_(), new Scene(alex.m_20148_(), start, Vec3.m_82539_(tunnel.mouth)));
        AlexHorrorMod.LOGGER.info("[CrawlingTunnel] crawling player={} from={} mouth={}", player.m_6302_(), tunnel.far, tunnel.mouth);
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
            Entity entity = player == null ? null : player.m_284548_().m_8791_(scene.alexId);
            // A logged-out or dead player, or her entity no longer found as an AlexEntity in the
            // player's level, ends the scene and discards her id through OtherModEntities.
            if (player == null || !player.m_6084_() || !(entity instanceof AlexEntity alex)) {
                OtherModEntities.discard(server, List.of(scene.alexId));
                iterator.remove();
                continue;
            }
            // A false result means the scene is over, by blinding or by timeout, and she is
            // removed here.
            if (!tickScene(player, scene, alex)) {
                alex.m_146870_();
                iterator.remove();
            }
        }
    }

    private static boolean tickScene(ServerPlayer player, Scene scene, AlexEntity alex) {
        scene.ticks++;
        double length = scene.start.m_82554_(scene.mouth);
        // Progress is distance crawled over tunnel length, capped at 1, and a zero-length line
        // counts as arrived. For example, a 4-cell tunnel is 3 blocks long, so progress reaches 1
        // at tick 30; a 10-cell tunnel reaches it at tick 90.
        double progress = length < 1.0E-6 ? 1.0 : Math.min(1.0, scene.ticks * CRAWL_SPEED / length);
        Vec3 next = scene.start.m_165921_(scene.mouth, progress);
        alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        alex.m_20256_(Vec3.f_82478_);

        // Arriving, or coming within 1.6 blocks of the player, ends the scene with the effect and
        // breath sound. This is checked before the timeout, so a scene that arrives on its last
        // tick still blinds.
        if (progress >= 1.0 || alex.m_20182_().m_82554_(player.m_20182_()) <= LUNGE_DISTANCE) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND_TICKS, 0, false, false));
            player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    ModSounds.ALEX_SUDDEN_SUPRISE_BREATH.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            AlexHorrorMod.LOGGER.info("[CrawlingTunnel] blinded player={} ticks={}", player.m_6302_(), BLIND_TICKS);
            return false;
        }
        if (scene.ticks > MAX_TICKS) {
            AlexHorrorMod.LOGGER.info("[CrawlingTunnel] cleanup player={} reason=TIMEOUT", player.m_6302_());
            return false;
        }
        return true;
    }

    /** A one-block-high tunnel starting next to the player, with a walkable way from the player to its mouth. */
    private static Tunnel findTunnel(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return Tunnel.failure("NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return Tunnel.failure("NOT_OVERWORLD");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return Tunnel.failure("INVALID_PLAYER_STATE");
        }
        if (!AlexWorldContext.isInCave(player)) return Tunnel.failure("NOT_UNDERGROUND");

        // The player's facing is tried first, then the three other directions derived from it in
        // array order; the first direction that yields a tunnel wins.
        Direction forward = Direction.m_122364_(player.m_146908_());
        Direction[] directions = {forward, forward.m_122428_(), forward.m_122427_(), forward.m_122424_()};
        BlockPos origin = player.m_20183_();
        for (Direction direction : directions) {
            int mouth = -1;
            // Walks out from the player: the first low cell becomes the mouth, and a cell that is
            // neither low nor open blocks this direction.
            for (int i = 1; i <= MAX_MOUTH_DISTANCE; i++) {
                BlockPos cell = origin.m_5484_(direction, i);
                if (isLowCell(level, cell)) {
                    mouth = i;
                    break;
                }
                if (!isOpen(level, cell)) break;
            }
            if (mouth < 0) continue;

            int length = 0;
            // Counts consecutive low cells from the mouth outward; e.g. low cells at 2 to 7 give
            // length 6, with the mouth at origin+2 and the far end at origin+7.
            while (length < MAX_LOW_CELLS && isLowCell(level, origin.m_5484_(direction, mouth + length))) {
                length++;
            }
            if (length >= MIN_LOW_CELLS) {
                // far is the last low cell counted, at mouth + length - 1. toward comes from the
                // search direction via m_122424_ and later sets her spawn rotation.
                return new Tunnel(origin.m_5484_(direction, mouth), origin.m_5484_(direction, mouth + length - 1),
                        direction.m_122424_(), null);
            }
        }
        return Tunnel.failure("NO_LOW_TUNNEL");
    }

    /** Open at the feet, a solid ceiling right above and a floor below: only a crawling body fits. */
    private static boolean isLowCell(ServerLevel level, BlockPos pos) {
        return isOpen(level, pos) && !isOpen(level, pos.m_7494_()) && SpawnValidation.isSpawnPosValid(level, pos.m_7495_())
                && !level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_();
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        if (!SpawnValidation.isSpawnPosValid(level, pos)) return false;
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_8055_(pos).m_60819_().m_76178_();
    }

    /**
     * reason is null exactly when the scan succeeded; a failure leaves all three positions null.
     */
    private record Tunnel(BlockPos mouth, BlockPos far, Direction toward, String reason) {
        private static Tunnel failure(String reason) {
            return new Tunnel(null, null, null, reason);
        }
    }

    private static final class Scene {
        private final UUID alexId;
        private final Vec3 start;
        private final Vec3 mouth;
        /**
         * Ticks since the crawl started, which also drive progress.
         */
        private int ticks;

        private Scene(UUID alexId, Vec3 start, Vec3 mouth) {
            this.alexId = alexId;
            this.start = start;
            this.mouth = mouth;
        }
    }
}
