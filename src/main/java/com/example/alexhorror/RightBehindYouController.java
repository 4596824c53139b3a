/*
 * Runs a two-step scare for each player. forceTrigger checks the player, confirms there is a
 * standable spot along their flattened facing, plays a voice 1.2 blocks behind their eyes and
 * records a Scene holding that facing. On each server tick, onServerTick watches for the player's
 * horizontal look to swing away from the recorded direction. On that turn the scene ends and
 * stepInBehind places Alex on the side the player first faced, which is now at their back. A scene
 * is dropped without a spawn when the player is offline or dead, or after 200 ticks without a
 * turn.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right Behind You - Alex is heard right behind the player. The first time they turn around
 * nothing is there; she steps in behind them then, and when they turn back she is standing there.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RightBehindYouController {
    private static final double SOUND_DISTANCE = 1.2;
    /**
     * Tried in this order along the original facing: 2.0, then 2.5, then 1.5 blocks.
     */
    private static final double[] SPAWN_DISTANCES = {2.0, 2.5, 1.5};
    /**
     * A turn counts once the flattened look has a dot product of -0.5 or less with the original
     * facing, which means at least 120 degrees away.
     */
    private static final double TURN_DOT = 0.5;
    /**
     * 200 ticks, about ten seconds at the standard 20 ticks per second.
     */
    private static final int MAX_TURN_WAIT_TICKS = 200;

    /**
     * One scene per player UUID, and while an entry exists a second trigger is refused.
     */
    private static final Map<UUID, Scene> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private RightBehindYouController() {
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }
        // Captured once; every later turn is measured against this direction.
        Vec3 facing = horizontal(player.m_20154_());
        // Space is checked first so the voice never plays when Alex could not appear; the search
        // runs again on the turn, because the player may have moved.
        if (findSpot(level, player, facing) == null) {
            AlexHorrorMod.LOGGER.info("[RightBehindYou] scan_failed player={} reason=NO_SPACE", player.m_6302_());
            return ControllerResult.failure("NO_SPACE");
        }

        // Eye position minus 1.2 blocks of facing; for example, eyes at (0, 65.62, 0) facing +Z
        // put the sound at (0, 65.62, -1.2).
        Vec3 behind = player.m_146892_().m_82549_(facing.m_82490_(-SOUND_DISTANCE));
        level.m_6263_(null, behind.f_82479_, behind.f_82480_, behind.f_82481_,
                ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        ACTIVE.put(player.m_20148_(), new Scene(facing));
        AlexHorrorMod.LOGGER.info("[RightBehindYou] heard player={} pos={}", player.m_6302_(), player.m_20183_());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            Scene scene = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // An offline or dead player ends the scene without a spawn.
            if (player == null || !player.m_6084_()) {
                iterator.remove();
                continue;
            }
            scene.ticks++;
            // First turn: the player looks back toward where the voice was.
            if (horizontal(player.m_20154_()).m_82526_(scene.facing) <= -TURN_DOT) {
                // The entry is removed before spawning, so each scene fires at most once even if
                // no spot is found.
                iterator.remove();
                stepInBehind(player, scene.facing);
            } else if (scene.ticks > MAX_TURN_WAIT_TICKS) {
                AlexHorrorMod.LOGGER.info("[RightBehindYou] cleanup player={} reason=NO_TURN", player.m_6302_());
                iterator.remove();
            }
        }
    }

    /** While the player looks back, Alex takes the spot behind them, where they first faced. */
    private static void stepInBehind(ServerPlayer player, Vec3 facing) {
        ServerLevel level = player.m_284548_();
        // Searched again at the moment of the turn; if nothing fits now, the scene ends with no
        // entity.
        BlockPos spot = findSpot(level, player, facing);
        if (spot == null) {
            AlexHorrorMod.LOGGER.info("[RightBehindYou] aborted player={} reason=NO_SPACE", player.m_6302_());
            return;
        }
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return;
        // Given the player's current yaw; since she stands on the side opposite their look, this
        // turns her toward their back.
        alex.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        alex.setBehindYouMode(player);
        level.m_7967_(alex);
        AlexHorrorMod.LOGGER.info("[RightBehindYou] alex behind player={} pos={}", player.m_6302_(), spot);
    }

    /**
     * Tries each distance at the player's foot height, with 0.1 added so the position rounds into
     * the feet block, and skips the player's own block; the first standable match wins, otherwise
     * null.
     */
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, Vec3 facing) {
        for (double distance : SPAWN_DISTANCES) {
            Vec3 at = player.m_20182_().m_82549_(facing.m_82490_(distance));
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, player.m_20186_() + 0.1, at.f_82481_);
            if (pos.equals(player.m_20183_())) continue;
            // dy of 0 and then -1 also accepts a spot one block lower, such as the foot of a step.
            for (int dy = 0; dy >= -1; dy--) {
                if (SpawnValidation.isStandableSpawnPos(level, pos.m_7918_(0, dy, 0))) return pos.m_7918_(0, dy, 0);
            }
        }
        return null;
    }

    private static Vec3 horizontal(Vec3 look) {
        // Drops the vertical part and normalises; a look almost straight up or down, with squared
        // length under 1e-6, falls back to +Z so the dot tests still get a unit vector.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        return flat.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /**
     * facing is the unit horizontal direction at trigger time, and ticks counts tick-handler
     * passes since then.
     */
    private static final class Scene {
        private final Vec3 facing;
        private int ticks;

        private Scene(Vec3 facing) {
            this.facing = facing;
        }
    }
}
