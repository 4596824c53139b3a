/*
 * Builds one pending utterance per speaker from voice-clip events and turns it into a finished
 * conversation turn. Capture and transcript events may arrive in any order. clipOf creates the
 * speaker's utterance and clip on first sight and refreshes its activity time. drainReady closes
 * utterances by duration, deadline or quiet, and enqueueCaptureEnded may close one on a long gap.
 * Closed utterances wait in finished until drainReady returns them. Every public method is
 * synchronized on the instance.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Joins a speaker's voice clips into one utterance. A clip is known when its capture ends and
 * resolved when its transcript is accepted or rejected. The utterance is final when every clip is
 * resolved and the speaker has been quiet, when a clip waits past the transcription deadline, when
 * a new capture starts too long after the last one, or when the utterance reaches its maximum length.
 */
final class VoiceUtteranceCoordinator {

    record ReadyTurn(
            FinalizedConversationTurn turn,
            String finalizationReason,
            List<UUID> clipIds,
            List<UUID> unresolvedClipIds,
            long maxCaptureGapMs,
            long utteranceMergeGapMs) {
    }

    private final long utteranceMergeGapMs;
    private final long quietMs;
    private final long transcriptionDeadlineMs;
    private final long maxMs;
    /**
     * Insertion order means drainReady checks speakers in the order their utterances opened.
     */
    private final Map<UUID, Utterance> utterances = new LinkedHashMap<>();
    private final List<ReadyTurn> finished = new ArrayList<>();

    private static final class Clip {
        final UUID id;
        String text;
        double confidence;
        boolean resolved;

        Clip(UUID id) {
            this.id = id;
        }
    }

    private static final class Utterance {
        final List<Clip> clips = new ArrayList<>();
        long startedAtMs;
        long lastActivityMs;
        long lastCaptureEndedAtMs = -1L;
        long maxCaptureGapMs;
    }

    VoiceUtteranceCoordinator(long utteranceMergeGapMs, long quietMs, long transcriptionDeadlineMs, long maxMs) {
        this.utteranceMergeGapMs = utteranceMergeGapMs;
        this.quietMs = quietMs;
        this.transcriptionDeadlineMs = transcriptionDeadlineMs;
        this.maxMs = maxMs;
    }

    synchronized void enqueueCaptureEnded(UUID speakerId, UUID clipId, long captureStartedAtMs, long captureEndedAtMs) {
        if (speakerId == null || clipId == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        Utterance utterance = utterances.get(speakerId);
        // The gap check runs only for a new clip of an utterance that already has a recorded
        // capture end. A clip first seen through its transcript leaves that end at -1.
        if (utterance != null && utterance.lastCaptureEndedAtMs >= 0L && find(utterance, clipId) == null) {
            long gap = captureStartedAtMs - utterance.lastCaptureEndedAtMs;
            // With a merge gap of 1500, a last end of 10000 and a new start of 12000 give a gap of
            // 2000. If every earlier clip is resolved, the old utterance closes as "capture_gap"
            // and a new one begins. Otherwise the clip is merged in and the gap is recorded.
            if (gap > utteranceMergeGapMs && utterance.clips.stream().allMatch(clip -> clip.resolved)) {
                utterances.remove(speakerId);
                addFinished(speakerId, utterance, "capture_gap");
                utterance = null;
            } else {
                // Overlapping captures give a negative gap, which is counted as 0.
                utterance.maxCaptureGapMs = Math.max(utterance.maxCaptureGapMs, Math.max(0L, gap));
            }
        }
        utterance = clipOf(speakerId, utterance, clipId, nowMs).utterance;
        // Max keeps the end time from moving backwards when capture events arrive out of order.
        utterance.lastCaptureEndedAtMs = Math.max(utterance.lastCaptureEndedAtMs, captureEndedAtMs);
    }

    synchronized void enqueueTranscriptAccepted(UUID speakerId, UUID clipId, String text, double confidence) {
        if (speakerId == null || clipId == null) {
            return;
        }
        Clip clip = clipOf(speakerId, utterances.get(speakerId), clipId, System.currentTimeMillis()).clip;
        // If the sanitized fragment is blank, the clip contributes nothing to the turn.
        clip.text = ConversationTurnBuffer.sanitizeFragmentForTurn(text);
        clip.confidence = confidence;
        clip.resolved = true;
    }

    synchronized void enqueueTranscriptRejected(UUID speakerId, UUID clipId, String reason) {
        if (speakerId == null || clipId == null) {
            return;
        }
        // A rejected clip is resolved with no text, so it no longer holds the utterance open but
        // adds nothing to it.
        clipOf(speakerId, utterances.get(speakerId), clipId, System.currentTimeMillis()).clip.resolved = true;
    }

    synchronized List<ReadyTurn> drainReady(long nowMs) {
        for (Iterator<Map.Entry<UUID, Utterance>> it = utterances.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Utterance> entry = it.next();
            Utterance utterance = entry.getValue();
            boolean unresolved = utterance.clips.stream().anyMatch(clip -> !clip.resolved);
            long idle = nowMs - utterance.lastActivityMs;
            // Maximum duration, counted from startedAtMs, overrides everything else. Otherwise an
            // unresolved clip waits for the transcription deadline, and a fully resolved utterance
            // waits for quiet, both measured from the last event. nowMs must use
            // System.currentTimeMillis, as the enqueue methods do.
            String reason = nowMs - utterance.startedAtMs >= maxMs ? "max_duration"
                    : unresolved ? (idle >= transcriptionDeadlineMs ? "transcription_deadline" : null)
                    : (idle >= quietMs ? "quiet" : null);
            if (reason != null) {
                it.remove();
                addFinished(entry.getKey(), utterance, reason);
            }
        }
        // Also returns turns closed earlier by enqueueCaptureEnded. Clearing the queue means each
        // turn is returned once.
        List<ReadyTurn> ready = new ArrayList<>(finished);
        finished.clear();
        return ready;
    }

    synchronized int pendingSpeakerCount() {
        return utterances.size();
    }

    synchronized String debugSummary(long nowMs) {
        long unresolved = utterances.values().stream()
                .flatMap(utterance -> utterance.clips.stream()).filter(clip -> !clip.resolved).count();
        return "voiceUtterances=" + utterances.size() + " unresolvedClips=" + unresolved;
    }

    private record Located(Utterance utterance, Clip clip) {
    }

    private Located clipOf(UUID speakerId, Utterance utterance, UUID clipId, long nowMs) {
        if (utterance == null) {
            utterance = new Utterance();
            utterance.startedAtMs = nowMs;
            utterances.put(speakerId, utterance);
        }
        Clip clip = find(utterance, clipId);
        if (clip == null) {
            clip = new Clip(clipId);
            utterance.clips.add(clip);
        }
        // Any event refreshes this time, which restarts the quiet and deadline timers in
        // drainReady.
        utterance.lastActivityMs = nowMs;
        return new Located(utterance, clip);
    }

    private static Clip find(Utterance utterance, UUID clipId) {
        for (Clip clip : utterance.clips) {
            if (clip.id.equals(clipId)) {
                return clip;
            }
        }
        return null;
    }

    private void addFinished(UUID speakerId, Utterance utterance, String reason) {
        List<String> fragments = new ArrayList<>();
        List<UUID> fragmentIds = new ArrayList<>();
        List<UUID> clipIds = new ArrayList<>();
        List<UUID> unresolvedIds = new ArrayList<>();
        double confidenceSum = 0.0D;
        for (Clip clip : utterance.clips) {
            clipIds.add(clip.id);
            if (!clip.resolved) {
                unresolvedIds.add(clip.id);
            } else if (clip.text != null && !clip.text.isBlank()) {
                fragments.add(clip.text);
                fragmentIds.add(clip.id);
                confidenceSum += clip.confidence;
            }
        }
        // An utterance with no resolved text yields no turn; the caller has already removed it, so
        // it is simply dropped.
        if (fragments.isEmpty()) {
            return;
        }
        // Confidence is the mean over clips that gave text only: 0.9 and 0.6 give 0.75.
        FinalizedConversationTurn turn = ConversationTurnBuffer.finish(speakerId, FinalizedConversationTurn.Source.VOICE,
                fragments, fragmentIds, confidenceSum / fragments.size(), utterance.startedAtMs, utterance.lastActivityMs);
        finished.add(new ReadyTurn(turn, reason, List.copyOf(clipIds), List.copyOf(unresolvedIds),
                utterance.maxCaptureGapMs, utteranceMergeGapMs));
    }
}
