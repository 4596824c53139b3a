/*
 * Keeps a bounded per-player log of the text a player typed or that was approved from voice,
 * newest at the tail. Both public entry points go through remember, which trims the text, ignores
 * blank input and drops the oldest entries beyond 48.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** What Alex has heard each player say, typed or spoken, most recent last. */
public final class AlexMind {
    private static final int MAX_HEARD = 48;

    private record Heard(String text, boolean spoken, double confidence, long timeMs) {
    }

    /**
     * A concurrent map lets callers on different threads create queues; each ArrayDeque is locked
     * on itself while it is changed.
     */
    private static final Map<UUID, Deque<Heard>> HEARD = ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());

    private AlexMind() {
    }

    public static void rememberPlayerText(ServerPlayer player, String text) {
        if (player != null) {
            // Typed text is stored as not spoken, with full confidence 1.0.
            remember(player.m_20148_(), text, false, 1.0);
        }
    }

    public static void rememberApprovedVoice(UUID playerId, String text, double confidence) {
        remember(playerId, text, true, confidence);
    }

    private static void remember(UUID playerId, String text, boolean spoken, double confidence) {
        if (playerId == null || text == null || text.isBlank()) {
            return;
        }
        Deque<Heard> heard = HEARD.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        synchronized (heard) {
            heard.addLast(new Heard(text.trim(), spoken, confidence, System.currentTimeMillis()));
            while (heard.size() > MAX_HEARD) {
                heard.removeFirst();
            }
        }
    }
}
