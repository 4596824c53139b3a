/*
 * Holds each player's recently placed sign texts in concurrent collections and uses them to stop
 * repeats. isTooClose judges sameness after SignTextQuality normalization, by exact match or heavy
 * word overlap. diversifySignText uses that check to swap a repeated line for another one from
 * SignResponsePolicy. It then appends the final text, trimmed to
 * SignController.RECENT_SIGN_TEXT_WINDOW. getRecentSignTexts returns this same map, so outside
 * changes alter the window checked here.
 */
package com.example.alexhorror.sign;

import java.util.Deque;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.server.level.ServerPlayer;

/** Keeps each player's recent sign texts and keeps new signs from repeating them. */
final class SignTextDiversity {

    private static final Map<UUID, Deque<String>> RECENT_SIGN_TEXTS = new ConcurrentHashMap<>();
    /** Word overlap above which two lines count as the same line. */
    private static final double TOO_CLOSE_OVERLAP = 0.7D;

    private SignTextDiversity() {
    }

    static Map<UUID, Deque<String>> getRecentSignTexts() {
        return RECENT_SIGN_TEXTS;
    }

    static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
        // A null player, or one with no window yet, never counts as too close.
        return player != null && isTooClose(RECENT_SIGN_TEXTS.get(player.m_20148_()), response);
    }

    static boolean isTooClose(Iterable<String> recent, String response) {
        String probe = SignTextQuality.normalizeForQuality(response);
        if (recent == null || probe.isEmpty()) {
            return false;
        }
        // Sets drop repeated words, so overlap counts distinct words only.
        Set<String> probeWords = Set.copyOf(java.util.List.of(probe.split(" ")));
        for (String prior : recent) {
            String normalized = SignTextQuality.normalizeForQuality(prior);
            if (normalized.isEmpty()) {
                continue;
            }
            if (normalized.equals(probe)) {
                return true;
            }
            Set<String> priorWords = Set.copyOf(java.util.List.of(normalized.split(" ")));
            long shared = probeWords.stream().filter(priorWords::contains).count();
            // Both conditions must hold. "the creeper took my house" against "a creeper took my
            // house" shares 4 words, and 4 >= 0.7 * 5 = 3.5, so it is too close. Because at least
            // 2 shared words are required, one-word lines match only when they are exactly equal.
            if (shared >= 2 && shared >= TOO_CLOSE_OVERLAP * Math.max(probeWords.size(), priorWords.size())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sign as it will be placed: an ambient authored line that repeats a recent sign is swapped
     * for another line of its type. The final text joins the player's recent window.
     */
    static SignController.SignEvent diversifySignText(ServerPlayer player, SignController.SignEvent signEvent, Random random) {
        if (player == null || signEvent == null) {
            return signEvent;
        }
        SignController.SignEvent result = signEvent;
        Deque<String> recent = RECENT_SIGN_TEXTS.computeIfAbsent(player.m_20148_(), id -> new ConcurrentLinkedDeque<>());
        // Only a single-line, repeatable sign whose type is neither FIXED_MESSAGE nor
        // CHAT_RESPONSE can be swapped.
        if (signEvent.repeatable && signEvent.text2 == null && isTooClose(recent, signEvent.text1)
                && signEvent.type != SignController.SignType.FIXED_MESSAGE
                && signEvent.type != SignController.SignType.CHAT_RESPONSE) {
            String other = SignResponsePolicy.eventFallback(signEvent.type, java.util.List.of(), signEvent.text1, random);
            // If the replacement is blank or also too close, the original event stays as it was.
            if (other != null && !other.isBlank() && !isTooClose(recent, other)) {
                result = new SignController.SignEvent(signEvent.id, signEvent.triggerDay, signEvent.timeOfDay, true,
                        signEvent.type, other, signEvent.color1, null, signEvent.color2);
            }
        }
        // The text recorded is whatever ends up placed, swapped or not; a blank first line is not
        // recorded.
        if (result.text1 != null && !result.text1.isBlank()) {
            recent.addLast(result.text1);
            while (recent.size() > SignController.RECENT_SIGN_TEXT_WINDOW) {
                recent.pollFirst();
            }
        }
        return result;
    }
}
