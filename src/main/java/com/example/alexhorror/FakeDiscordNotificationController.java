package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fake Discord Notification - now and then a player alone in the world gets what looks like a Discord
 * message from Alex, and the same words stand on a sign right behind them.
 */
public final class FakeDiscordNotificationController {
    /**
     * The gap between notifications is 24000 to 72000 ticks. At 20 ticks per second, that is 20 to
     * 60 minutes.
     */
    private static final long MIN_GAP_TICKS = 24000L;
    private static final long MAX_GAP_TICKS = 72000L;
    private static final double ISOLATION_RADIUS = 48.0;
    private static final String[] LINES = {
            "are you still playing",
            "i saw you join",
            "turn around",
            "why did you leave me there",
            "i'm in your world"
    };
    private static final Map<UUID, Long> NEXT_AT = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private FakeDiscordNotificationController() {
    }

    /** Called by the director each sample with the overworld's game time; true when it changed its state. */
    public static boolean tick(MinecraftServer server, long now) {
        // Entries whose UUID no longer resolves to a player are dropped. The removal alone counts
        // as a change.
        boolean changed = NEXT_AT.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players who don't qualify keep their entry. If their due time passes meanwhile, they
            // are notified on the first sample where they qualify again.
            if (!AlexWorldContext.isOverworldSurvivalPlayer(player) || !AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS)) continue;
            Long next = NEXT_AT.get(player.m_20148_());
            if (next != null && now < next) continue;
            // With no entry yet, the player is only scheduled. The first message never comes
            // sooner than MIN_GAP_TICKS after they first qualify.
            if (next != null) notify(player);
            // The random factor scales the 48000-tick span. A factor of 0.5 gives now + 48000.
            NEXT_AT.put(player.m_20148_(), now + MIN_GAP_TICKS + (long) (player.m_284548_().f_46441_.m_188500_() * (MAX_GAP_TICKS - MIN_GAP_TICKS)));
            changed = true;
        }
        return changed;
    }

    private static void notify(ServerPlayer player) {
        String line = LINES[player.m_284548_().f_46441_.m_188503_(LINES.length)];
        player.m_213846_(Component.m_237113_("Discord").m_130940_(ChatFormatting.BLUE)
                .m_7220_(Component.m_237113_(" | alex: " + line).m_130940_(ChatFormatting.GRAY)));
        boolean sign = SignController.spawnScriptedEventSignBehind(player, line);
        AlexHorrorMod.LOGGER.info("[FakeDiscord] notified player={} line=\"{}\" sign={}", player.m_6302_(), line, sign);
    }
}
