/*
 * Turns queued voice clips into accepted or rejected transcripts by decoding their Opus frames to
 * 16-bit mono WAV and sending them to AssemblyAI. A single scheduled thread moves VoiceClipStore
 * candidates into a two-thread worker pool, with at most two jobs in flight. Each worker first
 * tries the synchronous transcribe endpoint. It falls back to upload, job creation and status
 * polling only when that endpoint returns a non-2xx status. Results are classed as accepted,
 * rejected or transient; transient ones are requeued at most twice while the clip is no older than
 * 30 seconds, then rejected. Accepted text passes length, token, confidence, vowel and gibberish
 * screens before going to the clip store, memory stores, controllers and, on the server thread,
 * the speaker's sign conversation.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexMind;
import com.example.alexhorror.ApiServiceHealth;
import com.example.alexhorror.CaseOh;
import com.example.alexhorror.TheOneWhoStayedController;
import com.example.alexhorror.VoiceTranscriptMemoryStore;
import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.sign.AlexMemory;
import com.example.alexhorror.sign.SignController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * AssemblyAI-backed transcription pipeline for captured voice clips.
 *
 * Strict mode model:
 * - poll queued candidates
 * - accept only completed + non-low-confidence speech
 * - reject noise/error/stale results
 * - emit trace logs with explicit reject reason codes
 * - apply bounded transient retry, then hard drop
 */
public final class VoiceAssemblyAiTranscriptionService {
    /**
     * All three endpoints read the same system property, alexhorror.assemblyai.url, so setting it
     * replaces the base of each one. Without it, upload and transcript use the api host and sync
     * uses the sync host.
     */
    private static final String ASSEMBLY_UPLOAD_URL = System.getProperty("alexhorror.assemblyai.url", "https://api.assemblyai.com") + "/v2/upload";
    private static final String ASSEMBLY_TRANSCRIPT_URL = System.getProperty("alexhorror.assemblyai.url", "https://api.assemblyai.com") + "/v2/transcript";
    private static final String ASSEMBLY_SYNC_URL = System.getProperty("alexhorror.assemblyai.url", "https://sync.assemblyai.com") + "/v1/transcribe";
    /**
     * Sent as the speech_model header on sync requests only; the async job names its own model
     * list in createTranscriptJob.
     */
    private static final String SYNC_MODEL = "universal-3-5-pro";
    /**
     * Used as the WAV sample rate and, times two bytes per mono sample, as the byte rate. It has
     * to match what the Opus decoder emits, or the audio plays at the wrong speed.
     */
    private static final int SAMPLE_RATE = 48_000;

    private static final int WORKER_INTERVAL_SECONDS = 1;
    /**
     * Sets both the worker pool size and the ceiling on inFlight that runCycle checks, so queued
     * work never waits behind more than two running jobs.
     */
    private static final int MAX_CONCURRENT_TRANSCRIPTIONS = 2;

    /**
     * With the 1.2 s sleep between polls, an async job gets roughly 15 × 1.2 = 18 s of waiting
     * plus request time before it counts as poll_timeout.
     */
    private static final int MAX_POLL_ATTEMPTS = 15;

    /**
     * Counts requeues, not attempts: a clip can be tried once plus two retries, and the third
     * transient failure rejects it.
     */
    private static final int MAX_RETRIES_PER_CLIP = 2;
    /**
     * Measured from the clip's captureEndedAtMs. It turns a late accepted result into result_stale
     * and also stops further retries.
     */
    private static final long MAX_TRANSCRIPT_RESULT_AGE_MS = 30_000L;
    /**
     * Confidence floor for ordinary transcripts; VoiceShortIntentPolicy's high-signal path can
     * bypass it.
     */
    private static final double MIN_TRANSCRIPT_CONFIDENCE = 0.50;
    private static final int MIN_ALNUM_CHARS = 10;
    private static final int MIN_TOKEN_COUNT = 3;

    /**
     * Shared by every request. Only the 5 s connect timeout lives here; each request sets its own
     * overall timeout (30 s sync, 25 s upload and create, 15 s per poll).
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    /**
     * Daemon thread, so the scheduler never keeps the JVM alive on shutdown. Cycles run one at a
     * time on it.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "alexhorror-assemblyai-scheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Fixed pool of MAX_CONCURRENT_TRANSCRIPTIONS daemon threads that carry out the blocking HTTP
     * work, so the scheduler thread only hands clips off.
     */
    private static final ExecutorService TRANSCRIPTION_WORKERS = Executors.newFixedThreadPool(MAX_CONCURRENT_TRANSCRIPTIONS, r -> {
        Thread t = new Thread(r, "alexhorror-assemblyai-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Runtime gate checked on every loop of runCycle and before each retry. running says whether a
     * session was started, enabled says whether work may proceed, and both must be true.
     */
    private static volatile boolean enabled = true;
    private static volatile String runtimeApiKeyOverride;
    /**
     * Per-speaker AssemblyAI keys. Checked before the shared runtime override and the config key.
     */
    private static final Map<UUID, String> runtimeApiKeyByPlayer = new HashMap<>();
    /**
     * Set by startSession and cleared by stopSession; it also stops a second startSession from
     * scheduling again while a session is active.
     */
    private static volatile boolean running;
    private static volatile String lastStatus = "idle";
    private static volatile String lastError = "none";

    /**
     * Requeue count per clipId. Entries are removed when a clip is finally accepted or rejected,
     * and the whole map is cleared when a session stops.
     */
    private static final Map<UUID, Integer> retries = new ConcurrentHashMap<>();
    /**
     * Raised in runCycle before a job is handed to the pool and lowered in the worker's finally
     * block, so the capacity check counts queued as well as running jobs.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Counts clips that had a usable key and were dispatched. Clips rejected for lack of a key are
     * not counted here, only in rejectedTranscripts.
     */
    private static final AtomicLong polledCandidates = new AtomicLong();
    private static final AtomicLong submittedJobs = new AtomicLong();
    private static final AtomicLong approvedTranscripts = new AtomicLong();
    private static final AtomicLong rejectedTranscripts = new AtomicLong();
    private static final AtomicLong transientFailures = new AtomicLong();

    private VoiceAssemblyAiTranscriptionService() {
    }

    /**
     * First cycle after 2 s, then 1 s between the end of one cycle and the start of the next,
     * because the delay is fixed, not the rate.
     */
    public static synchronized void startSession() {
        if (running) {
            return;
        }
        running = true;
        enabled = true;
        SCHEDULER.scheduleWithFixedDelay(
            VoiceAssemblyAiTranscriptionService::runCycleSafely,
            2,
            WORKER_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    /**
     * Turns processing off and forgets retry counts. Jobs already in the worker pool still finish,
     * but a transient failure will not requeue because running and enabled are false.
     */
    public static synchronized void stopSession() {
        enabled = false;
        running = false;
        retries.clear();
        lastStatus = "stopped";
    }

    /**
     * Unlike stopSession, this leaves running and the retry counts as they are, so setting it back
     * to true resumes the same session.
     */
    public static synchronized void setEnabled(boolean value) {
        enabled = value;
        lastStatus = value ? "enabled" : "disabled";
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Stores the trimmed key. A blank key is stored too, but resolveApiKey skips blank overrides,
     * so the effect is the same as clearing it.
     */
    public static synchronized void setApiKey(String key) {
        runtimeApiKeyOverride = key == null ? null : key.trim();
    }

    public static synchronized void clearApiKey() {
        runtimeApiKeyOverride = null;
    }

    /**
     * A null player id is ignored. A null or blank key removes that player's entry instead of
     * storing it.
     */
    public static synchronized void setApiKey(UUID playerId, String key) {
        if (playerId == null) {
            return;
        }
        if (key == null || key.isBlank()) {
            runtimeApiKeyByPlayer.remove(playerId);
        } else {
            runtimeApiKeyByPlayer.put(playerId, key.trim());
        }
    }

    public static synchronized void clearApiKey(UUID playerId) {
        if (playerId != null) {
            runtimeApiKeyByPlayer.remove(playerId);
        }
    }

    /**
     * Checks only shared keys (runtime override or config), subject to the multiplayer block. It
     * does not consult any per-player key.
     */
    public static boolean hasApiKey() {
        String resolved = resolveApiKey();
        return resolved != null && !resolved.isBlank();
    }

    public static boolean hasApiKey(UUID playerId) {
        String resolved = resolveApiKey(playerId);
        return resolved != null && !resolved.isBlank();
    }

    /**
     * keyConfigured here reflects only shared keys, so it can read false while per-speaker keys
     * still let clips through.
     */
    public static synchronized String getStatusLine() {
        return "enabled=" + enabled
            + ", keyConfigured=" + hasApiKey()
            + ", running=" + running
            + ", inFlight=" + inFlight.get()
            + ", queued=" + VoiceClipStore.getPendingTranscriptionCandidateCount()
            + ", assembling=" + VoiceClipStore.getPendingUtteranceCount()
            + ", staleDropped=" + VoiceClipStore.getDiscardedStaleTranscriptionCandidateCount()
            + ", polled=" + polledCandidates.get()
            + ", submitted=" + submittedJobs.get()
            + ", approved=" + approvedTranscripts.get()
            + ", rejected=" + rejectedTranscripts.get()
            + ", transientFailures=" + transientFailures.get()
            + ", lastStatus=" + lastStatus
            + ", lastError=" + lastError;
    }

    /**
     * Lets a caller run a cycle at once, on its own thread, besides the scheduled one. Capacity is
     * still bounded by the inFlight check.
     */
    public static synchronized void runCycleNow() {
        runCycleSafely();
    }

    /**
     * Catches everything so that an exception never reaches the scheduler; scheduleWithFixedDelay
     * would stop all later runs if one did.
     */
    private static void runCycleSafely() {
        try {
            runCycle();
        } catch (Exception ex) {
            transientFailures.incrementAndGet();
            lastStatus = "worker_error";
            lastError = ex.toString();
            VoiceDebug.warn("assemblyai worker cycle error err={}", ex.toString());
        }
    }

    /**
     * Drains the queue until either capacity is full or no candidate is left. Anything not polled
     * waits for the next cycle.
     */
    private static void runCycle() {
        if (!running || !enabled) {
            return;
        }

        // running and enabled are checked again on each pass, so a stop or disable mid-cycle stops
        // further dispatch at once.
        while (running && enabled && inFlight.get() < MAX_CONCURRENT_TRANSCRIPTIONS) {
            VoiceClipStore.VoiceClip clip = VoiceClipStore.pollTranscriptionCandidate();
            if (clip == null) {
                return;
            }
            // The key is resolved per speaker at dispatch time and carried into the job, so later
            // key changes do not affect clips already in flight.
            String activeApiKey = resolveApiKey(clip.speakerId());
            if (activeApiKey == null || activeApiKey.isBlank()) {
                // A clip without a key is rejected right away, not requeued, since retrying would
                // find the same missing key.
                rejectClip(clip, "no_api_key");
                lastStatus = "rejected_no_api_key";
                lastError = "no AssemblyAI key available for speaker";
                continue;
            }
            polledCandidates.incrementAndGet();
            inFlight.incrementAndGet();
            // The finally block makes sure inFlight is lowered even if processCandidate throws, or
            // capacity would leak and dispatch would stall after two failures.
            TRANSCRIPTION_WORKERS.execute(() -> {
                try {
                    processCandidate(clip, activeApiKey);
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        }
    }

    /**
     * Maps an outcome to its final effect. Accepted goes to acceptClip, rejected goes to
     * rejectClip, and transient is requeued or, once retries or age run out, rejected.
     */
    private static void processCandidate(VoiceClipStore.VoiceClip clip, String apiKey) {
        Outcome outcome = transcribeCandidate(clip, apiKey);
        // Clamped at zero so a capture end time later than now cannot give a negative age.
        long ageMs = Math.max(0L, System.currentTimeMillis() - clip.captureEndedAtMs());
        // The age is checked after transcription, so a slow request can still turn a good
        // transcript stale. For example, a clip that ended 25 s ago and took 8 s to transcribe is
        // 33 s old and becomes result_stale.
        if (outcome.type == Outcome.Type.ACCEPTED && ageMs > MAX_TRANSCRIPT_RESULT_AGE_MS) {
            outcome = Outcome.rejected("result_stale");
        }

        if (outcome.type == Outcome.Type.ACCEPTED) {
            acceptClip(clip, outcome);
            return;
        }

        if (outcome.type == Outcome.Type.REJECTED) {
            rejectClip(clip, outcome.reason);
            lastStatus = "rejected";
            lastError = outcome.reason;
            return;
        }

        // Only transient outcomes reach here, and each of them counts as a transient failure even
        // if it is retried.
        transientFailures.incrementAndGet();
        int retryCount = retries.getOrDefault(clip.clipId(), 0);
        // Example: on the first failure the count is 0, so it becomes 1 and the clip is requeued.
        // On the next it becomes 2. On the third, 2 is not below 2, so the clip is rejected.
        if (retryCount < MAX_RETRIES_PER_CLIP && ageMs <= MAX_TRANSCRIPT_RESULT_AGE_MS && running && enabled) {
            retries.put(clip.clipId(), retryCount + 1);
            VoiceClipStore.requeueTranscriptionCandidate(clip);
            lastStatus = "retrying";
            lastError = outcome.reason;
            return;
        }

        // Keeps the last transient reason (for example poll_timeout) as the rejection reason, and
        // falls back to a generic one only when the reason is empty.
        rejectClip(clip, outcome.reason.isBlank() ? "rejected_after_retries" : outcome.reason);
        lastStatus = "rejected_after_retries";
        lastError = outcome.reason;
    }

    /**
     * The sanitized text is only passed to the trace. The stores and controllers below all receive
     * the unsanitized trimmed transcript.
     */
    private static void acceptClip(VoiceClipStore.VoiceClip clip, Outcome outcome) {
        String sanitized = SignController.sanitizeVoiceTranscriptForTurn(outcome.acceptedText);
        SignController.voiceTurnTrace(clip.speakerId(), clip.clipId(), "transcript_accepted", outcome.acceptedText,
            sanitized, "accepted", true, outcome.acceptedConfidence,
            SignController.containsMalformedVoiceTranscriptMarker(outcome.acceptedText));
        VoiceClipStore.markTranscriptionApproved(clip.clipId(), clip.speakerId(), outcome.acceptedText, outcome.acceptedConfidence);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(clip.speakerId(), outcome.acceptedText, outcome.acceptedConfidence);
        AlexMind.rememberApprovedVoice(clip.speakerId(), outcome.acceptedText, outcome.acceptedConfidence);
        AlexMemory.heardVoice(clip.speakerId(), outcome.acceptedText);
        TheOneWhoStayedController.onApprovedVoiceTranscript(clip.speakerId(), outcome.acceptedText);
        // Called last among the listeners; it hands off to the server thread, so it returns before
        // the fragment is applied.
        queueFinalizedConversationFragment(clip, outcome.acceptedText, outcome.acceptedConfidence);
        // Clears the retry entry so the map does not hold counts for clips that are finished.
        retries.remove(clip.clipId());
        approvedTranscripts.incrementAndGet();
        lastStatus = "approved";
        lastError = "none";
    }

    /**
     * Shared by the no-key path, outright rejections and retry exhaustion. Callers set lastStatus
     * and lastError themselves.
     */
    private static void rejectClip(VoiceClipStore.VoiceClip clip, String reason) {
        // Makes sure every trace and rejection callback gets a non-empty reason code.
        String safeReason = reason == null || reason.isBlank() ? "rejected" : reason;
        VoiceClipStore.markTranscriptionRejected(clip.clipId());
        SignController.voiceTurnTrace(clip.speakerId(), clip.clipId(), "transcript_rejected", "", "", safeReason, false, 0.0, false);
        SignController.onVoiceTranscriptRejected(clip.speakerId(), clip.clipId(), safeReason);
        retries.remove(clip.clipId());
        rejectedTranscripts.incrementAndGet();
    }

    /**
     * Does nothing for a null clip, a clip without a speaker, blank text, or when no server is
     * running.
     */
    private static void queueFinalizedConversationFragment(VoiceClipStore.VoiceClip clip, String text, double confidence) {
        if (clip == null || clip.speakerId() == null || text == null || text.isBlank()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Values are copied into final locals before the lambda so the queued task does not need
        // the clip object.
        final UUID speakerId = clip.speakerId();
        final UUID clipId = clip.clipId();
        final String finalizedText = text;
        final double finalizedConfidence = confidence;
        final long captureStartedAtMs = clip.captureStartedAtMs();
        final long captureEndedAtMs = clip.captureEndedAtMs();
        // Runs on the server thread, so the player lookup and the sign controller are reached from
        // there, not from the worker. If the speaker is no longer found, the fragment is silently
        // dropped.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(speakerId);
            if (player != null) {
                SignController.onApprovedVoiceTranscriptFragment(
                    player, clipId, finalizedText, finalizedConfidence, captureStartedAtMs, captureEndedAtMs);
            }
        });
    }

    /**
     * A sync response decides the outcome directly. The async path runs only when transcribeSync
     * returns null, which happens on a non-2xx status. An exception from either path becomes a
     * transient error named after its class.
     */
    private static Outcome transcribeCandidate(VoiceClipStore.VoiceClip clip, String apiKey) {
        byte[] wavBytes = toWav(clip);
        VoiceDebug.log("transcribeCandidate: clip={} frames={} encodedWavBytes={}", clip.clipId(), clip.frames().size(), wavBytes.length);
        // An empty WAV means decoding produced no samples, either from missing frames, an
        // unavailable API or a decode failure. It is treated as transient so the clip can be
        // retried.
        if (wavBytes.length == 0) {
            VoiceDebug.warn("transcribeCandidate: WAV encoding produced 0 bytes for clip {}", clip.clipId());
            return Outcome.transientError("decode_empty");
        }

        try {
            // A sync response with a 2xx status counts as a submitted job and is screened at once;
            // it never goes on to the async endpoints.
            TranscriptPollResult sync = transcribeSync(wavBytes, apiKey, AlexMemory.keyterms(clip.speakerId()));
            if (sync != null) {
                submittedJobs.incrementAndGet();
                return isUsableSpeechTranscript(sync.text(), sync.confidence())
                    ? Outcome.accepted(sync.text(), sync.confidence())
                    : Outcome.rejected("unusable_transcript");
            }

            String uploadUrl = uploadAudio(wavBytes, apiKey);
            if (uploadUrl == null || uploadUrl.isBlank()) {
                VoiceDebug.warn("transcribeCandidate: uploadAudio returned null/blank for clip {}", clip.clipId());
                return Outcome.transientError("upload_failed");
            }

            String transcriptId = createTranscriptJob(uploadUrl, apiKey);
            if (transcriptId == null || transcriptId.isBlank()) {
                VoiceDebug.warn("transcribeCandidate: createTranscriptJob returned null/blank for clip {}", clip.clipId());
                return Outcome.transientError("job_create_failed");
            }
            submittedJobs.incrementAndGet();

            // Null here covers both an HTTP failure on a poll and running out of attempts, and
            // both are reported as poll_timeout.
            TranscriptPollResult result = pollTranscriptResult(transcriptId, apiKey);
            if (result == null) {
                return Outcome.transientError("poll_timeout");
            }
            // A job the service reports as errored is rejected, not retried, using its error
            // message as the reason when it has one.
            if (result.errorStatus()) {
                return Outcome.rejected(result.errorMessage().isBlank() ? "transcript_error" : result.errorMessage());
            }
            if (!result.completed()) {
                return Outcome.transientError("transcript_incomplete");
            }
            if (!isUsableSpeechTranscript(result.text(), result.confidence())) {
                return Outcome.rejected("unusable_transcript");
            }
            return Outcome.accepted(result.text(), result.confidence());
        } catch (Exception ex) {
            // Timeouts, interrupts and JSON errors all end up here. The simple class name becomes
            // the reason code shown in lastError.
            String reason = ex.getClass().getSimpleName();
            VoiceDebug.warn("assemblyai transcribe failed clip={} err={}", clip.clipId(), ex.toString());
            return Outcome.transientError(reason.isBlank() ? "transcription_exception" : reason);
        }
    }

    /**
     * Builds a multipart/form-data body by hand: an audio part holding the WAV, an optional JSON
     * config part, then the closing boundary. The random UUID in the boundary keeps it from
     * occurring inside the audio bytes.
     */
    private static TranscriptPollResult transcribeSync(byte[] wavBytes, String apiKey, List<String> keyterms) throws Exception {
        String boundary = "alexhorror" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"clip.wav\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(wavBytes);
        // The config part is sent only when there are keyterms, so the keyterms_prompt array is
        // never sent empty.
        if (!keyterms.isEmpty()) {
            JsonObject config = new JsonObject();
            JsonArray terms = new JsonArray();
            keyterms.forEach(terms::add);
            config.add("keyterms_prompt", terms);
            body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"config\"\r\nContent-Type: application/json\r\n\r\n" + config).getBytes(StandardCharsets.UTF_8));
        }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ASSEMBLY_SYNC_URL))
            .timeout(Duration.ofSeconds(30))
            .header("authorization", apiKey)
            .header("speech_model", SYNC_MODEL)
            .header("content-type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Non-2xx returns null so the caller falls back to the async upload path. The failure is
        // also recorded against the sync_transcribe stage.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            VoiceDebug.warn("transcribeSync: status {} body: {}", response.statusCode(), response.body());
            ApiServiceHealth.recordAssemblyAiHttpFailure(response.statusCode(), response.body(), "sync_transcribe");
            return null;
        }
        ApiServiceHealth.recordAssemblyAiSuccess();
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String text = root.has("text") && !root.get("text").isJsonNull() ? root.get("text").getAsString() : "";
        double confidence = root.has("confidence") && !root.get("confidence").isJsonNull() ? root.get("confidence").getAsDouble() : 0.0;
        VoiceDebug.log("transcribeSync: text='{}' confidence={} requestMs={}", text, confidence, root.has("request_time_ms") ? root.get("request_time_ms").getAsString() : "?");
        // Always reported as completed with no error. Missing or null text and confidence become
        // "" and 0.0, which the usability check then rejects.
        return new TranscriptPollResult(true, false, text, confidence, "");
    }

    /**
     * Sends the raw WAV bytes and returns the service's upload_url. It returns null on a non-2xx
     * status or when the field is absent, and the caller treats either as upload_failed.
     */
    private static String uploadAudio(byte[] wavBytes, String apiKey) throws Exception {
        VoiceDebug.log("uploadAudio: sending {} bytes to {}", wavBytes.length, ASSEMBLY_UPLOAD_URL);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ASSEMBLY_UPLOAD_URL))
            .timeout(Duration.ofSeconds(25))
            .header("authorization", apiKey)
            .header("content-type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(wavBytes))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        VoiceDebug.log("uploadAudio: response status={} body={}", response.statusCode(), response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            VoiceDebug.warn("uploadAudio: failed with status {} body: {}", response.statusCode(), response.body());
            ApiServiceHealth.recordAssemblyAiHttpFailure(response.statusCode(), response.body(), "upload");
            return null;
        }
        ApiServiceHealth.recordAssemblyAiSuccess();
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String uploadUrl = root.has("upload_url") ? root.get("upload_url").getAsString() : null;
        VoiceDebug.log("uploadAudio: extracted upload_url={}", uploadUrl);
        return uploadUrl;
    }

    /**
     * Asks for language detection and lists two speech models in order. Returns the job id, or
     * null on failure or when there is no id field.
     */
    private static String createTranscriptJob(String uploadUrl, String apiKey) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("audio_url", uploadUrl);
        body.addProperty("language_detection", true);
        JsonArray speechModels = new JsonArray();
        speechModels.add("universal-3-5-pro");
        speechModels.add("universal-2");
        body.add("speech_models", speechModels);

        VoiceDebug.log("createTranscriptJob: posting to {} with audio_url={}", ASSEMBLY_TRANSCRIPT_URL, uploadUrl);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ASSEMBLY_TRANSCRIPT_URL))
            .timeout(Duration.ofSeconds(25))
            .header("authorization", apiKey)
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        VoiceDebug.log("createTranscriptJob: response status={} body={}", response.statusCode(), response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            VoiceDebug.warn("createTranscriptJob: failed with status {} body: {}", response.statusCode(), response.body());
            ApiServiceHealth.recordAssemblyAiHttpFailure(response.statusCode(), response.body(), "create_transcript");
            return null;
        }
        ApiServiceHealth.recordAssemblyAiSuccess();
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        String transcriptId = root.has("id") ? root.get("id").getAsString() : null;
        VoiceDebug.log("createTranscriptJob: extracted transcript id={}", transcriptId);
        return transcriptId;
    }

    /**
     * Polls until the status is completed or error. Any other status sleeps 1.2 s and asks again,
     * up to MAX_POLL_ATTEMPTS times.
     */
    private static TranscriptPollResult pollTranscriptResult(String transcriptId, String apiKey) throws Exception {
        for (int i = 0; i < MAX_POLL_ATTEMPTS; i++) {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ASSEMBLY_TRANSCRIPT_URL + "/" + transcriptId))
                .timeout(Duration.ofSeconds(15))
                .header("authorization", apiKey)
                .GET()
                .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                ApiServiceHealth.recordAssemblyAiHttpFailure(response.statusCode(), response.body(), "poll_transcript");
                return null;
            }

            ApiServiceHealth.recordAssemblyAiSuccess();

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            String status = root.has("status") ? root.get("status").getAsString() : "";
            if ("completed".equalsIgnoreCase(status)) {
                String text = root.has("text") && !root.get("text").isJsonNull() ? root.get("text").getAsString() : "";
                double confidence = root.has("confidence") && !root.get("confidence").isJsonNull() ? root.get("confidence").getAsDouble() : 0.0;
                return new TranscriptPollResult(true, false, text, confidence, "");
            }
            if ("error".equalsIgnoreCase(status)) {
                String error = root.has("error") && !root.get("error").isJsonNull() ? root.get("error").getAsString() : "transcript_error";
                return new TranscriptPollResult(false, true, "", 0.0, error);
            }
            // Sleeps on a worker thread, so a pending job holds one of the two worker slots for as
            // long as it polls.
            Thread.sleep(1_200L);
        }
        // Reached only when every attempt saw a status other than completed or error.
        return null;
    }

    private static String resolveApiKey() {
        return resolveApiKey(null);
    }

    /** Resolves the AssemblyAI key used when transcribing clips spoken by this player. */
    static String resolveApiKeyForVoiceService(UUID speakerId) {
        return resolveApiKey(speakerId);
    }

    /**
     * Order: per-player runtime key, then CaseOh.assemblyAiKey, then (unless shared keys are
     * blocked) the runtime override, then the config key. With a null speaker, only the shared
     * sources are consulted.
     */
    private static synchronized String resolveApiKey(UUID speakerId) {
        if (speakerId != null) {
            String playerKey = runtimeApiKeyByPlayer.get(speakerId);
            if (playerKey != null && !playerKey.isBlank()) {
                return playerKey;
            }
            // Any non-null value is returned here, even a blank one. The blank checks in runCycle
            // and hasApiKey then treat it as no key.
            String caseOhKey = CaseOh.assemblyAiKey(speakerId);
            if (caseOhKey != null) {
                return caseOhKey;
            }
        }

        // Comes after the per-speaker sources on purpose, so a speaker's own key still works when
        // shared keys are blocked.
        if (serverSharedKeysBlocked()) {
            return null;
        }

        if (runtimeApiKeyOverride != null && !runtimeApiKeyOverride.isBlank()) {
            return runtimeApiKeyOverride;
        }

        String configured = DiscLootConfig.assemblyAiApiKeyOverride();
        if (configured != null && !configured.isBlank()) {
            return configured;
        }

        return null;
    }

    /** Multiplayer host should not spend its own metered AssemblyAI key unless multiplayer shared keys are enabled. */
    private static boolean serverSharedKeysBlocked() {
        // With the config flag on, shared keys are never blocked. Otherwise they are blocked only
        // while a server exists and its m_7416_() value is above 1.
        if (DiscLootConfig.useServerApiKeysForMultiplayer()) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_7416_() > 1;
    }

    /**
     * Checks run from cheapest to costliest after the high-signal bypass. Example: "hey there you"
     * at 0.8 has 11 alphanumeric characters, 3 tokens, 5 vowel-like letters and no soup, so it
     * passes. "ok yes" fails on length unless the short-intent policy accepts it.
     */
    private static boolean isUsableSpeechTranscript(String text, double confidence) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }

        String normalized = trimmed.replaceAll("\\s+", " ");
        // Fast conversational phrases and discourse markers are allowed to pass confidence/token-count floors.
        if (VoiceShortIntentPolicy.isHighSignalTranscript(normalized, confidence)) {
            return true;
        }
        // Whitespace was collapsed to single spaces above, so splitting on one space gives the
        // word count with no empty tokens.
        int tokenCount = normalized.split(" ").length;
        // Only ASCII letters and digits are counted, so accented letters and other scripts do not
        // add to the ten-character floor or to the vowel count.
        String alnum = normalized.replaceAll("[^A-Za-z0-9]", "");
        int vowelLikeCount = countVowelLikeChars(alnum);

        // Reject obvious non-speech hallucinations early (single words / two-word leftovers).
        if (alnum.length() < MIN_ALNUM_CHARS) {
            return false;
        }
        if (tokenCount < MIN_TOKEN_COUNT) {
            return false;
        }
        if (confidence < MIN_TRANSCRIPT_CONFIDENCE) {
            return false;
        }
        // Gibberish from background noise / music often has alphanumeric "too much" without vowel shape.
        if (containsTokenSoup(normalized)) {
            return false;
        }
        // Typical speech has enough vowel-like glyphs to look pronounceable.
        if (vowelLikeCount < 3) {
            return false;
        }

        return true;
    }

    /**
     * Counts a, e, i, o, u and y, case-insensitively. Including y lets words like "rhythm" count
     * as pronounceable.
     */
    private static int countVowelLikeChars(String alnum) {
        if (alnum == null || alnum.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < alnum.length(); i++) {
            char c = Character.toLowerCase(alnum.charAt(i));
            if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y') {
                count++;
            }
        }
        return count;
    }

    /**
     * Flags a token as gibberish when it is one character or less after cleaning, has four equal
     * characters in a row, is a mixed letter-digit token of at most four characters, or has three
     * or more letters with no vowel-like ones.
     */
    private static boolean containsTokenSoup(String text) {
        String[] tokens = text.split(" ");
        if (tokens.length == 0) {
            return true;
        }

        // The threshold is max(2, tokens/2). With 3 tokens it is 2, with 5 tokens it is 2 (integer
        // division), and with 10 tokens it is 5. Short transcripts therefore need only two bad
        // tokens to fail.
        int gibberishTokens = 0;
        for (String token : tokens) {
            String cleaned = token.replaceAll("[^A-Za-z0-9]", "");
            // Single-letter words such as "a" or "I" count as gibberish here, so short sentences
            // full of them can trip the threshold.
            if (cleaned.length() <= 1) {
                gibberishTokens++;
                continue;
            }
            if (hasLongRepeatedRun(cleaned, 4)) {
                gibberishTokens++;
                continue;
            }
            int digitCount = 0;
            int letterCount = 0;
            for (int i = 0; i < cleaned.length(); i++) {
                char c = cleaned.charAt(i);
                if (Character.isDigit(c)) {
                    digitCount++;
                } else if (Character.isLetter(c)) {
                    letterCount++;
                }
            }
            // Catches short mixed tokens like "a1b2"; longer mixes such as "mp3player" are let
            // through.
            if (digitCount > 0 && letterCount > 0 && cleaned.length() <= 4) {
                gibberishTokens++;
                continue;
            }
            if (letterCount >= 3 && countVowelLikeChars(cleaned) == 0) {
                gibberishTokens++;
            }
        }

        // If most tokens look synthetic/noise-derived, reject.
        return gibberishTokens >= Math.max(2, tokens.length / 2);
    }

    /**
     * Compares neighbours case-insensitively and resets the streak on any change. With runLength
     * 4, "aAaa" matches but "aaab" does not.
     */
    private static boolean hasLongRepeatedRun(String token, int runLength) {
        if (token == null || token.length() < runLength) {
            return false;
        }
        int streak = 1;
        for (int i = 1; i < token.length(); i++) {
            if (Character.toLowerCase(token.charAt(i)) == Character.toLowerCase(token.charAt(i - 1))) {
                streak++;
                if (streak >= runLength) {
                    return true;
                }
            } else {
                streak = 1;
            }
        }
        return false;
    }

    /**
     * Writes the standard 44-byte PCM WAV header, then the samples in little-endian order. RIFF
     * size is 36 + data size. Example: 48,000 samples give 96,000 data bytes and a 96,044-byte
     * array.
     */
    private static byte[] toWav(VoiceClipStore.VoiceClip clip) {
        short[] pcm = decodeToPcm(clip.frames());
        if (pcm.length == 0) {
            return new byte[0];
        }

        int dataSize = pcm.length * 2;
        int fileSize = 36 + dataSize;
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);

        buf.put("RIFF".getBytes());
        buf.putInt(fileSize);
        buf.put("WAVE".getBytes());
        buf.put("fmt ".getBytes());
        // Format chunk fields in order: chunk size 16, format 1 (PCM), 1 channel, the sample rate,
        // byte rate of rate × 2, block align 2, and 16 bits per sample.
        buf.putInt(16);
        buf.putShort((short) 1);
        buf.putShort((short) 1);
        buf.putInt(SAMPLE_RATE);
        buf.putInt(SAMPLE_RATE * 2);
        buf.putShort((short) 2);
        buf.putShort((short) 16);
        buf.put("data".getBytes());
        buf.putInt(dataSize);

        for (short sample : pcm) {
            buf.putShort(sample);
        }
        return buf.array();
    }

    /**
     * Uses a fresh decoder per clip so decoder state never carries over between clips. Empty
     * frames and empty decode results are skipped rather than failing the clip.
     */
    private static short[] decodeToPcm(List<VoiceClipStore.VoiceFrame> frames) {
        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("decodeToPcm: SERVER_API is null");
            return new short[0];
        }
        OpusDecoder decoder = api.createDecoder();
        if (decoder == null) {
            VoiceDebug.warn("decodeToPcm: decoder is null from api");
            return new short[0];
        }

        List<short[]> chunks = new ArrayList<>();
        int total = 0;
        int decodedFrames = 0;
        try {
            for (VoiceClipStore.VoiceFrame frame : frames) {
                byte[] data = frame.opusData();
                if (data == null || data.length == 0) {
                    continue;
                }
                short[] decoded = decoder.decode(data);
                if (decoded == null || decoded.length == 0) {
                    continue;
                }
                chunks.add(decoded);
                total += decoded.length;
                decodedFrames++;
            }
        } catch (Exception ex) {
            VoiceDebug.warn("assemblyai decode failed err={}", ex.toString());
            return new short[0];
        } finally {
            try {
                decoder.close();
            } catch (Exception ignored) {
            }
        }

        VoiceDebug.log("decodeToPcm: frames={} decodedFrames={} totalSamples={}", frames.size(), decodedFrames, total);
        // Decoded chunks are collected first, then copied once into an array sized by the running
        // total, so no array grows repeatedly.
        short[] merged = new short[total];
        int offset = 0;
        for (short[] chunk : chunks) {
            System.arraycopy(chunk, 0, merged, offset, chunk.length);
            offset += chunk.length;
        }
        return merged;
    }

    /**
     * Immutable result of one transcription attempt. Only accepted outcomes carry text and
     * confidence; the other two carry just a reason code.
     */
    private static final class Outcome {
        private enum Type {
            ACCEPTED,
            REJECTED,
            TRANSIENT_ERROR
        }

        private final Type type;
        private final String acceptedText;
        private final double acceptedConfidence;
        private final String reason;

        /**
         * Null text and reasons are normalised to "" so callers can call isBlank without null
         * checks. Text is trimmed here, so accepted transcripts reach the listeners already
         * trimmed.
         */
        private Outcome(Type type, String acceptedText, double acceptedConfidence, String reason) {
            this.type = type;
            this.acceptedText = acceptedText == null ? "" : acceptedText.trim();
            this.acceptedConfidence = acceptedConfidence;
            this.reason = reason == null ? "" : reason;
        }

        private static Outcome accepted(String text, double confidence) {
            return new Outcome(Type.ACCEPTED, text, confidence, "accepted");
        }

        private static Outcome rejected(String reason) {
            return new Outcome(Type.REJECTED, "", 0.0, reason);
        }

        private static Outcome transientError(String reason) {
            return new Outcome(Type.TRANSIENT_ERROR, "", 0.0, reason);
        }
    }

    /**
     * Shared result of the sync and polling paths. completed and errorStatus are never both true;
     * both false does not occur from the shown callers, because polling returns null instead.
     */
    private record TranscriptPollResult(boolean completed, boolean errorStatus, String text, double confidence, String errorMessage) {
    }
}
