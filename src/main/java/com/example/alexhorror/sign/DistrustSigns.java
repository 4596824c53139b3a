package com.example.alexhorror.sign;

import com.example.alexhorror.ServerScopedState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Signs that turn a player against a friend who is nearby. Each friend is named to each player at most once. */
final class DistrustSigns {

    private static final double FRIEND_RADIUS = 48.0D;
    private static final double CHANCE = 0.25D;
    private static final List<String> LINES = List.of("dont trust %s", "%s is not who you think", "%s lied to you");

    /** Friends already named to each player. */
    private static final Map<UUID, Set<UUID>> NAMED = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private DistrustSigns() {
    }

    /** A distrust line about a nearby friend, or null (alone, every friend named already, or not this time). */
    static String take(ServerPlayer player, Random random) {
        // The chance roll comes before any friend is marked, so a missed roll never uses up a
        // friend.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level) || random.nextDouble() >= CHANCE) {
            return null;
        }
        Set<UUID> named = NAMED.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        for (ServerPlayer friend : level.m_6907_()) {
            // named.add runs last, so a friend is marked only after passing every other check. The
            // first such friend is used, and the rest stay available for later calls.
            if (friend == player || friend.m_5833_() || friend.m_20270_(player) > FRIEND_RADIUS
                    || !named.add(friend.m_20148_())) {
                continue;
            }
            String name = Nicknames.nameFor(level.m_7654_(), friend.m_20148_(), friend.m_36316_().getName());
            // Each template has a single %s. The nickname is lowercased to match the all-lowercase
            // lines.
            return String.format(LINES.get(random.nextInt(LINES.size())), name.toLowerCase(java.util.Locale.ROOT));
        }
        return null;
    }
}
