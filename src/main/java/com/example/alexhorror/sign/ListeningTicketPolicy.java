/*
 * Keeps per-player listening state in maps owned by the caller: a ticket with an expiry and
 * relevance score, an optional intent window that sets how soon a reply may come, a pending voice
 * clip id and the time of the last callback. Opening a ticket may replace the old one and build a
 * window; reading or pruning drops an expired ticket together with its window and clip; a
 * successful use clears ticket and window and stamps the callback time that the cooldown check
 * takes.
 */
package com.example.alexhorror.sign;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The rules of listening tickets: how long one lives, when a new one replaces the old, the intent
 * window that delays the reply, the relevance threshold and the cooldown between callbacks.
 */
final class ListeningTicketPolicy {

    static final class OpenResult {
        final boolean replaced;
        final SignController.ListeningIntentWindow window;

        OpenResult(boolean replaced, SignController.ListeningIntentWindow window) {
            this.replaced = replaced;
            this.window = window;
        }
    }

    /** After a callback, listening is pickier for this long. */
    private static final long RECENT_CALLBACK_MS = 120_000L;

    private ListeningTicketPolicy() {
    }

    /**
     * Picks a lifetime uniformly from [minMs, maxMs); an empty or inverted range returns minMs.
     * E.g. 30000..60000 with a draw of 0.5 gives 45000.
     */
    static long computeTicketTtlMs(long minMs, long maxMs, Random random) {
        return maxMs <= minMs ? minMs : minMs + (long) (random.nextDouble() * (maxMs - minMs));
    }

    static OpenResult applyOpenTicket(Map<UUID, SignController.ListeningTicket> tickets,
                                      Map<UUID, SignController.ListeningIntentWindow> windows,
                                      UUID playerId,
                                      SignController.ListeningTicket candidate,
                                      long nowMs,
                                      boolean intentDirectorEnabled,
                                      boolean voiceSource,
                                      boolean inCaveOrNight,
                                      boolean novelRelativeToRecentSigns,
                                      double thresholdUsed,
                                      Random random) {
        SignController.ListeningTicket existing = tickets.get(playerId);
        // A live ticket survives only when strictly more relevant than the candidate; an equal
        // score, or an expired ticket, is replaced.
        if (existing != null && existing.expiresAtMs > nowMs && existing.relevanceScore > candidate.relevanceScore) {
            return new OpenResult(false, null);
        }
        tickets.put(playerId, candidate);
        // With the intent director off the ticket is stored without a window, and any old window
        // is removed so none stays paired with the new ticket.
        if (!intentDirectorEnabled) {
            windows.remove(playerId);
            return new OpenResult(true, null);
        }
        // Example: relevance 0.7, novel, chat, not in a cave, threshold 0.6 gives intent 0.75;
        // that is below 0.8, so the band is medium and the delay falls in 2000..5000 ms.
        double intent = candidate.relevanceScore + (novelRelativeToRecentSigns ? 0.05D : -0.1D)
                + (inCaveOrNight ? 0.05D : 0.0D) + (voiceSource ? 0.02D : 0.0D);
        String band = intent >= thresholdUsed + 0.2D ? "high" : intent >= thresholdUsed ? "medium" : "low";
        long delayMs = switch (band) {
            // High waits under 1 s, medium 2 to 5 s, low 6 to 12 s.
            case "high" -> (long) (random.nextDouble() * 1_000L);
            case "medium" -> 2_000L + (long) (random.nextDouble() * 3_000L);
            default -> 6_000L + (long) (random.nextDouble() * 6_000L);
        };
        String reason = band + (novelRelativeToRecentSigns ? "" : ",repeats_recent_sign") + (inCaveOrNight ? ",cave_or_night" : "");
        SignController.ListeningIntentWindow window = new SignController.ListeningIntentWindow(
                nowMs, nowMs + delayMs, band, reason, intent, thresholdUsed);
        windows.put(playerId, window);
        return new OpenResult(true, window);
    }

    /** The player's ticket while it lives; an expired one is dropped with its window and pending clip. */
    static SignController.ListeningTicket getActiveTicket(Map<UUID, SignController.ListeningTicket> tickets,
                                                          Map<UUID, SignController.ListeningIntentWindow> windows,
                                                          Map<UUID, UUID> pendingVoiceClips,
                                                          UUID playerId,
                                                          long nowMs) {
        SignController.ListeningTicket ticket = tickets.get(playerId);
        // A ticket counts as expired at exactly expiresAtMs, matching the strict check in
        // applyOpenTicket.
        if (ticket != null && ticket.expiresAtMs <= nowMs) {
            tickets.remove(playerId);
            windows.remove(playerId);
            pendingVoiceClips.remove(playerId);
            return null;
        }
        return ticket;
    }

    static void pruneExpiredTickets(Map<UUID, SignController.ListeningTicket> tickets,
                                    Map<UUID, SignController.ListeningIntentWindow> windows,
                                    Map<UUID, UUID> pendingVoiceClips,
                                    long nowMs) {
        // Iterates over a copy of the keys because getActiveTicket removes from the same map,
        // which would break a live key-set iteration.
        for (UUID playerId : java.util.List.copyOf(tickets.keySet())) {
            getActiveTicket(tickets, windows, pendingVoiceClips, playerId, nowMs);
        }
    }

    static void clearAfterSuccessfulUse(Map<UUID, SignController.ListeningTicket> tickets,
                                        Map<UUID, SignController.ListeningIntentWindow> windows,
                                        Map<UUID, UUID> pendingVoiceClips,
                                        Map<UUID, Long> lastCallbackAtMs,
                                        UUID playerId,
                                        long nowMs,
                                        boolean clearPendingVoiceClip) {
        tickets.remove(playerId);
        windows.remove(playerId);
        // Records the callback time; isCooldownReady takes such a value to space out callbacks.
        lastCallbackAtMs.put(playerId, nowMs);
        if (clearPendingVoiceClip) {
            pendingVoiceClips.remove(playerId);
        }
    }

    static void clearPendingVoiceClip(Map<UUID, UUID> pendingVoiceClips, UUID speakerId, UUID clipId) {
        if (speakerId != null && clipId != null) {
            // The two-argument remove drops the entry only while it still maps to this clip, so a
            // newer clip queued for the same speaker is kept.
            pendingVoiceClips.remove(speakerId, clipId);
        }
    }

    static boolean isCooldownReady(Long lastCallbackAtMs, long nowMs, long cooldownMs) {
        // No recorded callback means ready at once; otherwise ready once cooldownMs or more has
        // passed.
        return lastCallbackAtMs == null || nowMs - lastCallbackAtMs >= cooldownMs;
    }

    /** The relevance a line needs: lower in caves, at night and in forests, higher right after a callback or under a voice backlog. */
    static double computeDynamicThreshold(double baseThreshold, boolean inCaveOrNight, boolean inForest, long nowMs,
                                          long lastCallbackAtMs, boolean voiceSource, int voiceBacklog, long chatAgeMs) {
        double threshold = baseThreshold;
        if (inCaveOrNight) {
            threshold -= 0.04D;
        }
        if (inForest) {
            threshold -= 0.02D;
        }
        // A value of zero or less means no callback and adds nothing.
        if (lastCallbackAtMs > 0L && nowMs - lastCallbackAtMs < RECENT_CALLBACK_MS) {
            threshold += 0.08D;
        }
        if (voiceSource && voiceBacklog > 3) {
            threshold += 0.03D;
        }
        // Long.MAX_VALUE is treated as no chat age and adds nothing.
        if (!voiceSource && chatAgeMs != Long.MAX_VALUE && chatAgeMs > 60_000L) {
            threshold += 0.02D;
        }
        // Clamped to 0.45..0.9: base 0.6 in a cave with a callback 30 s ago gives 0.6 - 0.04 +
        // 0.08 = 0.64, while base 0.45 in a cave and forest gives 0.39 and is raised to 0.45.
        return Math.max(0.45D, Math.min(0.9D, threshold));
    }
}
