/*
 * Keeps, per player UUID, the last 64 trimmed lines of talk between the player and Alex, each
 * marked with its speaker and stamped in milliseconds; the map is emptied when the server stops.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Per-player log of the conversation with Alex: what the player typed and what her signs answered. */
public final class PlayerMemoryStore {
    private static final int MAX_LINES = 64;

    private record Line(boolean fromAlex, String text, long timeMs) {
    }

    private static final Map<UUID, Deque<Line>> LINES = ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());

    private PlayerMemoryStore() {
    }

    public static void appendChat(ServerPlayer player, String message) {
        append(player, false, message);
    }

    public static void appendAlexResponse(ServerPlayer player, String text) {
        append(player, true, text);
    }

    private static void append(ServerPlayer player, boolean fromAlex, String text) {
        // Null players and blank text are ignored, so no empty lines are stored.
        if (player == null || text == null || text.isBlank()) {
            return;
        }
        Deque<Line> lines = LINES.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        synchronized (lines) {
            lines.addLast(new Line(fromAlex, text.trim(), System.currentTimeMillis()));
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }
}
