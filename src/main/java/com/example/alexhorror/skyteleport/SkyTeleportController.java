/*
 * Runs at most one sky trip per player. teleportToSky checks the player and the space above, lifts
 * the player, spawns Alex beside them and stores a Trip in ACTIVE. onServerTick counts each trip's
 * ticks; when a trip ends it removes Alex and puts the player back at the saved origin, yaw and
 * pitch. onPlayerLoggedOut ends a trip the same way.
 */
package com.example.alexhorror.skyteleport;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sky Teleport - the player is taken high into the sky where Alex hangs beside them, then put back
 * where they stood, with no fall damage.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkyTeleportController {
    private static final int SKY_HEIGHT_ABOVE_GROUND = 100;
    private static final int CEILING_MARGIN = 12;
    private static final int HOLD_TICKS = 80;
    private static final double ALEX_DISTANCE = 2.5;
    private static final Map<UUID, Trip> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private SkyTeleportController() {
    }

    public static ControllerResult teleportToSky(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }

        ServerLevel level = player.m_284548_();
        int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, player.m_146903_(), player.m_146907_());
        // The target is 100 above the motion-blocking ground, capped at m_151558_() minus 12, so
        // ground 64 gives 164 unless the cap is lower. A target no more than 10 above the player
        // fails; for example, a player at 158 fails with a target of 164.
        int skyY = Math.min(ground + SKY_HEIGHT_ABOVE_GROUND, level.m_151558_() - CEILING_MARGIN);
        if (skyY <= player.m_146904_() + 10) return ControllerResult.failure("NO_SKY_ROOM");
        BlockPos skyPos = new BlockPos(player.m_146903_(), skyY, player.m_146907_());
        // Every position in the 7 by 5 by 7 box, from one below the target to three above it, must
        // pass m_46859_.
        for (BlockPos pos : BlockPos.m_121940_(skyPos.m_7918_(-3, -1, -3), skyPos.m_7918_(3, 3, 3))) {
            if (!level.m_46859_(pos)) return ControllerResult.failure("NO_SKY_ROOM");
        }

        // Alex is created before the player moves, so CREATE_FAILED leaves the player where they
        // stood.
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");

        Trip trip = new Trip(player.m_20182_(), player.m_146908_(), player.m_146909_());
        Vec3 sky = new Vec3(player.m_20185_(), skyY, player.m_20189_());
        player.m_8999_(level, sky.f_82479_, sky.f_82480_, sky.f_82481_, player.m_146908_(), 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();

        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // The fixed direction (0, 0, 1) replaces a horizontal look vector whose m_82556_ is below
        // 1.0E-4.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        Vec3 alexPos = sky.m_82549_(flat.m_82490_(ALEX_DISTANCE));
        // Alex goes 2.5 along that direction from the lift point, turned to the player's yaw plus
        // 180.
        alex.m_7678_(alexPos.f_82479_, alexPos.f_82480_, alexPos.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        alex.m_20242_(true);
        alex.m_20331_(true);
        alex.setCinematicControlledMode(true);
        alex.setSkyFinale(true);
        alex.setForcedGazeTarget(player);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);
        trip.alexId = alex.m_20148_();
        ACTIVE.put(player.m_20148_(), trip);

        AlexHorrorMod.LOGGER.info("[SkyTeleport] lifted player={} from={} toY={}", player.m_6302_(), formatVec(trip.origin), skyY);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase advances trips, so each trip gains one tick per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Trip>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Trip> entry = iterator.next();
            Trip trip = entry.getValue();
            trip.ticks++;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // The trip continues while the player is online, passes m_6084_ and is under 80 ticks,
            // with m_183634_ run every tick. It ends on the 80th tick, about four seconds at 20
            // ticks per second.
            if (player != null && player.m_6084_() && trip.ticks < HOLD_TICKS) {
                player.m_183634_();
                continue;
            }
            discardAlex(server, trip.alexId);
            // A player who is not online is not moved; only Alex is removed and the trip dropped.
            if (player != null) {
                player.m_8999_(player.m_284548_(), trip.origin.f_82479_, trip.origin.f_82480_, trip.origin.f_82481_, trip.yaw, trip.pitch);
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                AlexHorrorMod.LOGGER.info("[SkyTeleport] returned player={} to={}", player.m_6302_(), formatVec(trip.origin));
            }
            // Removing through the iterator lets entries leave the map during this loop.
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removing the trip first means the tick handler will not also try to finish it.
        Trip trip = ACTIVE.remove(player.m_20148_());
        if (trip == null) return;
        if (player.m_20194_() != null) discardAlex(player.m_20194_(), trip.alexId);
        player.m_7678_(trip.origin.f_82479_, trip.origin.f_82480_, trip.origin.f_82481_, trip.yaw, trip.pitch);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        AlexHorrorMod.LOGGER.info("[SkyTeleport] returned player={} to={}", player.m_6302_(), formatVec(trip.origin));
    }

    private static void discardAlex(MinecraftServer server, UUID alexId) {
        if (alexId == null) return;
        // Checks each level for Alex by id and stops at the first match.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(alexId);
            if (entity != null) {
                entity.m_146870_();
                return;
            }
        }
    }

    private static String formatVec(Vec3 vec) {
        return String.format("%.2f,%.2f,%.2f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    private static final class Trip {
        private final Vec3 origin;
        private final float yaw;
        private final float pitch;
        private UUID alexId;
        private int ticks;

        private Trip(Vec3 origin, float yaw, float pitch) {
            this.origin = origin;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
}
