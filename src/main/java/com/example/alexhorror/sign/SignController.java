/*
 * Turns player chat and approved voice transcripts into signs placed near the player, and also
 * runs a small schedule of fixed signs tied to the anomaly day. Chat and voice fragments are
 * buffered into finalized turns. The server tick drains those turns and runs each through a chain
 * of gates (pet requests, talk aimed at the copy, intent classification, reply budget, relevance
 * threshold) before storing a listening ticket and a grounding brief per player. A reply then
 * happens at once, after a short random delay for direct invocations, or later through
 * forceTrigger. Grounded text is produced asynchronously and applied back on the server thread
 * through server.execute, after stale-ticket and stale-turn checks. Per-player state lives in
 * static maps keyed by player UUID, and successful placements are recorded with SignAreaLimit.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMessageReactionController;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.AlexWorldContext;
import com.example.alexhorror.CaseOh;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.TheOneWhoStayedController;
import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.pet.ReturnedPets;
import com.example.alexhorror.voice.VoiceClipStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SignController {

    // ========== CHAT TRACKING ==========
    private static final Map<String, SignEvent> SIGN_EVENTS = new HashMap<>();
    /**
     * Shared random source for delays, ticket lifetimes, sign-type picks and fallback lines; it is
     * also the default when computeDirectInvocationReplyDelayMs is given null.
     */
    private static final Random RANDOM = new Random();
    /**
     * Rolling chat log per player, newest last. It feeds hasStrongContextSignal, getLastChatAgeMs
     * and the event-sign generator, which receives the whole map.
     */
    private static final Map<UUID, List<ChatMessage>> playerChatHistory = new HashMap<>();
    /**
     * Players with a grounded LLM reply in flight. A false result from add() is the single-flight
     * guard in queueAsyncChatResponse, and the callback removes the entry before anything else.
     */
    private static final Set<UUID> pendingAsyncChatResponses = new HashSet<>();
    /**
     * Trimming happens after each append, so when the list holds 20 entries the 21st push removes
     * index 0 and the list stays at 20.
     */
    private static final int MAX_CHAT_HISTORY = 20;
    /** Bounds for the time to live of a listening ticket. */
    private static final long LISTENING_TICKET_MIN_MS = 35_000L;
    private static final long LISTENING_TICKET_MAX_MS = 75_000L;
    /**
     * Minimum gap after the last sign callback before a chat ticket may open without a bypass;
     * getListeningDebugStatus also uses it to show the time remaining.
     */
    private static final long LISTENING_CALLBACK_COOLDOWN_MS = 120_000L;
    /**
     * Passed to chatTurnBuffer as its quiet window and its maximum window for one chat turn.
     */
    private static final long FINALIZED_CHAT_QUIET_MS = 1_400L;
    private static final long FINALIZED_CHAT_MAX_MS = 7_000L;
    /**
     * The voice quiet and maximum windows, together with the merge gap and the transcription
     * deadline below, configure voiceUtteranceCoordinator.
     */
    private static final long FINALIZED_VOICE_QUIET_MS = 2_000L;
    private static final long FINALIZED_VOICE_MAX_MS = 9_000L;
    private static final long VOICE_UTTERANCE_MERGE_GAP_MS = 350L;
    private static final long VOICE_TRANSCRIPTION_DEADLINE_MS = 4_500L;
    /** Cooldown between direct conversation replies, enforced by the reply budget policy. */
    private static final long DIRECT_CONVERSATION_REPLY_COOLDOWN_MS = 600_000L;
    /**
     * Direct invocations are budgeted with a much shorter cooldown than plain direct conversation
     * (105 s against 600 s); SignReplyBudgetPolicy.evaluate receives both values.
     */
    private static final long DIRECT_INVOCATION_REPLY_COOLDOWN_MS = 105_000L;
    /**
     * A scheduled direct invocation fires between 2 and 6 seconds after its turn; see
     * computeDirectInvocationReplyDelayMs.
     */
    private static final long DIRECT_INVOCATION_REPLY_MIN_DELAY_MS = 2_000L;
    private static final long DIRECT_INVOCATION_REPLY_MAX_DELAY_MS = 6_000L;
    /**
     * Passed to the budget together with lastWorldConversationReplyAtMs, a single value shared by
     * all players.
     */
    private static final long WORLD_CONVERSATION_REPLY_COOLDOWN_MS = 45_000L;
    /**
     * Base relevance thresholds before computeDynamicListeningThreshold adjusts them; voice needs
     * a slightly higher score than chat.
     */
    private static final double LISTENING_RELEVANCE_VOICE_MIN = 0.62;
    private static final double LISTENING_RELEVANCE_CHAT_MIN = 0.58;
    /**
     * When false, isListeningIntentReady always returns false, getListeningIntentRemainingMs
     * returns 0 and no intent-window telemetry is written.
     */
    private static final boolean INTENT_DIRECTOR_ENABLED = true;
    /**
     * The trace flags gate the [AlexSignTrace], [AlexEventMatch], [AlexResponsePlan] and voice
     * trace lines; traceEnabledFor can narrow these lines to one player.
     */
    private static final boolean SIGN_TRACE_DEBUG = true;
    private static final boolean VOICE_TURN_TRACE_DEBUG = true;
    /**
     * Read once at class load, first from the alex.tracePlayer system property, then from the
     * ALEX_TRACE_PLAYER environment variable. It may hold a player name or a UUID string, and a
     * blank value traces every player.
     */
    private static final String TRACE_DEBUG_TARGET = System.getProperty(
            "alex.tracePlayer",
            System.getenv().getOrDefault("ALEX_TRACE_PLAYER", "")
    ).trim();
    /**
     * Matches text that starts with a common question word as a whole word, so it matches 'how did
     * you' but not 'however'.
     */
    private static final Pattern QUESTION_LIKE_PATTERN =
            Pattern.compile("^(who|what|where|why|how|is|are|do|did|can|will|would|could)\\b.*");
    /**
     * Whole-message match of one or more filler words separated by single spaces, such as 'lol ok'
     * or 'haha haha'. It is applied to normalized lowercase text in isLowSignalChatMessage.
     */
    private static final Pattern PURE_NOISE_PATTERN =
            Pattern.compile("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing))*$");
    /**
     * A message that normalizes to exactly one of these words is dropped as low signal.
     */
    private static final Set<String> LOW_SIGNAL_CHAT_TOKENS = Set.of(
            "h", "hh", "hhh", "ok", "k", "kk", "no", "yes",
            "yo", "brb", "idk", "lol", "lmao", "xd", "tf",
            "wtf", "uh", "umm", "hmm"
    );

    /**
     * Records where a listening ticket's content came from. VOICE tickets may carry a clip id and
     * start from the higher relevance threshold.
     */
    private enum ListeningSource {
        VOICE,
        CHAT
    }

    /**
     * Gates debugLog only; conversationDecisionLog always writes.
     */
    private static final boolean TEMP_DEBUG_LOGS = true;

    /**
     * Per-player conversation state, all keyed by player UUID: the current ticket and its intent
     * window, callback and response timestamps, cooldown stamps, the voice clip tied to a ticket,
     * the turn id and brief awaiting a grounded reply, and any scheduled direct invocation.
     * cleanupGroundedRequest clears the reply-related subset together.
     */
    private static final Map<UUID, ListeningTicket> listeningTickets = new HashMap<>();
    private static final Map<UUID, ListeningIntentWindow> listeningIntentWindows = new HashMap<>();
    private static final Map<UUID, Long> lastListeningCallbackAtMs = new HashMap<>();
    private static final Map<UUID, Long> lastAlexResponseAtMs = new HashMap<>();
    private static final Map<UUID, Long> lastDirectConversationReplyAtMs = new HashMap<>();
    private static final Map<UUID, Long> lastDirectInvocationReplyAtMs = new HashMap<>();
    /**
     * Written only after a turn naming Alex has been classified, so isRepeatedDirectNameCall
     * always compares against the previous call.
     */
    private static final Map<UUID, Long> lastDirectNameCallAtMs = new HashMap<>();
    private static final Map<UUID, UUID> pendingVoiceClipByPlayer = new HashMap<>();
    private static final Map<UUID, Long> activeGroundedRequestTurnByPlayer = new HashMap<>();
    private static final Map<UUID, SignGroundingBrief> groundingBriefByPlayer = new HashMap<>();
    private static final Map<UUID, PendingDirectInvocationReply> pendingDirectInvocationReplies = new HashMap<>();
    /**
     * Recent placement outcomes per player, kept by SignTelemetry for count and fallback-ratio
     * statistics.
     */
    private static final Map<UUID, Deque<SignTelemetry.Outcome>> signOutcomeHistoryByPlayer = new HashMap<>();
    /**
     * Sets created by SignReplyBudgetPolicy that record which scenes and event instances already
     * received a reply; evaluate reads them and recordSuccess adds to them.
     */
    private static final Set<Long> scenesWithConversationEcho = SignReplyBudgetPolicy.newSceneEchoSet();
    private static final Set<String> eventReplyInstancesWithReply = SignReplyBudgetPolicy.newEventReplyInstanceSet();
    /**
     * Tracking keys of delayed reminders already placed. selectDelayedReminder receives this set,
     * and forceTriggerDelayedReminder adds a key after each successful placement.
     */
    private static final Set<String> delayedEventReminderInstances = new HashSet<>();
    /**
     * Collects chat fragments per speaker until drainReady reports a finalized turn on the server
     * tick.
     */
    private static final ConversationTurnBuffer chatTurnBuffer = new ConversationTurnBuffer(
            FinalizedConversationTurn.Source.CHAT,
            FINALIZED_CHAT_QUIET_MS,
            FINALIZED_CHAT_MAX_MS
    );
    /**
     * Receives capture timings and accepted or rejected transcripts by speaker and clip id. It
     * yields finalized voice turns along with their clip lists, unresolved clips and finalization
     * reason.
     */
    private static final VoiceUtteranceCoordinator voiceUtteranceCoordinator = new VoiceUtteranceCoordinator(
            VOICE_UTTERANCE_MERGE_GAP_MS,
            FINALIZED_VOICE_QUIET_MS,
            VOICE_TRANSCRIPTION_DEADLINE_MS,
            FINALIZED_VOICE_MAX_MS
    );
    /**
     * Package-visible for other sign classes; the arrival text equals the first line of the
     * day12_sign schedule entry.
     */
    static final int RECENT_SIGN_TEXT_WINDOW = 12;
    static final String ANOMALY_ARRIVAL_TEXT = "The anomaly is here.";
    /**
     * Minimum tick gap between two context-free ambient signs for the same player, compared
     * against lastContextFreeSignTick in forceTriggerAmbient.
     */
    private static final long CONTEXT_FREE_SIGN_GAP_TICKS = 72_000L;
    /**
     * How many extra times forceTriggerAmbient redraws a sign type while the collected facts
     * cannot support it.
     */
    private static final int CONTEXT_TYPE_ATTEMPTS = 3;
    /**
     * Registered through ServerScopedState.clearedOnServerStop, as is pendingUnpromptedSigns; the
     * other maps here are not.
     */
    private static final Map<UUID, Long> lastContextFreeSignTick = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Probability that a contextual ambient sign is sent to Groq for rewriting instead of using
     * the authored line directly.
     */
    private static final double GROQ_UNPROMPTED_SIGN_CHANCE = 0.5;
    private static final Set<UUID> pendingUnpromptedSigns = ServerScopedState.clearedOnServerStop(new HashSet<>());
    /**
     * One timestamp for the whole server, written only after a successful grounded reply.
     */
    private static long lastWorldConversationReplyAtMs = 0L;

    /**
     * A direct invocation waiting for readyAtMs. When it fires, its turnId must equal the stored
     * brief's request turn id or the reply is dropped as stale.
     */
    private record PendingDirectInvocationReply(long turnId, long readyAtMs, String reason) {}

    /**
     * One chat line, stored with both the game time it arrived and a wall-clock time; age checks
     * use realTimeMs.
     */
    static class ChatMessage {
        final String message;
        final long timestamp;
        final long realTimeMs;

        ChatMessage(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
            // Captured at construction, and messages are appended in arrival order, so later
            // entries normally carry later times; hasStrongContextSignal relies on this when it
            // stops early.
            this.realTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * A pending request for a reply: what was heard, when it expires and how relevant it scored.
     * ListeningTicketPolicy decides replacement, activity and expiry. Object identity matters,
     * because async callbacks compare the live ticket with the one they captured.
     */
    static class ListeningTicket {
        final ListeningSource source;
        final String content;
        final long createdAtMs;
        final long expiresAtMs;
        final double relevanceScore;
        final UUID voiceClipId;

        ListeningTicket(ListeningSource source, String content, long createdAtMs, long expiresAtMs, double relevanceScore, UUID voiceClipId) {
            this.source = source;
            this.content = content;
            this.createdAtMs = createdAtMs;
            this.expiresAtMs = expiresAtMs;
            this.relevanceScore = relevanceScore;
            this.voiceClipId = voiceClipId;
        }
    }

    /**
     * Delay before a ticket may fire, as opened by ListeningTicketPolicy. The band, reason, score
     * and threshold are kept for trigger logs and getListeningDebugStatus.
     */
    static class ListeningIntentWindow {
        final long createdAtMs;
        final long readyAtMs;
        final String band;
        final String reason;
        final double intentScore;
        final double thresholdUsed;

        ListeningIntentWindow(long createdAtMs, long readyAtMs, String band, String reason, double intentScore, double thresholdUsed) {
            this.createdAtMs = createdAtMs;
            this.readyAtMs = readyAtMs;
            this.band = band;
            this.reason = reason;
            this.intentScore = intentScore;
            this.thresholdUsed = thresholdUsed;
        }
    }

    /**
     * Bands of the 24000-tick day, checked by checkTimeOfDay.
     */
    public enum TimeOfDay {
        ANY, DAY, AFTERNOON, NIGHT
    }

    /**
     * Public sign types for both job-triggered and listening-triggered responses.
     */
    public enum SignType {
        FIXED_MESSAGE,   // Job-triggered fixed text (e.g., "The Anomaly is here.")
        CHAT_RESPONSE,   // Free generated reply (can use Groq)
        FOURTH_WALL,     // Breaks the fourth wall
        WATCHING,        // "I see you" style
        IDENTITY_CRISIS, // Confused about being copy
        TURN_AROUND,     // "Turn around" type signs
        LOOK_BEHIND_YOU, // "Look behind you" signs
        FAKE_DEATH,      // "You just died" signs
        HELP_REQUEST,    // Someone needs help
        LOCATION_AWARE,  // "I see you at X"
        /** Warns the player about the cave they are in. */
        CAVE_WARNING,
        /** Comments on what the player has crafted. */
        CRAFTING_AWARE,
        /** Comments on the player's inventory contents. */
        INVENTORY_AWARE
    }

    /**
     * One sign: up to two lines with their colors, an id, and a schedule made of a trigger-day
     * offset and a time band. Only the static schedule entries use the schedule; one-off events
     * use day 0 and ANY.
     */
    public static class SignEvent {
        final String text1;
        final String text2;
        final int color1;
        final int color2;
        final boolean repeatable;
        final TimeOfDay timeOfDay;
        final long triggerDay;
        final String id;
        final SignType type;

        public SignEvent(String id, long triggerDay, TimeOfDay timeOfDay,
                         boolean repeatable, SignType type, String text1, int color1,
                         String text2, int color2) {
            this.id = id;
            this.triggerDay = triggerDay;
            this.timeOfDay = timeOfDay;
            this.repeatable = repeatable;
            // A null type defaults to FIXED_MESSAGE; both static schedule entries pass null.
            this.type = type == null ? SignType.FIXED_MESSAGE : type;
            this.text1 = text1;
            this.color1 = color1;
            this.text2 = text2;
            this.color2 = color2;
        }
    }

    /**
     * Persisted progress of the scheduled sign events, one EventState per event id, kept in the
     * level's data storage under alexhorror_sign_controller.
     */
    private static class State extends SavedData {
        private final Map<String, EventState> events = new HashMap<>();

        /**
         * triggered finishes a non-repeatable entry, nextCheck is the game time before which the
         * tick handler skips the entry, and attemptCount counts failed placements toward the cap
         * of three.
         */
        static class EventState {
            boolean triggered = false;
            int nextCheck = 0;
            int attemptCount = 0;
        }

        /**
         * Writes each event's triggered, nextCheck and attemptCount under the event id, with all
         * entries nested under an events key; load reads the same layout back.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag eventsTag = new CompoundTag();
            for (Map.Entry<String, EventState> entry : events.entrySet()) {
                CompoundTag eventTag = new CompoundTag();
                eventTag.m_128379_("triggered", entry.getValue().triggered);
                eventTag.m_128405_("nextCheck", entry.getValue().nextCheck);
                eventTag.m_128405_("attemptCount", entry.getValue().attemptCount);
                eventsTag.m_128365_(entry.getKey(), eventTag);
            }
            tag.m_128365_("events", eventsTag);
            return tag;
        }

        /**
         * Rebuilds the map from the events compound; a tag without that key yields an empty state.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            if (tag.m_128441_("events")) {
                CompoundTag eventsTag = tag.m_128469_("events");
                for (String key : eventsTag.m_128431_()) {
                    CompoundTag eventTag = eventsTag.m_128469_(key);
                    EventState eventState = new EventState();
                    eventState.triggered = eventTag.m_128471_("triggered");
                    eventState.nextCheck = eventTag.m_128451_("nextCheck");
                    eventState.attemptCount = eventTag.m_128451_("attemptCount");
                    state.events.put(key, eventState);
                }
            }
            return state;
        }

        /**
         * Creates a fresh, untriggered state on first access, so a newly added schedule entry
         * needs no stored data.
         */
        EventState getEventState(String eventId) {
            return events.computeIfAbsent(eventId, k -> new EventState());
        }
    }

    static {
        // Trigger days are offsets from AnomalyBridge.phaseOneDay(). With a phase-one day of 5,
        // the first sign is due on day 5 during ticks 0–12999, and the second on day 6 during
        // ticks 6000–12999.
        SIGN_EVENTS.put("day12_sign", new SignEvent(
                "day12_sign",
                0, TimeOfDay.DAY, false,
                null,
                "The anomaly is here.",
                0xAA0000,
                null,
                0xFFFFFF
        ));

        SIGN_EVENTS.put("day12_night_sign", new SignEvent(
                "day12_night_sign",
                1, TimeOfDay.AFTERNOON, false,
                null,
                "He's not nice...",
                0xFFFFFF,
                null,
                0xFFFFFF
        ));
    }

    /**
     * Loads or creates the shared State under a fixed key; the tick handler passes it the level
     * returned by server.m_129783_.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(
                State::load,
                State::new,
                "alexhorror_sign_controller"
        );
    }

    // ========================================================================
    // ========== CHAT TRACKING SYSTEM ========================================
    // ========================================================================

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        // Records the raw chat text and starts a chat turn. Whether a sign replies is decided
        // later, on a server tick, once the buffer finalizes the turn.
        ServerPlayer player = event.getPlayer();
        String message = event.getRawText();
        if (message == null) {
            return;
        }
        message = message.trim();
        if (message.isBlank()) {
            return;
        }
        // Noise such as 'lol' or 'ok' is dropped before it reaches the history, the memory stores
        // or the turn buffer.
        if (isLowSignalChatMessage(message)) {
            debugLog("chat_ingest low_signal_skip player={} message='{}'",
                    player.m_36316_().getName(), truncateMessage(message, 60));
            return;
        }
        // Game time of arrival, stored next to the wall-clock time that ChatMessage captures
        // itself.
        long timestamp = player.m_9236_().m_46467_();

        List<ChatMessage> history = playerChatHistory.computeIfAbsent(
                player.m_20148_(), k -> new ArrayList<>()
        );

        history.add(new ChatMessage(message, timestamp));
        if (history.size() > MAX_CHAT_HISTORY) {
            history.remove(0);
        }

        // Mirror chat into per-player Alex memory
        PlayerMemoryStore.appendChat(player, message);
        AlexMind.rememberPlayerText(player, message);
        AlexMemory.heard(player, message);
        CaseOh.showModpackSign(player, message);

        // Chat fragments carry no clip id and full confidence; the buffer merges fragments from
        // one player into a single turn.
        chatTurnBuffer.addFragment(player.m_20148_(), message, null, 1.0D, System.currentTimeMillis());
        debugLog("chat captured player={} message='{}'", player.m_36316_().getName(), truncateMessage(message, 80));
    }

    // ========================================================================
    // ========== MAIN TICK HANDLER ===========================================
    // ========================================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END. The scheduled signs run first, then look-behind follow-ups,
        // finalized turns, due direct invocations and ticket pruning, in that order.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        ServerLevel level = server.m_129783_();
        State state = getState(level);

        // totalTime / 24000 is the day number and the remainder is the tick within that day;
        // 125000 gives day 5 at tick 5000, which is inside DAY but before AFTERNOON.
        long totalTime = level.m_46468_();
        long currentDay = totalTime / 24000L;
        long timeOfDay = totalTime % 24000L;
        // Narrowed to int to match EventState.nextCheck.
        int gameTime = (int) level.m_46467_();

        // ---- Job-triggered sign events ----
        if (EventDirector.isAutonomousControllersEnabled()) {
        // A schedule entry only attempts a placement once it passes every gate: not already
        // finished, anomaly day known, the right day, the right time band and past its retry time.
        for (SignEvent signEvent : SIGN_EVENTS.values()) {
            State.EventState eventState = state.getEventState(signEvent.id);

            if (eventState.triggered && !signEvent.repeatable) continue;

            OptionalLong anomalyDay = AnomalyBridge.phaseOneDay();
            if (anomalyDay.isEmpty()) continue;
            if (currentDay != anomalyDay.getAsLong() + signEvent.triggerDay) continue;
            if (!checkTimeOfDay(signEvent.timeOfDay, timeOfDay)) continue;
            if (gameTime < eventState.nextCheck) continue;

            // Set before the attempt, so a failed or throwing placement is retried at most every
            // 200 ticks; at game time 1000 the next try comes at 1200.
            eventState.nextCheck = gameTime + 200;

            List<ServerPlayer> validPlayers = getValidPlayers(server);
            if (validPlayers.isEmpty()) continue;

            // Picks one eligible player at random, using the level's random source.
            ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));

            boolean success = false;
            try {
                success = placeSignBehindPlayer(level, target, signEvent);
            } catch (Exception e) {
                AlexHorrorMod.LOGGER.warn("[SignController] Failed to spawn sign: {}", e.toString());
            }

            // Success finishes a one-shot entry. Each failure counts toward a cap of three, after
            // which the entry is also marked triggered so it stops retrying. A repeatable entry
            // that succeeds is checked again after the 200-tick wait.
            if (success) {
                if (!signEvent.repeatable) {
                    eventState.triggered = true;
                    state.m_77762_();
                }
            } else {
                eventState.attemptCount++;
                if (eventState.attemptCount >= 3) {
                    eventState.triggered = true;
                    state.m_77762_();
                }
            }
        }
        }

        // Runs even when autonomous controllers are disabled, because only the schedule loop sits
        // inside that check. Follow-ups place through spawnSignBehindAt, which applies the area
        // limit.
        SignLookBehindFollowUp.process(server, SignController::spawnSignBehindAt);
        // Turns are drained before due invocations fire, so a turn finalized this tick can replace
        // the brief that a pending invocation is compared against.
        processFinalizedConversationTurns(server);
        processPendingDirectInvocationReplies(server, System.currentTimeMillis());
        // Pruning comes last, after this tick's tickets have been opened and possibly used.
        pruneExpiredListeningTickets();
    }

    // ========== PLAYER TICK ==========
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Forwards server-side player ticks to SignObservationTracker.
        SignObservationTracker.onPlayerTick(player);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand events are forwarded, so a block click handled for both hands is reported
        // once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SignObservationTracker.onRightClickBlock(player, event.getPos());
    }

    /**
     * Buffers an approved voice transcript fragment as a listening-intent input source.
     */
    public static void onApprovedVoiceTranscriptFragment(ServerPlayer player, UUID clipId, String text, double confidence) {
        // Overload without capture timing; -1 marks both timing values as unknown.
        onApprovedVoiceTranscriptFragment(player, clipId, text, confidence, -1L, -1L);
    }

    public static void onApprovedVoiceTranscriptFragment(ServerPlayer player, UUID clipId, String text, double confidence,
                                                          long captureStartedAtMs, long captureEndedAtMs) {
        // A missing player, a missing clip id or blank text is ignored entirely.
        if (player == null || clipId == null || text == null || text.isBlank()) return;
        CaseOh.showModpackSign(player, text);
        // The sanitized text and the malformed flag are used only for tracing; the coordinator
        // receives the raw text.
        String sanitized = ConversationTurnBuffer.sanitizeFragmentForTurn(text);
        boolean malformed = ConversationTurnBuffer.containsMalformedTranscriptMarker(text);
        // Timing counts only when both ends are non-negative, and it is enqueued ahead of the
        // transcript for the same clip.
        boolean hasCaptureTiming = captureStartedAtMs >= 0L && captureEndedAtMs >= 0L;
        if (hasCaptureTiming) {
            voiceUtteranceCoordinator.enqueueCaptureEnded(
                    player.m_20148_(), clipId, captureStartedAtMs, captureEndedAtMs);
        }
        voiceUtteranceCoordinator.enqueueTranscriptAccepted(player.m_20148_(), clipId, text, confidence);
        voiceTurnTrace(player.m_20148_(), clipId, "fragment_appended", text, sanitized,
                sanitized.isBlank() ? "sanitized_blank" : (hasCaptureTiming
                        ? "coordinator_accepted_with_capture_timing"
                        : "coordinator_accepted"),
                !sanitized.isBlank(), confidence, malformed);
        debugLog("voice transcript buffered player={} clipId={} confidence={} captureTiming={} text='{}'",
                player.m_36316_().getName(),
                clipId,
                String.format(Locale.ROOT, "%.2f", confidence),
                hasCaptureTiming,
                truncateMessage(text, 80));
    }

    /**
     * Capture timing for a clip whose transcript may arrive later or be rejected; the coordinator
     * keys both by speaker and clip id.
     */
    public static void onVoiceCaptureEnded(UUID speakerId, UUID clipId, long captureStartedAtMs, long captureEndedAtMs) {
        voiceUtteranceCoordinator.enqueueCaptureEnded(speakerId, clipId, captureStartedAtMs, captureEndedAtMs);
        voiceTurnTrace(speakerId, clipId, "capture_end", "", "",
                "capture_started_at=" + captureStartedAtMs + ",capture_ended_at=" + captureEndedAtMs, true, 0.0D, false);
    }

    /**
     * Tells the coordinator that a clip's transcript will not come. The trace shows the given
     * reason, or 'rejected' when it is null.
     */
    public static void onVoiceTranscriptRejected(UUID speakerId, UUID clipId, String reason) {
        voiceUtteranceCoordinator.enqueueTranscriptRejected(speakerId, clipId, reason);
        voiceTurnTrace(speakerId, clipId, "transcript_rejected_for_turn", "", "",
                reason == null ? "rejected" : reason, false, 0.0D, false);
    }

    /**
     * Collects turns that are ready now from both sources, chat first, then voice, tracing each
     * voice turn. Turns from players who are offline, or not in a ServerLevel, only have their
     * voice fragments consumed.
     */
    private static void processFinalizedConversationTurns(MinecraftServer server) {
        if (server == null) return;
        long nowMs = System.currentTimeMillis();
        java.util.List<FinalizedConversationTurn> turns = new java.util.ArrayList<>();
        turns.addAll(chatTurnBuffer.drainReady(nowMs));
        List<VoiceUtteranceCoordinator.ReadyTurn> voiceTurns = voiceUtteranceCoordinator.drainReady(nowMs);
        for (VoiceUtteranceCoordinator.ReadyTurn ready : voiceTurns) {
            FinalizedConversationTurn turn = ready.turn();
            // The last fragment id is the clip id used in the voice trace.
            UUID lastClipId = turn.fragmentIds().isEmpty()
                    ? null
                    : turn.fragmentIds().get(turn.fragmentIds().size() - 1);
            voiceUtteranceTrace(turn, ready.finalizationReason(), ready.clipIds(), ready.unresolvedClipIds(),
                    ready.maxCaptureGapMs(), ready.utteranceMergeGapMs());
            voiceTurnTrace(turn.speakerId(), lastClipId, "utterance_finalized", String.join(" | ", turn.fragments()),
                    turn.combinedText(), ready.finalizationReason(), false, turn.confidence(),
                    turn.fragments().stream().anyMatch(ConversationTurnBuffer::containsMalformedTranscriptMarker));
            turns.add(turn);
        }
        for (FinalizedConversationTurn turn : turns) {
            ServerPlayer player = server.m_6846_().m_11259_(turn.speakerId());
            if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
                consumeVoiceFragments(turn);
                continue;
            }
            handleFinalizedConversationTurn(player, turn, nowMs);
        }
    }

    /**
     * Decides whether a finalized turn earns a reply and, if it does, stores a ticket and a brief
     * and then schedules or triggers the reply. Every rejection path consumes the turn's voice
     * fragments, so their approved transcripts do not remain in VoiceClipStore.
     */
    private static void handleFinalizedConversationTurn(ServerPlayer player, FinalizedConversationTurn turn, long nowMs) {
        if (player == null || turn == null || turn.combinedText().isBlank()) {
            signTrace(null, SignType.CHAT_RESPONSE, player, null, null, null, "none", "NOT_CALLED", false, "", "no_finalized_turn");
            consumeVoiceFragments(turn);
            return;
        }
        // Pet return requests are consumed here and never answered with a sign.
        if (ReturnedPets.onSpeech(player, turn.combinedText())) {
            signTrace(null, SignType.CHAT_RESPONSE, player, null, null, null, "none", "NOT_CALLED", false, "", "pet_return_request");
            consumeVoiceFragments(turn);
            return;
        }
        // Text aimed at the copy is ignored unless it also names Alex; naming Alex takes priority.
        if (!DirectInvocationPolicy.mentionsAlexName(turn.combinedText())
                && TheOneWhoStayedController.isAddressedToCopy(player, turn.combinedText(),
                turn.source() == FinalizedConversationTurn.Source.CHAT)) {
            signTrace(null, SignType.CHAT_RESPONSE, player, null, null, null, "none", "NOT_CALLED", false, "", "talking_to_copy");
            consumeVoiceFragments(turn);
            return;
        }
        // The observed event and the scene for this player at this moment may each be null. Both
        // feed the intent classifier and the grounding brief.
        ObservedAlexEventContext observedEvent = AlexEventObservationService.selectRelevantEvent(player.m_20148_(), nowMs,
                turn.combinedText(), turn.source());
        eventMatchTrace(player, turn, observedEvent, nowMs);
        AlexConversationScene scene = AlexEventObservationService.sceneFor(player.m_20148_(), nowMs);
        boolean eventQuestion = DirectInvocationPolicy.isEventQuestion(turn.combinedText());
        // Computed before this turn's own name-call stamp is written below, so it measures the gap
        // since the previous call.
        boolean repeatedDirectNameCall = DirectInvocationPolicy.isRepeatedDirectNameCall(lastDirectNameCallAtMs.get(player.m_20148_()), nowMs);
        AlexConversationIntentPolicy.Decision decision = AlexConversationIntentPolicy.classify(
                turn,
                observedEvent,
                scene,
                nowMs,
                repeatedDirectNameCall
        );
        if (DirectInvocationPolicy.mentionsAlexName(turn.combinedText())) {
            lastDirectNameCallAtMs.put(player.m_20148_(), nowMs);
        }
        debugLog("finalized_turn player={} source={} turnId={} intent={} reason={} confidence={} text='{}'",
                player.m_36316_().getName(),
                turn.source(),
                turn.turnId(),
                decision.classification(),
                decision.reasonCode(),
                String.format(Locale.ROOT, "%.2f", decision.confidence()),
                truncateMessage(turn.combinedText(), 100));
        // Extra decision logs for event questions, including whether any observed event was
        // recorded.
        if (eventQuestion) {
            conversationDecisionLog(
                    "event_question player={} turnId={} observedEvent={} scene={} intent={} reason={}",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    observedEvent == null ? "none" : observedEvent.eventType().name() + "/" + observedEvent.observability().name(),
                    scene == null ? "none" : scene.reason().name(),
                    decision.classification(),
                    observedEvent == null ? "no_observed_event_recorded" : decision.reasonCode());
        }
        // Only intents that open a listening ticket continue; all others end in silence.
        if (!decision.opensListeningTicket()) {
            signTrace(null, SignType.CHAT_RESPONSE, player, null, decision, observedEvent, "none", "NOT_CALLED", false, "",
                    observedEvent == null ? "no_observed_event" : "intent_rejected");
            if (eventQuestion) {
                conversationDecisionLog(
                        "event_question silence player={} turnId={} reason={}",
                        player.m_36316_().getName(),
                        turn.turnId(),
                        observedEvent == null ? "no_observed_event_recorded" : "event_selected_but_intent_rejected");
            }
            consumeVoiceFragments(turn);
            return;
        }
        // While a direct invocation is scheduled, or its grounded reply is in flight, any other
        // intent is dropped so it cannot replace that brief. A new direct invocation can still
        // pass.
        if (isDirectInvocationProtected(player.m_20148_())
                && decision.classification() != AlexConversationIntentPolicy.Classification.DIRECT_INVOCATION) {
            conversationDecisionLog(
                    "direct_invocation protected player={} turnId={} incomingIntent={} reason=pending_invocation_not_replaced",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    decision.classification());
            consumeVoiceFragments(turn);
            return;
        }
        if (decision.classification() == AlexConversationIntentPolicy.Classification.DIRECT_INVOCATION) {
            conversationDecisionLog(
                    "direct_invocation detected player={} turnId={} source={} reason={} repeatedNameCall={} observedEvent={} scene={} text='{}'",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    turn.source(),
                    decision.reasonCode(),
                    repeatedDirectNameCall,
                    observedEvent == null ? "none" : observedEvent.eventType().name() + "/" + observedEvent.observability().name(),
                    scene == null ? "none" : scene.reason().name(),
                    truncateMessage(turn.combinedText(), 80));
        }
        // The reaction controller sees the accepted turn, and then the grounding brief is built;
        // the brief fixes the response mode.
        AlexMessageReactionController.onFinalizedTurn(player, turn, decision);
        SignGroundingBrief brief = SignGroundingPolicy.build(turn, decision, observedEvent, scene);
        responsePlanTrace(player, brief);
        // The budget reads the per-player cooldown maps, the shared scene and event sets, and the
        // world-wide reply time. Nothing is written here; recording happens only after a
        // successful reply.
        SignReplyBudgetPolicy.BudgetDecision budget = SignReplyBudgetPolicy.evaluate(
                brief,
                lastDirectConversationReplyAtMs,
                lastDirectInvocationReplyAtMs,
                eventReplyInstancesWithReply,
                scenesWithConversationEcho,
                nowMs,
                DIRECT_CONVERSATION_REPLY_COOLDOWN_MS,
                DIRECT_INVOCATION_REPLY_COOLDOWN_MS,
                lastWorldConversationReplyAtMs,
                WORLD_CONVERSATION_REPLY_COOLDOWN_MS
        );
        if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION || eventQuestion) {
            conversationDecisionLog(
                    "{} budget player={} turnId={} allowed={} reason={}",
                    brief.responseMode() == SignResponseMode.DIRECT_INVOCATION ? "direct_invocation" : "event_question",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    budget.allowed(),
                    budget.reason());
        }
        // A blocked budget ends this turn with silence.
        if (!budget.allowed()) {
            debugLog("finalized_turn budget_block player={} turnId={} reason={}",
                    player.m_36316_().getName(), turn.turnId(), budget.reason());
            signTrace(null, SignType.CHAT_RESPONSE, player, brief, decision, observedEvent, budget.reason(), "NOT_CALLED", false, "", "budget_blocked");
            consumeVoiceFragments(turn);
            return;
        }
        // The threshold starts at 0.62 for voice or 0.58 for chat, and ListeningTicketPolicy then
        // adjusts it from the surroundings and recent activity.
        double threshold = computeDynamicListeningThreshold(player,
                turn.source() == FinalizedConversationTurn.Source.VOICE ? ListeningSource.VOICE : ListeningSource.CHAT,
                nowMs);
        // Confidence is floored at 0.72, so a turn fails only when the threshold exceeds both that
        // floor and the confidence. Confidence 0.40 against threshold 0.80 scores 0.72 and is
        // rejected; confidence 0.85 passes.
        double score = Math.max(decision.confidence(), 0.72D);
        if (score < threshold) {
            debugLog("finalized_turn score_rejected player={} turnId={} score={} threshold={}",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    String.format(Locale.ROOT, "%.2f", score),
                    String.format(Locale.ROOT, "%.2f", threshold));
            if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION || eventQuestion) {
                conversationDecisionLog(
                        "{} silence player={} turnId={} reason=score_rejected score={} threshold={}",
                        brief.responseMode() == SignResponseMode.DIRECT_INVOCATION ? "direct_invocation" : "event_question",
                        player.m_36316_().getName(),
                        turn.turnId(),
                        String.format(Locale.ROOT, "%.2f", score),
                        String.format(Locale.ROOT, "%.2f", threshold));
            }
            signTrace(null, SignType.CHAT_RESPONSE, player, brief, decision, observedEvent, budget.reason(), "NOT_CALLED", false, "", "score_rejected");
            consumeVoiceFragments(turn);
            return;
        }
        // The ticket's voice clip is the turn's last fragment id.
        UUID voiceClipId = turn.fragmentIds().isEmpty()
                ? null
                : turn.fragmentIds().get(turn.fragmentIds().size() - 1);
        ListeningSource source = turn.source() == FinalizedConversationTurn.Source.VOICE
                ? ListeningSource.VOICE
                : ListeningSource.CHAT;
        // The ticket, turn id and brief are stored together. The turn id later identifies stale
        // async results, and the reply is grounded on the brief.
        openListeningTicket(player, source, turn.combinedText(), score, voiceClipId, nowMs, threshold);
        activeGroundedRequestTurnByPlayer.put(player.m_20148_(), turn.turnId());
        groundingBriefByPlayer.put(player.m_20148_(), brief);
        // Direct invocations wait for a random delay. Other intents reply now only when the
        // classifier allows an immediate reply; otherwise the ticket waits for forceTrigger.
        if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
            scheduleDirectInvocationReply(player, turn, nowMs, decision.reasonCode());
            signTrace(null, SignType.CHAT_RESPONSE, player, brief, decision, observedEvent, budget.reason(), "NOT_CALLED", false, "", "direct_invocation_scheduled");
        } else if (decision.immediateReplyAllowed()) {
            forceTriggerListening(player, true, true, SignDecisionPolicy.fromConversation(brief));
        }
    }

    /**
     * Keeps one pending invocation per player. If a second invocation arrives before the first
     * fires, the original time and reason are kept but the new turn id is adopted. That id matches
     * the brief just stored for the new turn, so the pending reply is not judged stale.
     */
    private static void scheduleDirectInvocationReply(ServerPlayer player, FinalizedConversationTurn turn, long nowMs,
                                                      String reason) {
        if (player == null || turn == null) {
            return;
        }
        PendingDirectInvocationReply existing = pendingDirectInvocationReplies.get(player.m_20148_());
        if (existing != null) {
            pendingDirectInvocationReplies.put(player.m_20148_(),
                    new PendingDirectInvocationReply(turn.turnId(), existing.readyAtMs(), existing.reason()));
            conversationDecisionLog(
                    "direct_invocation silence player={} turnId={} reason=reply_already_scheduled existingTurn={}",
                    player.m_36316_().getName(),
                    turn.turnId(),
                    existing.turnId);
            return;
        }
        // The delay falls between 2000 ms inclusive and 6000 ms exclusive.
        long delayMs = computeDirectInvocationReplyDelayMs(RANDOM);
        pendingDirectInvocationReplies.put(player.m_20148_(),
                new PendingDirectInvocationReply(turn.turnId(), nowMs + delayMs, reason));
        conversationDecisionLog(
                "direct_invocation scheduled player={} turnId={} delayMs={} reason={} route=direct_no_listening_pick",
                player.m_36316_().getName(),
                turn.turnId(),
                delayMs,
                reason);
    }

    /**
     * Fires every invocation whose time has come and removes it first, so it runs only once. A
     * missing player, a brief that no longer matches the pending turn, or a failed trigger each
     * clear the whole grounded request.
     */
    private static void processPendingDirectInvocationReplies(MinecraftServer server, long nowMs) {
        if (server == null || pendingDirectInvocationReplies.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, PendingDirectInvocationReply>> it = pendingDirectInvocationReplies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingDirectInvocationReply> entry = it.next();
            PendingDirectInvocationReply pending = entry.getValue();
            // Entries that are not yet due stay for a later tick.
            if (pending == null || nowMs < pending.readyAtMs()) {
                continue;
            }
            it.remove();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                cleanupGroundedRequest(entry.getKey(), groundingBriefByPlayer.get(entry.getKey()));
                continue;
            }
            SignGroundingBrief brief = groundingBriefByPlayer.get(entry.getKey());
            if (brief == null
                    || brief.responseMode() != SignResponseMode.DIRECT_INVOCATION
                    || brief.requestTurnId() != pending.turnId()) {
                conversationDecisionLog(
                        "direct_invocation silence player={} turnId={} reason=stale_scheduled_reply",
                        player.m_36316_().getName(),
                        pending.turnId());
                cleanupGroundedRequest(entry.getKey(), brief);
                continue;
            }
            conversationDecisionLog(
                    "direct_invocation trigger player={} turnId={} reason={} route=force_listening_bypass_random",
                    player.m_36316_().getName(),
                    pending.turnId(),
                    pending.reason());
            ControllerResult result = forceTriggerListening(player, true, true,
                    SignDecisionPolicy.fromConversation(brief));
            if (!result.success) {
                conversationDecisionLog(
                        "direct_invocation silence player={} turnId={} reason={}",
                        player.m_36316_().getName(),
                        pending.turnId(),
                        result.reason);
                cleanupGroundedRequest(entry.getKey(), brief);
            }
        }
    }

    /**
     * span = 6000 − 2000 = 4000, so a draw of 0.25 gives 2000 + 1000 = 3000 ms. The result is at
     * least 2000 and below 6000, and a null random falls back to the shared one.
     */
    static long computeDirectInvocationReplyDelayMs(Random random) {
        long span = Math.max(0L, DIRECT_INVOCATION_REPLY_MAX_DELAY_MS - DIRECT_INVOCATION_REPLY_MIN_DELAY_MS);
        if (span <= 0L) {
            return DIRECT_INVOCATION_REPLY_MIN_DELAY_MS;
        }
        Random rng = random == null ? RANDOM : random;
        return DIRECT_INVOCATION_REPLY_MIN_DELAY_MS + (long) (rng.nextDouble() * span);
    }

    /**
     * A null id is never protected.
     */
    private static boolean isDirectInvocationProtected(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        return shouldProtectDirectInvocation(
                groundingBriefByPlayer.get(playerId),
                pendingAsyncChatResponses.contains(playerId),
                pendingDirectInvocationReplies.containsKey(playerId));
    }

    /**
     * A scheduled invocation always protects. Otherwise protection needs both an active
     * DIRECT_INVOCATION brief and an LLM reply in flight, so async=true with a DIRECT_REPLY brief
     * gives false.
     */
    static boolean shouldProtectDirectInvocation(SignGroundingBrief activeBrief, boolean asyncPending, boolean scheduledPending) {
        if (scheduledPending) {
            return true;
        }
        return activeBrief != null
                && activeBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION
                && asyncPending;
    }

    /**
     * For voice turns, consumes each clip's approved transcript in VoiceClipStore and clears it as
     * the ticket's pending clip. Chat turns and null turns are ignored, and null clip ids are
     * skipped.
     */
    private static void consumeVoiceFragments(FinalizedConversationTurn turn) {
        if (turn == null || turn.source() != FinalizedConversationTurn.Source.VOICE) return;
        for (UUID clipId : turn.fragmentIds()) {
            if (clipId != null) {
                VoiceClipStore.consumeApprovedTranscript(turn.speakerId(), clipId);
                ListeningTicketPolicy.clearPendingVoiceClip(pendingVoiceClipByPlayer, turn.speakerId(), clipId);
            }
        }
    }

    /**
     * The bands overlap: AFTERNOON (6000–12999) lies inside DAY (0–12999), and NIGHT covers
     * 13000–23999, the same range isNight uses.
     */
    private static boolean checkTimeOfDay(TimeOfDay required, long timeOfDay) {
        return switch (required) {
            case ANY -> true;
            case DAY -> timeOfDay >= 0 && timeOfDay < 13000;
            case AFTERNOON -> timeOfDay >= 6000 && timeOfDay < 13000;
            case NIGHT -> timeOfDay >= 13000 && timeOfDay < 24000;
        };
    }

    /**
     * Players eligible for scheduled signs are those for whom m_5833_ is false, who are in a
     * ServerLevel, and whose level key equals Level.f_46428_.
     */
    private static List<ServerPlayer> getValidPlayers(MinecraftServer server) {
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_5833_()) continue;
            if (!(player.m_9236_() instanceof ServerLevel)) continue;
            if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) continue;
            validPlayers.add(player);
        }
        return validPlayers;
    }

    // ============================================================
    // ========== PUBLIC API ======================================
    // ============================================================

    /**
     * Force-spawn a sign of a specific type behind the target player.
     * Does NOT update job state.
     */
    public static boolean forceSpawnSign(ServerPlayer player, SignType type) {
        // Builds a one-off event for the type and places it with placeSignBehindPlayer, which does
        // not consult SignAreaLimit.allows. CHAT_RESPONSE and FIXED_MESSAGE produce no event, so
        // the call returns false.
        ServerLevel level = (ServerLevel) player.m_9236_();
        SignEvent tempEvent = createSignEventForType(player, type);
        if (tempEvent == null) {
            debugLog("could_not_create_sign_event type={}", type);
            return false;
        }
        return placeSignBehindPlayer(level, player, tempEvent);
    }

    /**
     * Force-trigger the best sign candidate: a ready conversation reply, a delayed event reminder
     * or an ambient sign.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) {
            return ControllerResult.failure("NO_PLAYER");
        }
        long nowMs = System.currentTimeMillis();
        // Gathers three candidates: a conversation brief (only when its ticket exists and its
        // intent window has passed), a delayed reminder not yet placed, and an ambient sign type.
        // SignDecisionPolicy.choose then picks among them.
        SignGroundingBrief conversationBrief = getReadyConversationBrief(player, nowMs);
        ObservedAlexEventContext delayedEvent = AlexEventObservationService.selectDelayedReminder(
                player.m_20148_(),
                nowMs,
                delayedEventReminderInstances
        );
        SignType ambientType = chooseDirectorAwareSignType(player, false);
        java.util.Optional<SignCandidate> selected = SignDecisionPolicy.choose(conversationBrief, delayedEvent, ambientType);
        if (selected.isEmpty()) {
            signTrace(null, SignType.CHAT_RESPONSE, player, conversationBrief, null, delayedEvent, "none", "NOT_CALLED", false, "", "no_candidate");
            return ControllerResult.failure("NO_SIGN_CANDIDATE");
        }
        SignCandidate candidate = selected.get();
        // Conversation and immediate-event candidates reuse the listening path with both bypass
        // flags set.
        return switch (candidate.origin()) {
            case CONVERSATION_OBSERVATION, EVENT_IMMEDIATE ->
                    forceTriggerListening(player, true, true, candidate);
            case EVENT_DELAYED ->
                    forceTriggerDelayedReminder(player, candidate);
            case AMBIENT_CONTEXT ->
                    forceTriggerAmbient(player, candidate);
        };
    }

    /**
     * Chooses an ambient type that avoids an immediate repeat and has supporting facts, then
     * places it, either directly or after a Groq rewrite.
     */
    private static ControllerResult forceTriggerAmbient(ServerPlayer player, SignCandidate candidate) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        SignType type = candidate == null ? chooseDirectorAwareSignType(player, false) : candidate.signType();
        // When the type equals this player's last one, one redraw is made, and it is kept only if
        // it differs.
        SignType lastType = lastDirectorSignType.get(player.m_20148_());
        if (lastType != null && lastType == type) {
            SignType retry = chooseDirectorAwareSignType(player, false);
            if (retry != lastType) {
                type = retry;
            }
        }
        java.util.List<String> facts = SignFacts.collect(player).lines();
        // Up to three more redraws happen while the facts cannot support the type; the final draw
        // is used even if it still lacks context.
        for (int attempt = 0; attempt < CONTEXT_TYPE_ATTEMPTS
                && !SignResponsePolicy.hasContext(type, facts); attempt++) {
            type = chooseDirectorAwareSignType(player, false);
        }
        lastDirectorSignType.put(player.m_20148_(), type);

        // A pending distrust line, if there is one, replaces the chosen type's text and never
        // counts as context-free.
        String distrust = DistrustSigns.take(player, RANDOM);
        boolean contextFree = distrust == null && !SignResponsePolicy.hasContext(type, facts);
        long nowTick = player.m_20194_().m_129921_();
        Long lastContextFree = lastContextFreeSignTick.get(player.m_20148_());
        // Context-free signs are spaced apart: if the last one was at tick 100000, another is
        // refused until tick 172000.
        if (contextFree && lastContextFree != null && nowTick - lastContextFree < CONTEXT_FREE_SIGN_GAP_TICKS) {
            signTrace(candidate, player, null, null, "none", "NOT_CALLED", false, "", "context_free_too_soon");
            return ControllerResult.failure("NO_SIGN_CONTEXT");
        }

        SignEvent tempEvent = distrust != null
                ? new SignEvent("temp_distrust", 0L, TimeOfDay.ANY, true,
                SignType.IDENTITY_CRISIS, distrust, 0xAAAAAA, null, 0xFFFFFF)
                : createSignEventForType(player, type);
        if (tempEvent == null) {
            signTrace(candidate, player, null, null, "none", "NOT_CALLED", false, "", "NO_SIGN_EVENT");
            return ControllerResult.failure("NO_SIGN_EVENT");
        }
        // Half of eligible contextual signs go to Groq. add() succeeds only when no unprompted
        // request is already pending for this player, so at most one is in flight. Success is
        // reported before the sign exists.
        if (!contextFree && distrust == null && RANDOM.nextDouble() < GROQ_UNPROMPTED_SIGN_CHANCE
                && SignLlmKeys.hasGroqApiKeyConfigured(player)
                && pendingUnpromptedSigns.add(player.m_20148_())) {
            queueGroqUnpromptedSign(player, candidate, tempEvent);
            return ControllerResult.success();
        }

        // The authored path goes through the area limit. A placed sign is recorded as a
        // non-listening outcome, and a context-free placement also restarts the spacing window.
        boolean success = spawnSignBehindPlayer(level, player, tempEvent);
        if (success) {
            recordSignOutcome(player, tempEvent, false, null);
            if (contextFree) {
                lastContextFreeSignTick.put(player.m_20148_(), nowTick);
            }
        }
        signTrace(candidate, player, null, null, "none", "AUTHORED_FALLBACK", true,
                success ? tempEvent.text1 : "", success ? "" : "placement_failed");
        return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_SPAWN");
    }

    /**
     * Requests an unprompted line and places it on the server thread once the future completes.
     * The pending marker is removed before any check, so it never blocks later requests. A player
     * who has left, or for whom m_6084_ is false, gets nothing.
     */
    private static void queueGroqUnpromptedSign(ServerPlayer player, SignCandidate candidate, SignEvent authored) {
        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        SignLlmResponsePolicy.generateUnpromptedLineAsync(player, SignTextDiversity.getRecentSignTexts())
                .whenComplete((line, error) -> server.execute(() -> {
                    pendingUnpromptedSigns.remove(playerId);
                    ServerPlayer current = server.m_6846_().m_11259_(playerId);
                    if (current == null || !current.m_6084_()
                            || !(current.m_9236_() instanceof ServerLevel level)) {
                        return;
                    }
                    // An error or a null line falls back to the authored event unchanged. A Groq
                    // line keeps the authored id, type and first-line color but drops the second
                    // line.
                    boolean fromGroq = error == null && line != null;
                    SignEvent event = fromGroq
                            ? new SignEvent(authored.id, 0L, TimeOfDay.ANY, true, authored.type,
                            line, authored.color1, null, 0xFFFFFF)
                            : authored;
                    boolean success = spawnSignBehindPlayer(level, current, event);
                    if (success) {
                        recordSignOutcome(current, event, false, null);
                    }
                    signTrace(candidate, current, null, null, "none",
                            fromGroq ? "ACCEPTED" : "AUTHORED_FALLBACK", !fromGroq,
                            success ? event.text1 : "", success ? "" : "placement_failed");
                }));
    }

    /**
     * Requires an active ticket and honors the intent window unless bypassIntentWindow is set. An
     * LLM reply is queued only when a grounding brief with a response mode exists.
     */
    private static ControllerResult forceTriggerListening(ServerPlayer player, boolean bypassCooldown,
                                                          boolean bypassIntentWindow, SignCandidate candidate) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        // refreshVoiceListeningTicket only writes a debug line; voice tickets are opened from
        // finalized turns.
        refreshVoiceListeningTicket(player, bypassCooldown);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null) {
            debugLog("forceTriggerListening no_ticket player={} approvedBacklog={}",
                    player.m_36316_().getName(), VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()));
            signTrace(null, SignType.CHAT_RESPONSE, player, null, null, null, "none", "NOT_CALLED", false, "", "no_finalized_turn");
            return ControllerResult.failure("NO_LISTENING_TICKET");
        }
        long nowMs = System.currentTimeMillis();
        if (!bypassIntentWindow && !isListeningIntentReady(player, nowMs)) {
            long remaining = getListeningIntentRemainingMs(player, nowMs);
            debugLog("forceTriggerListening intent_window_pending player={} readyInMs={}",
                    player.m_36316_().getName(), remaining);
            return ControllerResult.failure("LISTENING_WINDOW_PENDING");
        }

        // Telemetry splits triggers by the time since the ticket opened: 1000 ms or more counts as
        // delayed, less counts as immediate.
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window != null) {
            long delayApplied = Math.max(0L, nowMs - ticket.createdAtMs);
            if (delayApplied >= 1_000L) {
                SignTelemetry.recordIntentDelayedTrigger();
            } else {
                SignTelemetry.recordIntentImmediateTrigger();
            }
            debugLog("intentDirector trigger player={} band={} delayAppliedMs={} score={} threshold={} reason={}",
                    player.m_36316_().getName(),
                    window.band,
                    delayApplied,
                    String.format(Locale.ROOT, "%.2f", window.intentScore),
                    String.format(Locale.ROOT, "%.2f", window.thresholdUsed),
                    window.reason);
        }

        // The prefix labels the seed input with its ticket source.
        String seedInput = ticket.source == ListeningSource.VOICE
                ? "[approved_voice_transcript] " + ticket.content
                : "[chat_listening_ticket] " + ticket.content;
        SignGroundingBrief groundingBrief = groundingBriefByPlayer.get(player.m_20148_());
        if (groundingBrief != null && groundingBrief.responseMode() != SignResponseMode.NONE) {
            if (groundingBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
                conversationDecisionLog(
                        "direct_invocation llm_queue player={} turnId={} ticketSource={} text='{}'",
                        player.m_36316_().getName(),
                        groundingBrief.requestTurnId(),
                        ticket.source,
                        truncateMessage(ticket.content, 80));
            }
            debugLog("forceTriggerListening ticket player={} source={} relevance={} ageMs={} expiresInMs={} voiceClipId={} text='{}'",
                    player.m_36316_().getName(),
                    ticket.source,
                    String.format(Locale.ROOT, "%.2f", ticket.relevanceScore),
                    Math.max(0L, System.currentTimeMillis() - ticket.createdAtMs),
                    Math.max(0L, ticket.expiresAtMs - System.currentTimeMillis()),
                    ticket.voiceClipId,
                    truncateMessage(ticket.content, 80));
            // Without an explicit candidate, one is derived from the brief; if that gives null,
            // the attempt ends.
            SignCandidate effectiveCandidate = candidate == null
                    ? SignDecisionPolicy.fromConversation(groundingBrief)
                    : candidate;
            if (effectiveCandidate == null) {
                return ControllerResult.failure("NO_SIGN_CANDIDATE");
            }
            // Fails when a reply is already in flight for this player and leaves the ticket and
            // brief in place.
            if (!queueAsyncChatResponse(player, seedInput, ticket, groundingBrief, effectiveCandidate)) {
                if (groundingBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
                    conversationDecisionLog(
                            "direct_invocation silence player={} turnId={} reason=llm_response_already_pending",
                            player.m_36316_().getName(),
                            groundingBrief.requestTurnId());
                }
                return ControllerResult.failure("LLM_RESPONSE_ALREADY_PENDING");
            }
            return ControllerResult.success();
        } else {
            debugLog("forceTriggerListening no_grounding player={} ticketSource={} text='{}'",
                    player.m_36316_().getName(),
                    ticket.source,
                    truncateMessage(ticket.content, 80));
            conversationDecisionLog(
                    "conversation_reply silence player={} reason=no_grounding ticketSource={} text='{}'",
                    player.m_36316_().getName(),
                    ticket.source,
                    truncateMessage(ticket.content, 80));
            signTrace(null, SignType.CHAT_RESPONSE, player, null, null, null, "none", "NOT_CALLED", false, "", "no_finalized_turn");
            return ControllerResult.failure("NO_GROUNDED_REPLY");
        }
    }

    /**
     * Returns the stored brief only when the player has an active ticket, its intent window has
     * elapsed and the brief has a response mode; otherwise returns null.
     */
    private static SignGroundingBrief getReadyConversationBrief(ServerPlayer player, long nowMs) {
        refreshVoiceListeningTicket(player, false);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null || !isListeningIntentReady(player, nowMs)) {
            return null;
        }
        SignGroundingBrief brief = groundingBriefByPlayer.get(player.m_20148_());
        return brief == null || brief.responseMode() == SignResponseMode.NONE ? null : brief;
    }

    /**
     * Places an authored reminder for an earlier observed event. A fallback line is picked from
     * the candidate's tracking key, and on success the key is marked used so it is not chosen
     * again.
     */
    private static ControllerResult forceTriggerDelayedReminder(ServerPlayer player, SignCandidate candidate) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        ObservedAlexEventContext event = candidate == null ? null : candidate.observedEvent();
        if (event == null) {
            return ControllerResult.failure("NO_EVENT_REMINDER");
        }
        String text = delayedReminderFallback(candidate);
        if (text.isBlank()) {
            signTrace(candidate, player, null, null, "none", "AUTHORED_FALLBACK", true, "", "no_authored_fallback");
            return ControllerResult.failure("NO_EVENT_REMINDER_FALLBACK");
        }
        // The id comes from the tracking key's hash, so the same reminder always gets the same id.
        SignEvent tempEvent = new SignEvent(
                "delayed_" + Math.abs(candidate.trackingKey().hashCode()),
                0L,
                TimeOfDay.ANY,
                true,
                SignType.CHAT_RESPONSE,
                text,
                0xFFFFFF,
                null,
                0xFFFFFF
        );
        boolean success = spawnSignBehindPlayer(level, player, tempEvent);
        if (success) {
            delayedEventReminderInstances.add(candidate.trackingKey());
            recordSignOutcome(player, tempEvent, true, event.authorizedFacts());
        }
        signTrace(candidate, player, null, null, "allowed", "AUTHORED_FALLBACK", true, success ? text : "",
                success ? "" : "placement_failed");
        return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_SPAWN");
    }

    /**
     * floorMod keeps the index non-negative for negative hashes: a hash of −7 over 3 lines gives
     * index 2, and the same key always picks the same line.
     */
    private static String delayedReminderFallback(SignCandidate candidate) {
        if (candidate == null || candidate.authoredFallbackLines().isEmpty()) {
            return "";
        }
        int index = Math.floorMod(candidate.trackingKey().hashCode(), candidate.authoredFallbackLines().size());
        return candidate.authoredFallbackLines().get(index);
    }

    /**
     * Starts the grounded LLM reply and applies the result on the server thread. Returns false
     * with no side effects when the player has no server, the brief has no response mode, or a
     * reply is already pending. The callback drops the result if the live ticket is no longer the
     * captured one or the active turn has changed.
     */
    private static boolean queueAsyncChatResponse(ServerPlayer player,
                                                  String input,
                                                  ListeningTicket ticket,
                                                  SignGroundingBrief groundingBrief,
                                                  SignCandidate candidate) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        if (groundingBrief == null || groundingBrief.responseMode() == SignResponseMode.NONE) {
            debugLog("async_chat_response blocked_no_grounding player={} input='{}'",
                    player.m_36316_().getName(),
                    truncateMessage(input == null ? "" : input, 80));
            return false;
        }
        UUID playerId = player.m_20148_();
        if (!pendingAsyncChatResponses.add(playerId)) {
            debugLog("async_chat_response already_pending player={}", player.m_36316_().getName());
            return false;
        }
        // Captured now and compared with activeGroundedRequestTurnByPlayer when the result
        // arrives.
        long queuedAtTurn = groundingBrief.requestTurnId();
        MinecraftServer server = player.m_20194_();
        SignLlmResponsePolicy.generateGroundedListeningResponseAsync(player, groundingBrief, SignTextDiversity.getRecentSignTexts())
                .whenComplete((response, error) -> server.execute(() -> {
                    // Cleared first, so every exit path, including a departed player, frees the
                    // single-flight guard.
                    pendingAsyncChatResponses.remove(playerId);
                    ServerPlayer current = server.m_6846_().m_11259_(playerId);
                    if (current == null || !(current.m_9236_() instanceof ServerLevel level)) {
                        return;
                    }
                    // Compares ticket identity, not content, so a replaced or expired ticket makes
                    // the result stale; a null captured ticket skips this check.
                    if (ticket != null && getActiveListeningTicket(current) != ticket) {
                        debugLog("async_chat_response stale_ticket player={}", current.m_36316_().getName());
                        conversationDecisionLog(
                                "conversation_reply silence player={} turnId={} reason=stale_ticket",
                                current.m_36316_().getName(),
                                groundingBrief.requestTurnId());
                        signTrace(candidate, current, groundingBrief, null, "allowed", "NOT_CALLED", false, "", "stale_response");
                        return;
                    }
                    // A missing entry means the request was cleaned up in the meantime, which also
                    // counts as stale.
                    Long currentTurnId = activeGroundedRequestTurnByPlayer.get(playerId);
                    if (currentTurnId == null || currentTurnId != queuedAtTurn) {
                        debugLog("async_chat_response stale_turn player={} requestTurn={} currentTurn={}",
                                current.m_36316_().getName(), queuedAtTurn, currentTurnId);
                        conversationDecisionLog(
                                "conversation_reply silence player={} turnId={} reason=stale_result currentTurn={}",
                                current.m_36316_().getName(),
                                groundingBrief.requestTurnId(),
                                currentTurnId);
                        signTrace(candidate, current, groundingBrief, null, "allowed", "NOT_CALLED", false, "", "stale_response");
                        return;
                    }

                    // The resolver chooses between the LLM text, an authored fallback and silence,
                    // using the candidate, any error and this player's recent sign texts.
                    SignTextResolver.Result resolved = SignTextResolver.resolveConversationText(
                            candidate,
                            response,
                            error,
                            SignTextDiversity.getRecentSignTexts().get(playerId)
                    );
                    if (!resolved.accepted()) {
                        debugLog("async_chat_response silent player={} turnId={} reason={}",
                                current.m_36316_().getName(), groundingBrief.requestTurnId(), resolved.reason());
                        conversationDecisionLog(
                                "{} silence player={} turnId={} reason={}",
                                groundingBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION ? "direct_invocation" : "conversation_reply",
                                current.m_36316_().getName(),
                                groundingBrief.requestTurnId(),
                                resolved.reason());
                        signTrace(candidate, current, groundingBrief, null, "allowed", resolved.status(), false, "", resolved.reason());
                        cleanupGroundedRequest(playerId, groundingBrief);
                        return;
                    }
                    String text = resolved.text();
                    SignEvent tempEvent = new SignEvent(
                            "async_chat_response",
                            0L,
                            TimeOfDay.ANY,
                            true,
                            SignType.CHAT_RESPONSE,
                            text,
                            0xFFFFFF,
                            null,
                            0xFFFFFF
                    );
                    // Placed without the area-limit check; a failure cleans up the whole request.
                    if (!placeSignBehindPlayer(level, current, tempEvent)) {
                        debugLog("async_chat_response spawn_failed player={}", current.m_36316_().getName());
                        conversationDecisionLog(
                                "{} silence player={} turnId={} reason=sign_placement_failed",
                                groundingBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION ? "direct_invocation" : "conversation_reply",
                                current.m_36316_().getName(),
                                groundingBrief.requestTurnId());
                        signTrace(candidate, current, groundingBrief, null, "allowed", resolved.status(), resolved.fallbackUsed(), text, "placement_failed");
                        cleanupGroundedRequest(playerId, groundingBrief);
                        return;
                    }
                    long nowMs = System.currentTimeMillis();
                    // On success, the outcome is recorded, the policy clears the ticket state, and
                    // for voice the ticket's clip transcript is consumed. Then the turn's
                    // fragments are consumed, the budget records the reply, and the request
                    // entries are removed.
                    if (ticket != null) {
                        recordSignOutcome(current, tempEvent, true, ticket.content);
                        boolean clearPendingVoiceClip = ticket.source == ListeningSource.VOICE && ticket.voiceClipId != null;
                        ListeningTicketPolicy.clearAfterSuccessfulUse(
                                listeningTickets,
                                listeningIntentWindows,
                                pendingVoiceClipByPlayer,
                                lastListeningCallbackAtMs,
                                playerId,
                                nowMs,
                                clearPendingVoiceClip
                        );
                        if (clearPendingVoiceClip) {
                            VoiceClipStore.consumeApprovedTranscript(playerId, ticket.voiceClipId);
                        }
                    }
                    consumeVoiceFragments(groundingBrief.finalizedTurn());
                    SignReplyBudgetPolicy.recordSuccess(
                            groundingBrief,
                            lastDirectConversationReplyAtMs,
                            lastDirectInvocationReplyAtMs,
                            eventReplyInstancesWithReply,
                            scenesWithConversationEcho,
                            nowMs
                    );
                    // A world-wide stamp that the next budget evaluation uses for every player.
                    lastWorldConversationReplyAtMs = nowMs;
                    groundingBriefByPlayer.remove(playerId);
                    activeGroundedRequestTurnByPlayer.remove(playerId);
                    lastAlexResponseAtMs.put(playerId, nowMs);
                    debugLog("async_chat_response success player={} llmStatus={}",
                            current.m_36316_().getName(), SignLlmResponsePolicy.statusToken());
                    conversationDecisionLog(
                            "{} success player={} turnId={} llmStatus={} text='{}'",
                            groundingBrief.responseMode() == SignResponseMode.DIRECT_INVOCATION ? "direct_invocation" : "conversation_reply",
                            current.m_36316_().getName(),
                            groundingBrief.requestTurnId(),
                            SignLlmResponsePolicy.statusToken(),
                            truncateMessage(text, 80));
                    signTrace(candidate, current, groundingBrief, null, "allowed", resolved.status(), resolved.fallbackUsed(), text, resolved.reason());
                }));
        return true;
    }

    /**
     * Consumes the turn's voice fragments and removes every per-player piece of the grounded
     * request: brief, turn id, ticket, intent window, pending clip and scheduled invocation.
     * Callback and response timestamps are kept.
     */
    private static void cleanupGroundedRequest(UUID playerId, SignGroundingBrief brief) {
        consumeVoiceFragments(brief == null ? null : brief.finalizedTurn());
        if (playerId != null) {
            groundingBriefByPlayer.remove(playerId);
            activeGroundedRequestTurnByPlayer.remove(playerId);
            listeningTickets.remove(playerId);
            listeningIntentWindows.remove(playerId);
            pendingVoiceClipByPlayer.remove(playerId);
            pendingDirectInvocationReplies.remove(playerId);
        }
    }

    /**
     * True whenever an active ticket exists, whatever the state of its intent window.
     */
    public static boolean hasPendingListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
        return getActiveListeningTicket(player) != null;
    }

    /**
     * Additionally requires the intent window to have elapsed, or no window to exist.
     */
    public static boolean hasReadyListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
        ListeningTicket ticket = getActiveListeningTicket(player);
        if (ticket == null) {
            return false;
        }
        return isListeningIntentReady(player, System.currentTimeMillis());
    }

    public static boolean hasStrongContextSignal(ServerPlayer player, long maxChatAgeMs) {
        if (player == null) {
            return false;
        }
        if (hasReadyListeningTicket(player)) {
            return true;
        }
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatMessage msg = history.get(i);
            if (msg == null || msg.message == null || msg.message.isBlank()) {
                continue;
            }
            long age = Math.max(0L, now - msg.realTimeMs);
            if (age > maxChatAgeMs) {
                return false;
            }
            if (!isLowSignalChatMessage(msg.message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to SignTelemetry over this player's outcomes within the window; a null player
     * gives 0.
     */
    public static int getRecentSignOutcomeCount(ServerPlayer player, long windowMs) {
        if (player == null) {
            return 0;
        }
        return getRecentSignOutcomeStats(player.m_20148_(), windowMs).total;
    }

    public static double getRecentFallbackRatio(ServerPlayer player, long windowMs) {
        if (player == null) {
            return 0.0D;
        }
        return getRecentSignOutcomeStats(player.m_20148_(), windowMs).fallbackRatio();
    }

    /** Last sign type chosen per player by the director (avoids immediate caller repeat). */
    private static final Map<UUID, SignType> lastDirectorSignType = new HashMap<>();

    /**
     * Reads the director's escalation snapshot and stage, then asks SignResponsePolicy for a type.
     * The surface counts as stabilized when the reason mentions surface_stabilized or
     * surfaceMinutes is at least 5; a missing value parses as −1 and does not count.
     */
    private static SignType chooseDirectorAwareSignType(ServerPlayer player, boolean listeningPath) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        String focus = parseEscalationField(escalation, "focus");
        String reason = parseEscalationField(escalation, "reason");
        int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
        long surfaceMinutes = parseEscalationLong(escalation, "surfaceMinutes");
        boolean surfaceStabilized = reason.contains("surface_stabilized") || surfaceMinutes >= 5L;
        return SignResponsePolicy.chooseDirectorAwareSignType(buildSceneSummary(player), stage, surfaceStabilized,
                listeningPath, RANDOM);
    }

    // ========================================================================
    // ========== CONTEXT EXTRACTION ==========================================
    // ========================================================================

    private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage) {
        maybeCreateChatListeningTicket(player, rawMessage, false);
    }

    /**
     * Opens a chat ticket through ListeningIntentPolicy. The steps run in order: the cooldown
     * (unless bypassed), the noise filter, classification as OPEN_TICKET, then the dynamic
     * threshold. Each rejection only logs.
     */
    private static void maybeCreateChatListeningTicket(ServerPlayer player, String rawMessage, boolean bypassCooldown) {
        if (player == null || rawMessage == null) return;

        long nowMs = System.currentTimeMillis();
        if (!bypassCooldown && !isListeningCooldownReady(player, nowMs)) {
            debugLog("chatTicket cooldown_block player={} message='{}'",
                    player.m_36316_().getName(), truncateMessage(rawMessage, 60));
            return;
        }

        String message = rawMessage.trim();
        if (message.isBlank()) return;
        if (isLowSignalChatMessage(message)) {
            debugLog("chatTicket low_signal_skip player={} message='{}'",
                    player.m_36316_().getName(), truncateMessage(message, 60));
            return;
        }

        // Chat is classified as non-voice with full confidence; cave-or-night and the director
        // focus are passed as context.
        ListeningIntentPolicy.InputDecision decision = ListeningIntentPolicy.classify(
                message,
                false,
                1.0D,
                isInCave(player) || isNight(player),
                parseEscalationField(EventDirector.getLlmEscalationContext(player), "focus")
        );
        if (decision.action() != ListeningIntentPolicy.Action.OPEN_TICKET) {
            debugLog("chatTicket {} player={} reason={} message='{}'",
                    decision.action().name().toLowerCase(Locale.ROOT),
                    player.m_36316_().getName(),
                    decision.reason(),
                    truncateMessage(message, 80));
            return;
        }

        double score = decision.relevanceScore();
        double threshold = computeDynamicListeningThreshold(player, ListeningSource.CHAT, nowMs);
        if (score < threshold) {
            debugLog("chatTicket score_rejected player={} score={} threshold={} message='{}'",
                    player.m_36316_().getName(),
                    String.format(Locale.ROOT, "%.2f", score),
                    String.format(Locale.ROOT, "%.2f", threshold),
                    truncateMessage(message, 80));
            return;
        }

        openListeningTicket(player, ListeningSource.CHAT, message, score, null, nowMs, threshold);
    }

    private static void refreshVoiceListeningTicket(ServerPlayer player) {
        refreshVoiceListeningTicket(player, false);
    }

    /**
     * Only writes a debug line with the coordinator's pending speaker count.
     */
    private static void refreshVoiceListeningTicket(ServerPlayer player, boolean bypassCooldown) {
        if (player == null) return;
        debugLog("refreshVoiceTicket finalized_turn_route player={} pendingVoice={}",
                player.m_36316_().getName(),
                voiceUtteranceCoordinator.pendingSpeakerCount());
    }

    /**
     * Builds a candidate ticket with a random lifetime bounded by 35 and 75 seconds and content
     * cut to 120 characters. ListeningTicketPolicy then decides whether it replaces the current
     * ticket and whether to open an intent window, from the source, cave-or-night, novelty against
     * recent signs, and the threshold.
     */
    private static void openListeningTicket(ServerPlayer player, ListeningSource source, String content, double score,
                                            UUID voiceClipId, long nowMs, double thresholdUsed) {
        long ttl = ListeningTicketPolicy.computeTicketTtlMs(
                LISTENING_TICKET_MIN_MS,
                LISTENING_TICKET_MAX_MS,
                RANDOM
        );
        ListeningTicket candidate = new ListeningTicket(
                source,
                truncateMessage(content, 120),
                nowMs,
                nowMs + ttl,
                score,
                voiceClipId
        );
        ListeningTicket existing = listeningTickets.get(player.m_20148_());
        boolean inCaveOrNight = isInCave(player) || isNight(player);
        boolean novelRelative = isNovelRelativeToRecentSigns(player, candidate.content);
        ListeningTicketPolicy.OpenResult result = ListeningTicketPolicy.applyOpenTicket(
                listeningTickets,
                listeningIntentWindows,
                player.m_20148_(),
                candidate,
                nowMs,
                INTENT_DIRECTOR_ENABLED,
                candidate.source == ListeningSource.VOICE,
                inCaveOrNight,
                novelRelative,
                thresholdUsed,
                RANDOM
        );

        if (result.replaced) {
            debugLog("openListeningTicket player={} source={} score={} ttlMs={} clipId={} text='{}'",
                    player.m_36316_().getName(),
                    source,
                    String.format(Locale.ROOT, "%.2f", score),
                    ttl,
                    voiceClipId,
                    truncateMessage(content, 80));
        } else {
            debugLog("openListeningTicket kept_existing player={} existingScore={} candidateScore={} source={}",
                    player.m_36316_().getName(),
                    String.format(Locale.ROOT, "%.2f", existing.relevanceScore),
                    String.format(Locale.ROOT, "%.2f", candidate.relevanceScore),
                    source);
        }
        // Telemetry and a log line for a newly opened intent window.
        if (INTENT_DIRECTOR_ENABLED && result.window != null) {
            SignTelemetry.recordIntentWindowOpened();
            debugLog("intentDirector window_open player={} source={} band={} score={} threshold={} readyInMs={} reason={} text='{}'",
                    player.m_36316_().getName(),
                    candidate.source,
                    result.window.band,
                    String.format(Locale.ROOT, "%.2f", result.window.intentScore),
                    String.format(Locale.ROOT, "%.2f", result.window.thresholdUsed),
                    Math.max(0L, result.window.readyAtMs - nowMs),
                    result.window.reason,
                    truncateMessage(candidate.content == null ? "" : candidate.content, 80));
        }
    }

    /**
     * Passes the ticket, window and pending-clip maps with the current time; ListeningTicketPolicy
     * decides which ticket, if any, is active.
     */
    private static ListeningTicket getActiveListeningTicket(ServerPlayer player) {
        if (player == null) return null;
        return ListeningTicketPolicy.getActiveTicket(
                listeningTickets,
                listeningIntentWindows,
                pendingVoiceClipByPlayer,
                player.m_20148_(),
                System.currentTimeMillis()
        );
    }

    /**
     * Runs each server tick, passing the ticket, window and pending-clip maps to the policy's
     * expiry pruning.
     */
    private static void pruneExpiredListeningTickets() {
        ListeningTicketPolicy.pruneExpiredTickets(
                listeningTickets,
                listeningIntentWindows,
                pendingVoiceClipByPlayer,
                System.currentTimeMillis()
        );
    }

    /**
     * Gathers the inputs for the policy: the base by source, cave-or-night, forest, the last
     * callback time (0 if none), the voice backlog for voice only, and the last chat age for chat
     * only, where no history gives Long.MAX_VALUE.
     */
    private static double computeDynamicListeningThreshold(ServerPlayer player, ListeningSource source, long nowMs) {
        boolean voiceSource = source == ListeningSource.VOICE;
        double baseThreshold = voiceSource ? LISTENING_RELEVANCE_VOICE_MIN : LISTENING_RELEVANCE_CHAT_MIN;
        boolean inCaveOrNight = player != null && (isInCave(player) || isNight(player));
        boolean inForest = player != null && isInForest(player);
        long lastCallback = player == null ? 0L : lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L);
        int voiceBacklog = voiceSource && player != null ? VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_()) : 0;
        long chatAgeMs = !voiceSource && player != null ? getLastChatAgeMs(player) : 0L;
        return ListeningTicketPolicy.computeDynamicThreshold(
                baseThreshold,
                inCaveOrNight,
                inForest,
                nowMs,
                lastCallback,
                voiceSource,
                voiceBacklog,
                chatAgeMs
        );
    }

    /**
     * With the director disabled or no player the answer is false. With no window the ticket is
     * ready at once; otherwise it is ready once now reaches readyAtMs.
     */
    private static boolean isListeningIntentReady(ServerPlayer player, long nowMs) {
        if (!INTENT_DIRECTOR_ENABLED || player == null) return false;
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window == null) return true;
        return nowMs >= window.readyAtMs;
    }

    /**
     * Milliseconds left on the window, or 0 when there is none; readyAtMs 10500 at now 10000 gives
     * 500.
     */
    private static long getListeningIntentRemainingMs(ServerPlayer player, long nowMs) {
        if (!INTENT_DIRECTOR_ENABLED || player == null) return 0L;
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        if (window == null) return 0L;
        return Math.max(0L, window.readyAtMs - nowMs);
    }

    /**
     * Text counts as a repeat when, after lowercasing and turning everything except letters,
     * digits and spaces into single spaces, it equals, contains or is contained in a recent sign
     * text. 'Is anyone there?' becomes 'is anyone there', so a prior sign 'anyone there' makes it
     * not novel. Missing inputs count as novel.
     */
    private static boolean isNovelRelativeToRecentSigns(ServerPlayer player, String content) {
        if (player == null || content == null || content.isBlank()) {
            return true;
        }
        Deque<String> recent = SignTextDiversity.getRecentSignTexts().get(player.m_20148_());
        if (recent == null || recent.isEmpty()) {
            return true;
        }
        String probe = content.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (probe.isBlank()) {
            return true;
        }
        for (String prior : recent) {
            if (prior == null || prior.isBlank()) {
                continue;
            }
            String normalizedPrior = prior.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9 ]", " ")
                    .replaceAll("\\s+", " ")
                    .trim();
            if (normalizedPrior.isBlank()) {
                continue;
            }
            if (probe.equals(normalizedPrior) || probe.contains(normalizedPrior) || normalizedPrior.contains(probe)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the 120-second cooldown from the last callback stamp; a player with no stamp passes
     * null to the policy.
     */
    private static boolean isListeningCooldownReady(ServerPlayer player, long nowMs) {
        Long lastMs = lastListeningCallbackAtMs.get(player.m_20148_());
        return ListeningTicketPolicy.isCooldownReady(lastMs, nowMs, LISTENING_CALLBACK_COOLDOWN_MS);
    }

    /**
     * Reads 'key=value' from a snapshot, ending at the next comma, else the next ']', else the end
     * of the string, then trims and lowercases it. From 'focus=Cave, stage=2]', the key focus
     * gives 'cave'; a missing key or snapshot gives ''.
     */
    private static String parseEscalationField(String snapshot, String key) {
        if (snapshot == null || snapshot.isBlank()) return "";
        String token = key + "=";
        int idx = snapshot.indexOf(token);
        if (idx < 0) return "";
        int start = idx + token.length();
        int end = snapshot.indexOf(',', start);
        if (end < 0) end = snapshot.indexOf(']', start);
        if (end < 0) end = snapshot.length();
        return snapshot.substring(start, end).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Missing or non-numeric values give −1, which callers can tell apart from zero;
     * buildSceneSummary clamps it back to 0.
     */
    private static long parseEscalationLong(String snapshot, String key) {
        String raw = parseEscalationField(snapshot, key);
        if (raw.isBlank()) return -1L;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Missing or non-numeric values give 0.
     */
    private static int parseEscalationInt(String snapshot, String key) {
        String raw = parseEscalationField(snapshot, key);
        if (raw.isBlank()) return 0;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The cave warning fallback is escalated when the director reason mentions deepening; the
     * stage is clamped to at least 0.
     */
    static String buildCaveWarningFallback(ServerPlayer player) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        String reason = parseEscalationField(escalation, "reason");
        int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
        return SignResponsePolicy.buildCaveWarningFallback(buildSceneSummary(player),
                reason.contains("deepening"), stage, RANDOM);
    }

    /**
     * Builds the director scene from the snapshot, clamping depth and minute fields at 0 so
     * missing values (−1) count as 0, then summarizes the player's world with that scene.
     */
    private static AlexWorldContext.SceneSummary buildSceneSummary(ServerPlayer player) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        AlexWorldContext.DirectorScene directorScene = new AlexWorldContext.DirectorScene(
                parseEscalationField(escalation, "focus"),
                Math.max(0, parseEscalationInt(escalation, "depthDelta")),
                Math.max(0L, parseEscalationLong(escalation, "caveMinutes")),
                Math.max(0L, parseEscalationLong(escalation, "miningMinutes")),
                Math.max(0L, parseEscalationLong(escalation, "surfaceMinutes")),
                EventDirector.isMining(player)
        );
        return AlexWorldContext.summarize(player, directorScene);
    }

    private static SignEvent createSignEventForType(ServerPlayer player, SignType type) {
        return createSignEventForType(player, type, null);
    }

    /**
     * Maps a type to a one-off event. Most types draw an authored fallback from the collected
     * facts, and the LLM-backed ones hand it to generateEventDrivenSignResponse. TURN_AROUND,
     * LOOK_BEHIND_YOU, FAKE_DEATH and HELP_REQUEST use the fallback directly, while FIXED_MESSAGE
     * falls to default and yields null.
     */
    private static SignEvent createSignEventForType(ServerPlayer player, SignType type, String forcedInput) {
        java.util.List<String> facts = SignFacts.collect(player).lines();
        return switch (type) {
            case CHAT_RESPONSE -> null; // chat path is player-initiated; use queueAsyncChatResponse
            case FOURTH_WALL -> {
                String fallback = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_fourth", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, fallback), 0xFF69B4, null, 0xFFFFFF);
            }
            case WATCHING -> {
                String fallback = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_watching", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, fallback), 0xFFFFFF, null, 0xFFFFFF);
            }
            case IDENTITY_CRISIS -> {
                String fallback = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_identity", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, fallback), 0xAAAAAA, null, 0xFFFFFF);
            }
            case TURN_AROUND -> new SignEvent("temp_turn", 0, TimeOfDay.ANY, true,
                    type, SignResponsePolicy.eventFallback(type, facts, null, RANDOM), 0xFFFFFF, null, 0xFFFFFF);
            case LOOK_BEHIND_YOU -> new SignEvent("temp_look_behind", 0, TimeOfDay.ANY, true,
                    type, SignResponsePolicy.eventFallback(type, facts, null, RANDOM), 0xFFFFFF, null, 0xFFFFFF);
            case FAKE_DEATH -> new SignEvent("temp_death", 0, TimeOfDay.ANY, true,
                    type, SignResponsePolicy.eventFallback(type, facts, null, RANDOM), 0xAA0000, null, 0xFFFFFF);
            case HELP_REQUEST -> new SignEvent("temp_help", 0, TimeOfDay.ANY, true,
                    type, SignResponsePolicy.eventFallback(type, facts, null, RANDOM), 0xFF69B4, null, 0xFFFFFF);
            case LOCATION_AWARE -> {
                String fallback = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_location", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, fallback), 0xAAAAAA, null, 0xFFFFFF);
            }
            // Cave warnings build their fallback from director state rather than from the facts
            // list.
            case CAVE_WARNING -> {
                String msg = buildCaveWarningFallback(player);
                yield new SignEvent("temp_cave", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, msg), 0xFFFFFF, null, 0xFFFFFF);
            }
            case CRAFTING_AWARE -> {
                String fallback = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_craft", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, fallback), 0xFF69B4, null, 0xFFFFFF);
            }
            case INVENTORY_AWARE -> {
                String msg = SignResponsePolicy.eventFallback(type, facts, null, RANDOM);
                yield new SignEvent("temp_inventory", 0, TimeOfDay.ANY, true,
                        type, generateEventDrivenSignResponse(player, type, msg), 0xFFFFFF, null, 0xFFFFFF);
            }
            default -> null;
        };
    }

    /**
     * Wall-clock age of the newest chat line. No history yields Long.MAX_VALUE, which reads as
     * extremely old.
     */
    private static long getLastChatAgeMs(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return Long.MAX_VALUE;
        }
        ChatMessage last = history.get(history.size() - 1);
        return Math.max(0L, System.currentTimeMillis() - last.realTimeMs);
    }

    /**
     * Generate context-aware event sign text, falling back to the given line.
     */
    private static String generateEventDrivenSignResponse(ServerPlayer player, SignType type, String fallback) {
        // Passes the fallback, the full chat history map and the recent sign texts to
        // SignLlmResponsePolicy.generateEventResponse.
        return SignLlmResponsePolicy.generateEventResponse(
                player,
                type,
                fallback,
                playerChatHistory,
                SignTextDiversity.getRecentSignTexts(),
                RANDOM
        );
    }

    /**
     * Thin delegates to SignTextQuality, used by recordSignOutcome to classify placed lines.
     */
    private static boolean isStaleTemplateResponse(String response) {
        return SignTextQuality.isStaleTemplateResponse(response);
    }

    private static boolean isAbstractLowImpactLine(String normalizedResponse) {
        return SignTextQuality.isAbstractLowImpactLine(normalizedResponse);
    }

    private static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
        if (player == null) return false;
        return SignTextDiversity.isResponseTooCloseToRecent(player, response);
    }

    private static boolean isLowQualityConversationalReply(String originalMessage, String response) {
        return SignTextQuality.isLowQualityConversationalReply(originalMessage, response);
    }

    private static String normalizeForQuality(String text) {
        return SignTextQuality.normalizeForQuality(text);
    }

    /**
     * Lowercase substring test against the listed words, so 'running' matches through 'run'.
     */
    private static boolean isThreatPrompt(String lower) {
        if (lower == null || lower.isBlank()) return false;
        return lower.contains("alone")
                || lower.contains("forest")
                || lower.contains("run")
                || lower.contains("heard")
                || lower.contains("sound")
                || lower.contains("scared")
                || lower.contains("afraid")
                || lower.contains("dark")
                || lower.contains("cave")
                || lower.contains("mine");
    }

    /**
     * Normalizes to lowercase letters, digits, spaces and '?', then flags: blank or one-character
     * text, one character repeated four or more times ('hhhh'), filler phrases ('lol ok'), a
     * single word from the token set or of at most two characters without '?' ('hi'), and text
     * with fewer than two letters or digits ('??').
     */
    private static boolean isLowSignalChatMessage(String message) {
        if (message == null) {
            return true;
        }
        String normalized = message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ?]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.isBlank()) {
            return true;
        }
        if (normalized.length() < 2) {
            return true;
        }
        if (normalized.matches("(.)\\1{3,}")) {
            return true;
        }
        if (PURE_NOISE_PATTERN.matcher(normalized).matches()) {
            return true;
        }
        String[] words = normalized.split(" ");
        if (words.length == 1) {
            String token = words[0];
            if (LOW_SIGNAL_CHAT_TOKENS.contains(token)) {
                return true;
            }
            if (token.length() <= 2 && !token.contains("?")) {
                return true;
            }
        }
        long alnumCount = normalized.chars().filter(Character::isLetterOrDigit).count();
        return alnumCount < 2L;
    }

    private static boolean isVeryGenericResponse(String response) {
        return SignTextQuality.isVeryGenericResponse(response);
    }

    private static Set<String> extractKeywords(String text) {
        return SignTextQuality.extractKeywords(text);
    }

    /**
     * Combines a height value below 55 with level.m_45527_ being false at the player's position.
     */
    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        return pos.m_123342_() < 55 && !player.m_9236_().m_45527_(pos);
    }

    /**
     * True when the biome at the player's position carries BiomeTags.f_207611_.
     */
    private static boolean isInForest(ServerPlayer player) {
        if (player == null) return false;
        return player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
    }

    /**
     * Night is ticks 13000–23999 of the day, the same band as TimeOfDay.NIGHT.
     */
    private static boolean isNight(ServerPlayer player) {
        if (player == null) return false;
        long timeOfDay = player.m_284548_().m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    // ============================================================
    // ========== GROQ API FUNCTIONALITY ==========================
    // ============================================================

    public static void setTemporaryGroqApiKey(String apiKey) {
        // These Groq key and status wrappers pass straight through to SignLlmResponsePolicy.
        SignLlmResponsePolicy.setTemporaryGroqApiKey(apiKey);
    }

    public static void clearTemporaryGroqApiKey() {
        SignLlmResponsePolicy.clearTemporaryGroqApiKey();
    }

    public static void setTemporaryGroqApiKey(java.util.UUID playerId, String apiKey) {
        SignLlmResponsePolicy.setTemporaryGroqApiKey(playerId, apiKey);
    }

    public static void clearTemporaryGroqApiKey(java.util.UUID playerId) {
        SignLlmResponsePolicy.clearTemporaryGroqApiKey(playerId);
    }

    public static boolean hasGroqApiKeyConfigured() {
        return SignLlmResponsePolicy.hasGroqApiKeyConfigured();
    }

    public static boolean hasGroqApiKeyConfigured(ServerPlayer player) {
        return SignLlmResponsePolicy.hasGroqApiKeyConfigured(player);
    }

    public static String getLlmStatusLine() {
        return SignLlmResponsePolicy.statusLine();
    }

    /**
     * Same check as hasGroqApiKeyConfigured(player).
     */
    public static boolean hasLlmApiKeyConfigured(ServerPlayer player) {
        return SignLlmResponsePolicy.hasGroqApiKeyConfigured(player);
    }

    // ============================================================
    // ========== SHARED UTILITIES ================================
    // ============================================================

    private static String getIntentStatusLine() {
        // Intent director status, formatted by SignTelemetry.
        return SignTelemetry.formatIntentStatus(INTENT_DIRECTOR_ENABLED);
    }

    /**
     * Builds a debug line with the backlog, the cooldown left and the status lines, plus ticket
     * and window details when a ticket is active, followed by summaries from both turn sources and
     * the event observation service. With no callback recorded, the stored time is 0, so
     * cooldownRemaining clamps to 0.
     */
    public static String getListeningDebugStatus(ServerPlayer player) {
        if (player == null) {
            return "listening=unknown";
        }
        refreshVoiceListeningTicket(player);
        ListeningTicket ticket = getActiveListeningTicket(player);
        ListeningIntentWindow window = listeningIntentWindows.get(player.m_20148_());
        int approvedBacklog = VoiceClipStore.getApprovedTranscriptBacklogCount(player.m_20148_());
        long now = System.currentTimeMillis();
        long cooldownRemaining = Math.max(0L,
                LISTENING_CALLBACK_COOLDOWN_MS - (now - lastListeningCallbackAtMs.getOrDefault(player.m_20148_(), 0L)));
        String turnDebug = chatTurnBuffer.debugSummary(now) + ", " + voiceUtteranceCoordinator.debugSummary(now)
                + ", " + AlexEventObservationService.debugSummary(player.m_20148_(), now);

        if (ticket == null) {
            return SignListeningDebugView.noTicket(
                    approvedBacklog,
                    cooldownRemaining,
                    getIntentStatusLine(),
                    getLlmStatusLine()
            ) + ", " + turnDebug;
        }

        long intentReadyInMs = getListeningIntentRemainingMs(player, now);
        String intentBand = window == null ? "none" : window.band;
        String intentReason = window == null ? "none" : window.reason;
        return SignListeningDebugView.activeTicket(
                ticket.source.name(),
                ticket.relevanceScore,
                Math.max(0L, now - ticket.createdAtMs),
                Math.max(0L, ticket.expiresAtMs - now),
                intentBand,
                intentReason,
                window == null ? null : window.intentScore,
                window == null ? null : window.thresholdUsed,
                intentReadyInMs,
                approvedBacklog,
                cooldownRemaining,
                getIntentStatusLine(),
                getLlmStatusLine()
        ) + ", " + turnDebug;
    }

    /**
     * Classifies a placed line for telemetry. A line is fallback-like when it is generic, a stale
     * template, abstract and low-impact, too close to a recent sign, or, on the listening path, a
     * weak reply to the source message. It is contextual on the listening path or for the
     * context-aware and chat types, unless it was fallback-like.
     */
    private static void recordSignOutcome(ServerPlayer player, SignEvent signEvent, boolean listeningPath, String sourceMessage) {
        if (player == null || signEvent == null) return;
        java.util.UUID playerId = player.m_20148_();

        String line = signEvent.text1 == null ? "" : signEvent.text1;
        String normalized = normalizeForQuality(line);
        boolean fallbackLike = isVeryGenericResponse(line)
                || isStaleTemplateResponse(line)
                || isAbstractLowImpactLine(normalized)
                || isResponseTooCloseToRecent(player, line);
        if (listeningPath && isLowQualityConversationalReply(sourceMessage, line)) {
            fallbackLike = true;
        }
        boolean contextual = listeningPath
                || signEvent.type == SignType.CAVE_WARNING
                || signEvent.type == SignType.LOCATION_AWARE
                || signEvent.type == SignType.CRAFTING_AWARE
                || signEvent.type == SignType.INVENTORY_AWARE
                || signEvent.type == SignType.CHAT_RESPONSE;
        if (fallbackLike) {
            contextual = false;
        }

        SignTelemetry.recordOutcome(signOutcomeHistoryByPlayer, playerId, fallbackLike, contextual, System.currentTimeMillis());
    }

    private static SignTelemetry.OutcomeStats getRecentSignOutcomeStats(java.util.UUID playerId, long windowMs) {
        return SignTelemetry.getRecentStats(signOutcomeHistoryByPlayer, playerId, windowMs, System.currentTimeMillis());
    }

    /**
     * Prefixed info lines, gated by TEMP_DEBUG_LOGS.
     */
    private static void debugLog(String message, Object... args) {
        if (!TEMP_DEBUG_LOGS) return;
        AlexHorrorMod.LOGGER.info("[SignControllerDebug] " + message, args);
    }

    /**
     * Always written, so reply decisions stay visible when debug logs are off.
     */
    private static void conversationDecisionLog(String message, Object... args) {
        AlexHorrorMod.LOGGER.info("[SignConversation] " + message, args);
    }

    /**
     * Takes the sign type and observed event from the candidate, defaulting to CHAT_RESPONSE and
     * none when the candidate is null.
     */
    private static void signTrace(SignCandidate candidate, ServerPlayer player, SignGroundingBrief brief,
                                  AlexConversationIntentPolicy.Decision decision, String budgetResult,
                                  String llmStatus, boolean fallbackUsed, String finalText, String reason) {
        signTrace(candidate,
                candidate == null ? SignType.CHAT_RESPONSE : candidate.signType(),
                player, brief, decision,
                candidate == null ? null : candidate.observedEvent(),
                budgetResult, llmStatus, fallbackUsed, finalText, reason);
    }

    /**
     * One structured line per sign decision, silences included. Without a candidate the lane is
     * SILENCE, and the intent and audience are derived from the brief or the event.
     */
    private static void signTrace(SignCandidate candidate, SignType signType, ServerPlayer player,
                                  SignGroundingBrief brief, AlexConversationIntentPolicy.Decision decision,
                                  ObservedAlexEventContext observedEvent, String budgetResult,
                                  String llmStatus, boolean fallbackUsed, String finalText, String reason) {
        if (!SIGN_TRACE_DEBUG || !traceEnabledFor(player == null ? null : player.m_20148_(),
                player == null ? null : player.m_36316_().getName())) {
            return;
        }
        FinalizedConversationTurn turn = brief == null ? null : brief.finalizedTurn();
        SignOrigin origin = candidate == null ? null : candidate.origin();
        AlexHorrorMod.LOGGER.info("[AlexSignTrace] lane={} origin={} candidateIntent={} audience={} signType={} player={} turnId={} source={} finalizedInput='{}' intent={} observedEvent={} responseMode={} budget={} llmStatus={} fallbackUsed={} finalText='{}' reason={}",
                origin == null ? "SILENCE" : origin.lane().name(),
                origin == null ? "none" : origin.name(),
                candidate == null ? traceCandidateIntent(signType, brief, observedEvent) : candidate.intent(),
                candidate == null ? traceAudience(brief, observedEvent) : candidate.audience(),
                signType == null ? "none" : signType.name(),
                player == null ? "none" : player.m_36316_().getName(),
                turn == null ? "none" : Long.toString(turn.turnId()),
                turn == null || turn.source() == null ? "none" : turn.source().name(),
                traceText(turn == null ? "" : turn.combinedText()),
                traceIntent(decision, brief),
                observedEvent == null ? "none" : observedEvent.eventType().name() + "/" + observedEvent.observability().name(),
                brief == null ? "none" : brief.responseMode().name(),
                nullToNone(budgetResult),
                nullToNone(llmStatus),
                fallbackUsed,
                traceText(finalText),
                nullToNone(reason));
    }

    /**
     * Picks the label in priority order: the brief's response mode, else the observed event key
     * with ':' replaced by '_', else the sign type. The mode and type are lowercased.
     */
    private static String traceCandidateIntent(SignType signType, SignGroundingBrief brief, ObservedAlexEventContext observedEvent) {
        if (brief != null && brief.responseMode() != SignResponseMode.NONE) {
            return brief.responseMode().name().toLowerCase(Locale.ROOT);
        }
        if (observedEvent != null) {
            return observedEvent.eventKey().replace(':', '_');
        }
        return signType == null ? "none" : signType.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns nearby_active_group for a scene with more than one participant, else
     * confirmed_event_witnesses for an event with witnesses (from the argument or the brief), else
     * one_player.
     */
    private static String traceAudience(SignGroundingBrief brief, ObservedAlexEventContext observedEvent) {
        if (brief != null && brief.scene() != null && brief.scene().participantIds().size() > 1) {
            return "nearby_active_group";
        }
        ObservedAlexEventContext event = observedEvent != null ? observedEvent : brief == null ? null : brief.selectedObservedEvent();
        if (event != null && !event.witnessPlayerIds().isEmpty()) {
            return "confirmed_event_witnesses";
        }
        return "one_player";
    }

    /**
     * Logs how the turn text was categorized and which event, if any, was picked, with its age at
     * this moment.
     */
    private static void eventMatchTrace(ServerPlayer player, FinalizedConversationTurn turn,
                                        ObservedAlexEventContext selectedEvent, long nowMs) {
        if (!SIGN_TRACE_DEBUG || !traceEnabledFor(player == null ? null : player.m_20148_(),
                player == null ? null : player.m_36316_().getName())) {
            return;
        }
        AlexEventReactionRouter.ReactionCategory category = AlexEventReactionRouter.categorize(turn == null ? "" : turn.combinedText());
        ObservedAlexEventContext.Observability preferred = AlexEventReactionRouter.preferredObservability(turn == null ? "" : turn.combinedText());
        AlexHorrorMod.LOGGER.info("[AlexEventMatch] player={} turnId={} finalText='{}' category={} preferredModality={} selectedEvent={} ageMs={} eventKey={} phase={} fallbackPool={}",
                player == null ? "none" : player.m_36316_().getName(),
                turn == null ? -1L : turn.turnId(),
                traceText(turn == null ? "" : turn.combinedText()),
                category,
                preferred == null ? "none" : preferred.name(),
                selectedEvent == null ? "none" : selectedEvent.observability().name(),
                selectedEvent == null ? -1L : Math.max(0L, nowMs - selectedEvent.observedAtMs()),
                selectedEvent == null ? "none" : selectedEvent.eventKey(),
                selectedEvent == null ? "none" : selectedEvent.eventPhase(),
                selectedEvent == null ? "none" : selectedEvent.fallbackPoolId());
    }

    /**
     * Logs the planned lane, the event and the response pack limits; the pack fallback is flagged
     * when its source starts with generic_.
     */
    private static void responsePlanTrace(ServerPlayer player, SignGroundingBrief brief) {
        if (!SIGN_TRACE_DEBUG || brief == null || !traceEnabledFor(player == null ? null : player.m_20148_(),
                player == null ? null : player.m_36316_().getName())) {
            return;
        }
        AlexResponsePack pack = brief.responsePack();
        String lane = switch (brief.responseMode()) {
            case DIRECT_INVOCATION -> "DIRECT_INVOCATION";
            case DIRECT_REPLY -> "EVENT_REACTION";
            case CONVERSATION_ECHO -> "ECHO";
            default -> "SILENCE";
        };
        ObservedAlexEventContext event = brief.selectedObservedEvent();
        AlexHorrorMod.LOGGER.info("[AlexResponsePlan] player={} turnId={} action={} lane={} eventKey={} phase={} observability={} eventInstanceId={} resolvedPackId={} fallbackSource={} genericPackFallback={} allowedMoves={} allowedFacts={} allowedVocabulary={} threatCeiling={} fallbackIds={}",
                player == null ? "none" : player.m_36316_().getName(),
                brief.requestTurnId(),
                brief.responseMode() == SignResponseMode.NONE ? "SILENCE" : "REPLY",
                lane,
                event == null ? "none" : event.eventKey(),
                event == null ? "none" : event.eventPhase(),
                event == null ? "none" : event.observability().name(),
                event == null ? "none" : event.eventInstanceId(),
                pack == null ? "none" : pack.id(),
                brief.responsePackSource(),
                brief.responsePackSource().startsWith("generic_"),
                pack == null ? java.util.List.of() : pack.allowedMoves(),
                brief.allowedFacts(),
                pack == null ? brief.allowedConcepts() : pack.allowedVocabulary(),
                brief.threatCeiling(),
                pack == null ? java.util.List.of() : pack.fallbackLines());
    }

    /**
     * Filtered by speaker id only. Confidence is clamped to 0..1 for display, and a flag notes
     * whether sanitizing changed the text.
     */
    public static void voiceTurnTrace(UUID speakerId, UUID clipId, String stage, String rawText, String sanitizedText,
                                      String reason, boolean appended, double confidence, boolean malformedDetected) {
        if (!VOICE_TURN_TRACE_DEBUG || !traceEnabledFor(speakerId, null)) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[VoiceTurnTrace] speakerId={} clipId={} stage={} acceptedOrAppended={} confidence={} raw='{}' sanitized='{}' sanitizedChanged={} malformedDetected={} reason={}",
                speakerId == null ? "none" : speakerId,
                clipId == null ? "none" : clipId,
                nullToNone(stage),
                appended,
                String.format(Locale.ROOT, "%.2f", Math.max(0.0D, Math.min(1.0D, confidence))),
                traceText(rawText),
                traceText(sanitizedText),
                !Objects.equals(rawText, sanitizedText),
                malformedDetected,
                nullToNone(reason));
    }

    /**
     * One line per finalized voice utterance, with its clips, unresolved clips, capture span and
     * gaps.
     */
    private static void voiceUtteranceTrace(FinalizedConversationTurn turn, String finalizationReason,
                                            List<UUID> clipIds, List<UUID> unresolvedClipIds,
                                            long maxCaptureGapMs, long utteranceMergeGapMs) {
        if (!VOICE_TURN_TRACE_DEBUG || turn == null || !traceEnabledFor(turn.speakerId(), null)) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[VoiceUtteranceTrace] speakerId={} turnId={} clips={} unresolvedClips={} finalizationReason={} captureStart={} captureEnd={} maxCaptureGapMs={} utteranceMergeGapMs={} finalText='{}'",
                turn.speakerId() == null ? "none" : turn.speakerId(),
                turn.turnId(),
                clipIds == null ? java.util.List.of() : clipIds,
                unresolvedClipIds == null ? java.util.List.of() : unresolvedClipIds,
                nullToNone(finalizationReason),
                turn.startedAtMs(),
                turn.endedAtMs(),
                maxCaptureGapMs,
                utteranceMergeGapMs,
                traceText(turn.combinedText()));
    }

    /**
     * Public pass-throughs to ConversationTurnBuffer's sanitizer and marker check.
     */
    public static String sanitizeVoiceTranscriptForTurn(String text) {
        return ConversationTurnBuffer.sanitizeFragmentForTurn(text);
    }

    public static boolean containsMalformedVoiceTranscriptMarker(String text) {
        return ConversationTurnBuffer.containsMalformedTranscriptMarker(text);
    }

    /**
     * A blank target traces everyone; otherwise the UUID string or the name must match, ignoring
     * case. Voice traces pass no name, so only a UUID target selects them.
     */
    private static boolean traceEnabledFor(UUID playerId, String playerName) {
        if (TRACE_DEBUG_TARGET.isBlank()) {
            return true;
        }
        return (playerId != null && TRACE_DEBUG_TARGET.equalsIgnoreCase(playerId.toString()))
                || (playerName != null && TRACE_DEBUG_TARGET.equalsIgnoreCase(playerName));
    }

    /**
     * Blank counts as missing.
     */
    private static String nullToNone(String value) {
        return value == null || value.isBlank() ? "none" : value;
    }

    /**
     * Uses the decision when present; otherwise maps the brief's response mode back to the
     * classification that produces it.
     */
    private static String traceIntent(AlexConversationIntentPolicy.Decision decision, SignGroundingBrief brief) {
        if (decision != null) {
            return decision.classification().name();
        }
        if (brief == null) {
            return "none";
        }
        return switch (brief.responseMode()) {
            case DIRECT_INVOCATION -> AlexConversationIntentPolicy.Classification.DIRECT_INVOCATION.name();
            case DIRECT_REPLY -> AlexConversationIntentPolicy.Classification.DIRECT_ADDRESS.name();
            case CONVERSATION_ECHO -> AlexConversationIntentPolicy.Classification.CONVERSATION_ECHO_CANDIDATE.name();
            default -> "none";
        };
    }

    /**
     * Newlines become spaces so each trace stays on one log line, then the text is cut to 96
     * characters.
     */
    private static String traceText(String text) {
        if (text == null || text.isBlank()) return "";
        return truncateMessage(text.replace('\n', ' ').replace('\r', ' '), 96);
    }

    // ====================
    // ========== UTILITIES ==========================================
    // ============================================================

    private static SignEvent diversifySignText(ServerPlayer player, SignEvent signEvent) {
        // Passed to SignPlacement as its text diversifier.
        return SignTextDiversity.diversifySignText(player, signEvent, RANDOM);
    }

    /**
     * Uniform pick that requires a non-empty array.
     */
    private static String pickRandom(String[] options) {
        return options[RANDOM.nextInt(options.length)];
    }

    /**
     * Short text is returned as is. Longer text is cut to maxLength − 3 characters plus '...', so
     * 100 characters at maxLength 80 become 77 characters plus the dots, 80 in all.
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) return message;
        return message.substring(0, maxLength - 3) + "...";
    }

    // ====================
    // ========== SIGN PLACEMENT LOGIC ================================
    // ============================================================

    /**
     * Place a sign behind the player if the area limit allows it.
     */
    private static boolean spawnSignBehindPlayer(ServerLevel level, ServerPlayer player, SignEvent signEvent) {
        // A refusal only logs; on success placeSignBehindPlayer records the position.
        if (!SignAreaLimit.allows(level, player.m_20182_())) {
            debugLog("sign_skipped_area_limit player={} text='{}'", player.m_36316_().getName(), signEvent.text1);
            return false;
        }
        return placeSignBehindPlayer(level, player, signEvent);
    }

    /**
     * Places without the limit check, but on success records the position so later limited
     * placements see it. Diversification, the spawn hook and logging are passed to SignPlacement
     * as callbacks.
     */
    private static boolean placeSignBehindPlayer(ServerLevel level, ServerPlayer player, SignEvent signEvent) {
        boolean placed = SignPlacement.spawnBehindPlayer(
                level,
                player,
                signEvent,
                SignController::diversifySignText,
                SignController::recordChatResponseSpawned,
                SignController::debugLog);
        if (placed) {
            SignAreaLimit.record(level, player.m_20182_());
        }
        return placed;
    }

    /**
     * Places relative to a given position and facing instead of the player's own. The area limit
     * is checked and recorded at that position converted through Vec3.m_82512_.
     */
    private static boolean spawnSignBehindAt(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing, SignEvent signEvent) {
        if (!SignAreaLimit.allows(level, net.minecraft.world.phys.Vec3.m_82512_(playerPos))) {
            debugLog("sign_skipped_area_limit player={} text='{}'", player.m_36316_().getName(), signEvent.text1);
            return false;
        }
        boolean placed = SignPlacement.spawnBehindAt(
                level,
                player,
                playerPos,
                facing,
                signEvent,
                SignController::diversifySignText,
                SignController::recordChatResponseSpawned,
                SignController::debugLog);
        if (placed) {
            SignAreaLimit.record(level, net.minecraft.world.phys.Vec3.m_82512_(playerPos));
        }
        return placed;
    }

    /**
     * Fixed text behind the player, subject to the area limit; blank text or any null argument
     * gives false.
     */
    public static boolean spawnFixedSignBehind(ServerLevel level, ServerPlayer player, String text) {
        if (level == null || player == null || text == null || text.isBlank()) {
            return false;
        }
        return spawnSignBehindPlayer(level, player, fixedSign(text));
    }

    /** Place an event payoff sign behind the player without checking the area limit. */
    public static boolean spawnEventPayoffSignBehind(ServerLevel level, ServerPlayer player, String text) {
        if (level == null || player == null || text == null || text.isBlank()) {
            return false;
        }
        return placeSignBehindPlayer(level, player, fixedSign(text));
    }

    /**
     * Anchors at distance − 2 blocks along the player's m_6350_ facing and passes
     * ahead.m_122424_() as the facing, then places through spawnSignBehindAt; a distance of 6
     * anchors 4 blocks out.
     */
    public static boolean spawnFixedSignAhead(ServerLevel level, ServerPlayer player, String text, int distance) {
        if (level == null || player == null || text == null || text.isBlank()) {
            return false;
        }
        Direction ahead = player.m_6350_();
        return spawnSignBehindAt(level, player, player.m_20183_().m_5484_(ahead, distance - 2),
                ahead.m_122424_(), fixedSign(text));
    }

    /** Place an event payoff sign ahead of the player without checking the area limit. */
    public static boolean spawnEventPayoffSignAhead(ServerLevel level, ServerPlayer player, String text, int distance) {
        if (level == null || player == null || text == null || text.isBlank()) {
            return false;
        }
        Direction ahead = player.m_6350_();
        // Same anchor as spawnFixedSignAhead, but calls SignPlacement directly, still recording
        // the anchor with SignAreaLimit after a placement.
        BlockPos at = player.m_20183_().m_5484_(ahead, distance - 2);
        boolean placed = SignPlacement.spawnBehindAt(level, player, at, ahead.m_122424_(), fixedSign(text),
                SignController::diversifySignText, SignController::recordChatResponseSpawned, SignController::debugLog);
        if (placed) {
            SignAreaLimit.record(level, net.minecraft.world.phys.Vec3.m_82512_(at));
        }
        return placed;
    }

    /**
     * The id comes from the text hash, so equal texts share an id; both colors are 0 and the
     * second line is empty.
     */
    private static SignEvent fixedSign(String text) {
        return new SignEvent("external_fixed_" + Math.abs(text.hashCode()), 0L, TimeOfDay.ANY, true,
                SignType.FIXED_MESSAGE, text, 0, "", 0);
    }

    /**
     * Place an authored scripted-event beat at the player even when the general
     * server-tick Alex-sign controller is disabled.
     */
    public static boolean spawnScriptedEventSignBehind(ServerPlayer player, String text) {
        // Returns false when the policy yields no candidate for the text. Placement skips the area
        // limit, and a successful sign is recorded as a non-repeatable FIXED_MESSAGE outcome.
        if (player == null || text == null || text.isBlank()) return false;
        SignCandidate candidate = SignDecisionPolicy.fromScriptedEvent(text);
        if (candidate == null) return false;
        boolean success = spawnEventPayoffSignBehind(player.m_284548_(), player, text);
        if (success) {
            SignEvent event = new SignEvent("fake_discord_notification", 0L, TimeOfDay.ANY, false,
                    SignType.FIXED_MESSAGE, text, 0, "", 0);
            recordSignOutcome(player, event, false, null);
        }
        signTrace(candidate, player, null, null, "allowed", "AUTHORED_FALLBACK", true,
                success ? text : "", success ? "" : "placement_failed");
        return success;
    }

    /** Post-spawn hook from {@link SignPlacement} (gate/diversity live in the placement layer). */
    private static void recordChatResponseSpawned(ServerPlayer player, SignEvent finalEvent) {
        // Stores the placed text in player memory and stamps both the response time and the
        // listening callback time. The callback stamp restarts the 120-second chat ticket cooldown
        // and feeds the dynamic threshold.
        com.example.alexhorror.PlayerMemoryStore.appendAlexResponse(player, finalEvent.text1);

        long nowMs = System.currentTimeMillis();
        lastAlexResponseAtMs.put(player.m_20148_(), nowMs);
        lastListeningCallbackAtMs.put(player.m_20148_(), nowMs);
    }

    // ============================================================
    // ========== UTILITY METHODS =================================
    // =

    public static void clearChatHistory(ServerPlayer player) {
        // Drops the player's chat history entirely; later age checks then see no history.
        playerChatHistory.remove(player.m_20148_());
        debugLog("cleared_chat_history player={}", player.m_7755_().getString());
    }

    /**
     * 0 when the player has no history.
     */
    public static int getChatHistorySize(ServerPlayer player) {
        List<ChatMessage> history = playerChatHistory.get(player.m_20148_());
        return history == null ? 0 : history.size();
    }
}
