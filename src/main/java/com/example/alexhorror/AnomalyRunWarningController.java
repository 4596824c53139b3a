/*
 * Runs a two-stage scene using The Anomaly mod: the player first gets a dark red "RUN." message,
 * and WARNING_TICKS later a hunting shadow entity is spawned on the ground some distance behind
 * them. start records a Scene and the player's last-run level time. The server tick advances each
 * Scene, spawns the chaser once and discards it when the chase time runs out or the player leaves.
 * canTrigger and forceTrigger enforce a per-player cooldown in level ticks; forceTriggerDebug
 * skips it.
 */
package com.example.alexhorror;

import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.OtherModEntities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ANOMALY_RUN_WARNING: Alex warns the player to run, then an Anomaly comes for them from behind.
 * Needs The Anomaly.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class AnomalyRunWarningController {
    /**
     * The chaser spawns at tick 60 and the scene ends at tick 600, so it hunts for up to 540
     * ticks. CHASER_DISTANCE is in blocks behind the player. The cooldown is 24000 level ticks.
     */
    private static final int WARNING_TICKS = 60;
    private static final int CHASE_TICKS = 600;
    private static final int CHASER_DISTANCE = 24;
    private static final long COOLDOWN_TICKS = 24000L;

    private static final Map<UUID, Scene> SCENES = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Long> LAST_RUN = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private static final class Scene {
        final ServerLevel level;
        int ticks;
        UUID chaserId;

        Scene(ServerLevel level) {
            this.level = level;
        }
    }

    private AnomalyRunWarningController() {}

    public static boolean canTrigger(ServerPlayer player) {
        // The default of -COOLDOWN_TICKS lets a player with no earlier run pass: at level time 0,
        // 0 - (-24000) = 24000, which meets the cooldown.
        return AnomalyBridge.isInstalled()
                && player.m_9236_().m_46472_() == Level.f_46428_
                && player.m_9236_().m_46462_()
                && !SCENES.containsKey(player.m_20148_())
                && player.m_9236_().m_46467_() - LAST_RUN.getOrDefault(player.m_20148_(), -COOLDOWN_TICKS) >= COOLDOWN_TICKS;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        long sinceLast = player.m_9236_().m_46467_() - LAST_RUN.getOrDefault(player.m_20148_(), -COOLDOWN_TICKS);
        // Only the cooldown is checked here; start then checks the installation, the registered
        // entity and any active scene.
        return sinceLast < COOLDOWN_TICKS ? ControllerResult.failure("COOLDOWN") : start(player);
    }

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return start(player);
    }

    public static String debugStatus() {
        return "[Anomaly Run Warning] installed=" + AnomalyBridge.isInstalled() + " activeScenes=" + SCENES.size();
    }

    public static ControllerResult stopAll(MinecraftServer server) {
        // Discards each scene's chaser by id. A scene still in its warning stage has no chaser yet
        // and gives a null id.
        OtherModEntities.discard(server, SCENES.values().stream().map(s -> s.chaserId).toList());
        SCENES.clear();
        return ControllerResult.success();
    }

    private static ControllerResult start(ServerPlayer player) {
        if (!AnomalyBridge.isInstalled()) {
            return ControllerResult.failure("ANOMALY_NOT_INSTALLED");
        }
        if (!OtherModEntities.isRegistered(AnomalyBridge.HUNT_SHADOW)) {
            return ControllerResult.failure("ANOMALY_ENTITY_MISSING (" + AnomalyBridge.HUNT_SHADOW + ")");
        }
        if (SCENES.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        // The Scene keeps the level the player was in at the start, and the chaser spawns there
        // even if the player has since changed level.
        SCENES.put(player.m_20148_(), new Scene(player.m_284548_()));
        // The cooldown starts at the warning, so forceTriggerDebug also restarts it.
        LAST_RUN.put(player.m_20148_(), player.m_9236_().m_46467_());
        player.m_5661_(Component.m_237113_("Alex: RUN.").m_130940_(ChatFormatting.DARK_RED), true);
        AlexHorrorMod.LOGGER.info("[Anomaly Run Warning] Warned {}", player.m_6302_());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SCENES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Scene>> it = SCENES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Scene> entry = it.next();
            Scene scene = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // ticks is incremented before the checks, so the spawn happens on the tick it reaches
            // exactly 60.
            scene.ticks++;
            if (player == null || scene.ticks >= CHASE_TICKS) {
                OtherModEntities.discard(event.getServer(), Collections.singletonList(scene.chaserId));
                it.remove();
            } else if (scene.ticks == WARNING_TICKS) {
                // The spot lies CHASER_DISTANCE blocks opposite the full look vector, vertical
                // part included. It is floored to block x and z, and ground picks the height.
                Vec3 behind = player.m_20182_().m_82546_(player.m_20154_().m_82490_(CHASER_DISTANCE));
                BlockPos spot = OtherModEntities.ground(scene.level, (int) Math.floor(behind.f_82479_), (int) Math.floor(behind.f_82481_));
                Entity chaser = OtherModEntities.spawn(scene.level, AnomalyBridge.HUNT_SHADOW, spot, player);
                // A failed spawn leaves chaserId null, and the scene still runs until CHASE_TICKS.
                scene.chaserId = chaser == null ? null : chaser.m_20148_();
                AlexHorrorMod.LOGGER.info("[Anomaly Run Warning] Anomaly comes for {} from {}", player.m_6302_(), spot);
            }
        }
    }
}
