/*
 * Keeps, for each speaker UUID, a bounded queue of the newest approved transcripts, with their
 * confidence and the time each was stored; everything is cleared when the server stops.
 */
package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player list of the voice transcripts that passed approval, with their confidence. */
public final class VoiceTranscriptMemoryStore {
    /**
     * Once a speaker has 32 entries, each new one pushes out the oldest.
     */
    private static final int MAX_TRANSCRIPTS = 32;

    private record Transcript(String text, double confidence, long timeMs) {
    }

    private static final Map<UUID, Deque<Transcript>> TRANSCRIPTS = ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());

    private VoiceTranscriptMemoryStore() {
    }

    public static void appendApprovedTranscript(UUID speakerId, String text, double confidence) {
        // A null speaker, null text or blank text is ignored; text that is kept is stored trimmed.
        if (speakerId == null || text == null || text.isBlank()) {
            return;
        }
        // computeIfAbsent creates each queue only once. ArrayDeque itself is not thread-safe, so
        // every change to it is made while holding its own lock.
        Deque<Transcript> transcripts = TRANSCRIPTS.computeIfAbsent(speakerId, id -> new ArrayDeque<>());
        synchronized (transcripts) {
            transcripts.addLast(new Transcript(text.trim(), confidence, System.currentTimeMillis()));
            while (transcripts.size() > MAX_TRANSCRIPTS) {
                transcripts.removeFirst();
            }
        }
    }
}
