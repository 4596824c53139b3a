package com.example.alexhorror.voice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Microphone frames of each speaker, assembled into utterances. An utterance ends after a short
 * silence (or at its length limit) and waits as a transcription candidate; approved transcripts
 * wait per speaker until the sign code consumes them.
 */
public final class VoiceClipStore {
    /** Silence that ends an utterance. */
    private static final long UTTERANCE_GAP_MS = 600L;
    /** Voice chat frames are 20 ms: 750 frames make 15 seconds. */
    private static final int MAX_UTTERANCE_FRAMES = 750;
    /** A candidate that waited this long after its capture ended is dropped as stale. */
    private static final long MAX_CANDIDATE_AGE_MS = 20_000L;
    /**
     * At most this many finished clips wait. When the queue is full, finish drops the oldest and
     * counts it as stale.
     */
    private static final int MAX_QUEUED_CANDIDATES = 16;
    /**
     * Per speaker, at most this many approved transcripts wait unconsumed. The oldest goes first.
     */
    private static final int MAX_APPROVED_BACKLOG = 8;

    public record VoiceFrame(byte[] opusData, long receivedAtMs) {
    }

    public record VoiceClip(UUID clipId, UUID speakerId, List<VoiceFrame> frames, long captureStartedAtMs, long captureEndedAtMs) {
    }

    /**
     * An open utterance per speaker. A list in here is never empty: addFrame adds a frame right
     * after creating one, and finish removes the entry, so reading the last frame is always valid.
     */
    private static final Map<UUID, List<VoiceFrame>> UTTERANCES = new HashMap<>();
    private static final Deque<VoiceClip> CANDIDATES = new ArrayDeque<>();
    /**
     * Insertion order lets the trimming loop remove the oldest approval first.
     */
    private static final Map<UUID, LinkedHashMap<UUID, String>> APPROVED = new HashMap<>();
    /**
     * Counts clips dropped for age and clips evicted by the queue limit alike.
     */
    private static long discardedStaleCandidates;
    private static final Map<UUID, VoiceClip> LATEST = new HashMap<>();

    private VoiceClipStore() {
    }

    /** One microphone frame of the speaker; a frame after a silence starts a new utterance. */
    public static synchronized void addFrame(UUID speakerId, byte[] opusData, long nowMs) {
        List<VoiceFrame> frames = UTTERANCES.get(speakerId);
        // Example: with the last frame at 1000 and this one at 1700, the gap is 700 > 600. The old
        // utterance is finished and this frame starts a new one.
        if (frames != null && nowMs - frames.get(frames.size() - 1).receivedAtMs() > UTTERANCE_GAP_MS) {
            finish(speakerId);
            frames = null;
        }
        if (frames == null) {
            frames = new ArrayList<>();
            UTTERANCES.put(speakerId, frames);
        }
        frames.add(new VoiceFrame(opusData, nowMs));
        // At 750 frames the utterance is finished at once, so the next frame starts a new one even
        // without a pause.
        if (frames.size() >= MAX_UTTERANCE_FRAMES) {
            finish(speakerId);
        }
    }

    /** The next fresh transcription candidate, or null; ends utterances that have gone silent first. */
    public static synchronized VoiceClip pollTranscriptionCandidate() {
        long now = System.currentTimeMillis();
        // Iterates a copy of the keys because finish removes entries from UTTERANCES, which would
        // break iteration over the live key set.
        new ArrayList<>(UTTERANCES.keySet()).forEach(speakerId -> {
            List<VoiceFrame> frames = UTTERANCES.get(speakerId);
            if (now - frames.get(frames.size() - 1).receivedAtMs() > UTTERANCE_GAP_MS) {
                finish(speakerId);
            }
        });
        VoiceClip clip;
        while ((clip = CANDIDATES.pollFirst()) != null) {
            // Age counts from the last frame. A clip that ended at 10_000 is returned up to now =
            // 30_000 and dropped after that.
            if (now - clip.captureEndedAtMs() <= MAX_CANDIDATE_AGE_MS) {
                return clip;
            }
            discardedStaleCandidates++;
            VoiceDebug.log("stale candidate dropped clip={} speaker={}", clip.clipId(), clip.speakerId());
        }
        return null;
    }

    /** Puts a clip back at the head of the queue for another try. */
    public static synchronized void requeueTranscriptionCandidate(VoiceClip clip) {
        // It goes ahead of newer clips, but its age still counts from its capture end, so a long
        // retry can still see it dropped as stale.
        CANDIDATES.addFirst(clip);
    }

    public static synchronized void markTranscriptionApproved(UUID clipId, UUID speakerId, String text, double confidence) {
        LinkedHashMap<UUID, String> backlog = APPROVED.computeIfAbsent(speakerId, id -> new LinkedHashMap<>());
        // Approving a clip already in the backlog replaces its text without moving its place in
        // the order.
        backlog.put(clipId, text);
        while (backlog.size() > MAX_APPROVED_BACKLOG) {
            backlog.remove(backlog.keySet().iterator().next());
        }
    }

    public static synchronized void markTranscriptionRejected(UUID clipId) {
        // This only affects a clip that is still queued, for example after a requeue. A polled
        // clip is already out of the queue.
        CANDIDATES.removeIf(clip -> clip.clipId().equals(clipId));
    }

    /** Takes the approved transcript of this clip out of the speaker's backlog. */
    public static synchronized String consumeApprovedTranscript(UUID speakerId, UUID clipId) {
        Map<UUID, String> backlog = APPROVED.get(speakerId);
        // Removing the entry means each transcript is consumed at most once. A null clipId gives
        // null.
        return backlog == null || clipId == null ? null : backlog.remove(clipId);
    }

    public static synchronized int getApprovedTranscriptBacklogCount(UUID speakerId) {
        Map<UUID, String> backlog = APPROVED.get(speakerId);
        return backlog == null ? 0 : backlog.size();
    }

    public static synchronized int getPendingTranscriptionCandidateCount() {
        return CANDIDATES.size();
    }

    public static synchronized int getPendingUtteranceCount() {
        return UTTERANCES.size();
    }

    public static synchronized long getDiscardedStaleTranscriptionCandidateCount() {
        return discardedStaleCandidates;
    }

    /** The speaker's most recent finished utterance, or null. */
    public static synchronized VoiceClip latestClip(UUID speakerId) {
        return LATEST.get(speakerId);
    }

    private static void finish(UUID speakerId) {
        List<VoiceFrame> frames = UTTERANCES.remove(speakerId);
        if (frames == null || frames.isEmpty()) {
            return;
        }
        // The frames are copied into an unmodifiable list. Start and end are the times of the
        // first and last frames.
        VoiceClip clip = new VoiceClip(UUID.randomUUID(), speakerId, List.copyOf(frames),
                frames.get(0).receivedAtMs(), frames.get(frames.size() - 1).receivedAtMs());
        // When the queue is full, the oldest waiting clip makes room for the newest.
        if (CANDIDATES.size() >= MAX_QUEUED_CANDIDATES) {
            CANDIDATES.pollFirst();
            discardedStaleCandidates++;
        }
        CANDIDATES.addLast(clip);
        // Kept even if the candidate is later dropped or rejected.
        LATEST.put(speakerId, clip);
        VoiceDebug.log("utterance captured clip={} speaker={} frames={}", clip.clipId(), speakerId, frames.size());
    }
}
