/*
 * Spawns a peeking entity from The Anomaly behind the log nearest a player. It is removed after a
 * time limit, when it comes within MIN_DISTANCE blocks of the player, or when either one is gone.
 * The debug trigger finds the log, steps one block further from the player on each axis and spawns
 * there. It records the entity in two maps keyed by the entity's id, one holding its player and
 * one its age. The server tick ages every entry and removes finished ones from both maps together.
 */
package com.example.alexhorror;

import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.OtherModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A shadow Anomaly peeks out from behind a tree near the player and is gone once the player comes
 * close or looks long enough. Needs The Anomaly.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class AnomalyShadowTreePeekController {
    /**
     * Registry id of the spawned entity; it is checked with isRegistered before use.
     */
    private static final String PEEKER = "anomaly_rephased:a_look";
    private static final int SEARCH_RADIUS = 16;
    private static final int MIN_DISTANCE = 6;
    /**
     * A peek lasts at most 200 ticks.
     */
    private static final int PEEK_TICKS = 200;

    /** Peeker entity id to the player it peeks at. */
    private static final Map<UUID, UUID> PEEKERS = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Age in ticks per peeker id, added and removed together with the matching PEEKERS entry.
     */
    private static final Map<UUID, Integer> AGES = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private AnomalyShadowTreePeekController() {}

    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        if (!AnomalyBridge.isInstalled()) {
            return ControllerResult.failure("ANOMALY_NOT_INSTALLED");
        }
        if (!OtherModEntities.isRegistered(PEEKER)) {
            return ControllerResult.failure("ANOMALY_ENTITY_MISSING (" + PEEKER + ")");
        }
        ServerLevel level = player.m_284548_();
        BlockPos trunk = findTrunk(level, player);
        if (trunk == null) {
            return ControllerResult.failure("NO_TREE_NEARBY");
        }
        // The signs of the player-to-trunk offset pick the far side of the trunk. A trunk at x+7,
        // z-3 gives dx 1 and dz -1, one block further along both axes; a trunk level with the
        // player on an axis gives 0 there.
        int dx = Integer.signum(trunk.m_123341_() - player.m_146903_());
        int dz = Integer.signum(trunk.m_123343_() - player.m_146907_());
        BlockPos behind = OtherModEntities.ground(level, trunk.m_123341_() + dx, trunk.m_123343_() + dz);
        Entity peeker = OtherModEntities.spawn(level, PEEKER, behind, player);
        if (peeker == null) {
            return ControllerResult.failure("SPAWN_FAILED");
        }
        PEEKERS.put(peeker.m_20148_(), player.m_20148_());
        AGES.put(peeker.m_20148_(), 0);
        AlexHorrorMod.LOGGER.info("[Anomaly Tree Peek] Peeking at {} from behind the tree at {}", player.m_6302_(), trunk);
        return ControllerResult.success();
    }

    public static String debugStatus() {
        return "[Anomaly Shadow Tree Peek] installed=" + AnomalyBridge.isInstalled() + " activePeeks=" + PEEKERS.size();
    }

    public static ControllerResult stopAll(MinecraftServer server) {
        // Discards every tracked peeker by id, then empties both maps.
        OtherModEntities.discard(server, PEEKERS.keySet());
        PEEKERS.clear();
        AGES.clear();
        return ControllerResult.success();
    }

    /** The nearest log within reach that is at least MIN_DISTANCE away. */
    @Nullable
    private static BlockPos findTrunk(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans 33 × 7 × 33 blocks, from two below to four above the player's block.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 4, SEARCH_RADIUS))) {
            double distance = pos.m_123331_(origin);
            // Distances are squared, so MIN_DISTANCE is squared as well: 36 means at least 6
            // blocks. The strict less-than keeps the first of several equally near matches.
            if (distance >= MIN_DISTANCE * MIN_DISTANCE && distance < bestDistance
                    && level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                best = pos.m_7949_();
                bestDistance = distance;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PEEKERS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, UUID>> it = PEEKERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> entry = it.next();
            // Age is incremented before the checks, so the peek ends on its 200th tick.
            int age = AGES.merge(entry.getKey(), 1, Integer::sum);
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getValue());
            Entity peeker = player == null ? null : player.m_284548_().m_8791_(entry.getKey());
            // peeker is null whenever the player is offline, so the distance call only runs with a
            // present player. Coming within 6 blocks ends the peek.
            if (peeker == null || age >= PEEK_TICKS || peeker.m_20270_(player) < MIN_DISTANCE) {
                OtherModEntities.discard(event.getServer(), List.of(entry.getKey()));
                AGES.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
