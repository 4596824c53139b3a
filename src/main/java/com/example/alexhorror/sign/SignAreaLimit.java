/*
 * Tracks sign placements per level as position and game-time pairs, pruning entries older than one
 * window on every access, and allows a new sign only while fewer than MAX_SIGNS tracked signs lie
 * within RADIUS of it. allows only reads; a placement counts once record is called.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.ServerScopedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Keeps signs from piling up: at most a few signs within one area per Minecraft day. */
final class SignAreaLimit {

    private static final double RADIUS = 32.0D;
    private static final int MAX_SIGNS = 3;
    private static final long WINDOW_TICKS = 24_000L;

    private record Placed(Vec3 pos, long gameTime) {
    }

    private static final Map<ResourceKey<Level>, List<Placed>> PLACED = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private SignAreaLimit() {
    }

    static boolean allows(ServerLevel level, Vec3 pos) {
        if (level == null || pos == null) {
            return false;
        }
        // Squared distance is compared with RADIUS squared, 1024, so a sign exactly 32 blocks away
        // still counts.
        return recent(level).stream().filter(placed -> placed.pos().m_82557_(pos) <= RADIUS * RADIUS).count() < MAX_SIGNS;
    }

    static void record(ServerLevel level, Vec3 pos) {
        if (level != null && pos != null) {
            recent(level).add(new Placed(pos, level.m_46467_()));
        }
    }

    private static List<Placed> recent(ServerLevel level) {
        List<Placed> placed = PLACED.computeIfAbsent(level.m_46472_(), key -> new ArrayList<>());
        // An entry exactly WINDOW_TICKS old is kept; one tick older and it is dropped.
        placed.removeIf(sign -> level.m_46467_() - sign.gameTime() > WINDOW_TICKS);
        return placed;
    }
}
