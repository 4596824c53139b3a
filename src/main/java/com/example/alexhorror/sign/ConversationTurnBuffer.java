/*
 * Buffers each speaker's cleaned speech fragments into a pending turn and hands out finished turns
 * on demand. addFragment cleans text with sanitizeFragmentForTurn and appends it to the speaker's
 * Pending entry. The caller polls drainReady with its clock, which removes and finishes entries
 * past the quiet or maximum time. Both methods are synchronized on the buffer, so adding and
 * draining from different threads work on one consistent map.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Collects what each player says into one turn: fragments are joined until the speaker has been
 * quiet for the quiet time, or the turn has grown to its maximum length.
 */
final class ConversationTurnBuffer {

    /** Markers that speech-to-text puts in place of words it could not make out. */
    private static final Pattern MALFORMED_MARKER = Pattern.compile(
            "\\[[^\\]]*\\]|\\([^)]*(inaudible|music|noise|silence|blank)[^)]*\\)|<\\|[^>]*\\|>|\\uFFFD",
            Pattern.CASE_INSENSITIVE);

    private final FinalizedConversationTurn.Source source;
    /**
     * Both times are in milliseconds against the clock the caller passes in.
     */
    private final long quietMs;
    private final long maxMs;
    /**
     * Insertion order keeps drained turns in the order their speakers began.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();

    private static final class Pending {
        final List<String> fragments = new ArrayList<>();
        final List<UUID> fragmentIds = new ArrayList<>();
        double confidenceSum;
        long startedAtMs;
        long lastAtMs;
    }

    ConversationTurnBuffer(FinalizedConversationTurn.Source source, long quietMs, long maxMs) {
        this.source = source;
        this.quietMs = quietMs;
        this.maxMs = maxMs;
    }

    synchronized void addFragment(UUID speakerId, String text, UUID fragmentId, double confidence, long nowMs) {
        if (speakerId == null || text == null) {
            return;
        }
        String clean = sanitizeFragmentForTurn(text);
        // A blank fragment that has an id is still kept: it opens or extends the turn without
        // adding text.
        if (clean.isBlank() && fragmentId == null) {
            return;
        }
        Pending turn = pending.computeIfAbsent(speakerId, id -> {
            Pending created = new Pending();
            created.startedAtMs = nowMs;
            return created;
        });
        if (!clean.isBlank()) {
            turn.fragments.add(clean);
            // Confidence is clamped to 0..1 and summed only for text fragments; 1.4 and 0.6
            // average to 0.8.
            turn.confidenceSum += Math.max(0.0D, Math.min(1.0D, confidence));
        }
        if (fragmentId != null) {
            turn.fragmentIds.add(fragmentId);
        }
        // Each fragment restarts the quiet window, but startedAtMs stays fixed from when the turn
        // opened.
        turn.lastAtMs = nowMs;
    }

    /** Removes and returns every turn whose speaker went quiet or that reached its maximum length. */
    synchronized List<FinalizedConversationTurn> drainReady(long nowMs) {
        List<FinalizedConversationTurn> ready = new ArrayList<>();
        for (Iterator<Map.Entry<UUID, Pending>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Pending> entry = it.next();
            Pending turn = entry.getValue();
            // With quiet 1500 and max 10000, a turn opened at 0 and last fed at 9000 is finished
            // at 10000 by length, even though its speaker has not gone quiet.
            if (nowMs - turn.lastAtMs < quietMs && nowMs - turn.startedAtMs < maxMs) {
                continue;
            }
            it.remove();
            // Removed first, so later speech starts a new turn; a turn made only of ids has
            // confidence 0 and empty text.
            ready.add(finish(entry.getKey(), source, turn.fragments, turn.fragmentIds,
                    turn.fragments.isEmpty() ? 0.0D : turn.confidenceSum / turn.fragments.size(),
                    turn.startedAtMs, turn.lastAtMs));
        }
        return ready;
    }

    static FinalizedConversationTurn finish(UUID speakerId, FinalizedConversationTurn.Source source,
                                            List<String> fragments, List<UUID> fragmentIds, double confidence,
                                            long startedAtMs, long endedAtMs) {
        return new FinalizedConversationTurn(FinalizedConversationTurn.nextTurnId(), speakerId, source,
                List.copyOf(fragments), List.copyOf(fragmentIds), String.join(" ", fragments).trim(),
                confidence, startedAtMs, endedAtMs);
    }

    synchronized String debugSummary(long nowMs) {
        long oldest = pending.values().stream().mapToLong(turn -> nowMs - turn.startedAtMs).max().orElse(0L);
        return source.name().toLowerCase(java.util.Locale.ROOT) + "Turns=" + pending.size() + " oldestMs=" + oldest;
    }

    /** The fragment without transcription markers and extra whitespace. */
    static String sanitizeFragmentForTurn(String text) {
        if (text == null) {
            return "";
        }
        // Markers become spaces before whitespace collapses, so "hello [music] there" gives "hello
        // there".
        return MALFORMED_MARKER.matcher(text).replaceAll(" ").replaceAll("\\s+", " ").trim();
    }

    static boolean containsMalformedTranscriptMarker(String text) {
        return text != null && MALFORMED_MARKER.matcher(text).find();
    }
}
