/*
 * Resolves which Groq API key a sign request should use. Per-player sources are checked first: a
 * temporary key set for that player, then CaseOh.groqKey. After that come the server-wide sources
 * in order: the temporary shared key, the config override, the alexhorror.groq.apiKey system
 * property and the ALEX_GROQ_API_KEY environment variable, unless shared keys are blocked in
 * multiplayer. Keys are held in a volatile field and a ConcurrentHashMap, so setters and getters
 * can run on different threads.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.CaseOh;
import com.example.alexhorror.config.DiscLootConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class SignLlmKeys {
    /**
     * Null means no shared temporary key is set. Setters never store a blank value here.
     */
    private static volatile String temporaryGroqApiKey;
    private static final Map<UUID, String> temporaryGroqApiKeysByPlayer = new ConcurrentHashMap<>();

    private SignLlmKeys() {
    }

    static String getGroqApiKey() {
        return getGroqApiKey(null);
    }

    public static String getGroqApiKey(ServerPlayer player) {
        if (player != null) {
            String temporaryPlayerKey = temporaryGroqApiKeysByPlayer.get(player.m_20148_());
            if (temporaryPlayerKey != null && !temporaryPlayerKey.isBlank()) {
                return temporaryPlayerKey;
            }
            // The CaseOh key is only checked for null, while every other source must also be
            // non-blank.
            String caseOhKey = CaseOh.groqKey(player.m_20148_());
            if (caseOhKey != null) {
                return caseOhKey;
            }
        }
        // Blocking affects only the shared sources below, so a player's own keys are still
        // returned above.
        if (serverSharedKeysBlockedFor(player)) {
            return null;
        }
        if (temporaryGroqApiKey != null && !temporaryGroqApiKey.isBlank()) {
            return temporaryGroqApiKey;
        }
        String configured = DiscLootConfig.groqApiKeyOverride();
        if (configured != null && !configured.isBlank()) return configured;
        String property = System.getProperty("alexhorror.groq.apiKey");
        if (property != null && !property.isBlank()) return property;
        String env = System.getenv("ALEX_GROQ_API_KEY");
        if (env != null && !env.isBlank()) return env;
        return null;
    }

    static void setTemporaryGroqApiKey(String apiKey) {
        // Null or blank input clears the shared key. Any other input is stored trimmed.
        temporaryGroqApiKey = (apiKey == null || apiKey.isBlank()) ? null : apiKey.trim();
    }

    static void clearTemporaryGroqApiKey() {
        temporaryGroqApiKey = null;
    }

    static void setTemporaryGroqApiKey(UUID playerId, String apiKey) {
        if (playerId == null) return;
        // A blank key removes the player's entry instead of storing it, and a null playerId is
        // ignored.
        if (apiKey == null || apiKey.isBlank()) {
            temporaryGroqApiKeysByPlayer.remove(playerId);
        } else {
            temporaryGroqApiKeysByPlayer.put(playerId, apiKey.trim());
        }
    }

    static void clearTemporaryGroqApiKey(UUID playerId) {
        if (playerId != null) temporaryGroqApiKeysByPlayer.remove(playerId);
    }

    static boolean hasGroqApiKeyConfigured() {
        // Without a player, only the shared sources are consulted, and they are never blocked.
        String key = getGroqApiKey();
        return key != null && !key.isBlank();
    }

    static boolean hasGroqApiKeyConfigured(ServerPlayer player) {
        String key = getGroqApiKey(player);
        return key != null && !key.isBlank();
    }

    /**
     * Shared keys are blocked only when a player is given, the multiplayer config flag is off, and
     * the player's server reports m_7416_() greater than 1.
     */
    private static boolean serverSharedKeysBlockedFor(ServerPlayer player) {
        if (player == null || DiscLootConfig.useServerApiKeysForMultiplayer()) {
            return false;
        }
        var server = player.m_20194_();
        return server != null && server.m_7416_() > 1;
    }
}
