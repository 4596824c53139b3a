/*
 * Keeps, per player, a newest-first deque of up to eight Alex events they witnessed and answers
 * timed queries over it. Each public record method goes through record, which files the same event
 * under the player and every non-spectator player within 24 blocks in the same level.
 * selectRelevantEvent, sceneFor and selectDelayedReminder read one player's deque against the
 * caller's clock, each with its own age window. Within this class, entries leave only through the
 * eight-entry cap.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.ServerScopedState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Remembers the Alex events each player heard or saw, so that a later "what was that?" can be
 * answered about the right one, and an old one can come back as a delayed reminder.
 */
public final class AlexEventObservationService {

    /** Players this close to the target witness the event too. */
    private static final double WITNESS_RADIUS = 24.0D;
    /** An event can be asked about for this long. */
    private static final long RELEVANT_MS = 180_000L;
    /** Witnesses form a scene for this long. */
    private static final long SCENE_MS = 120_000L;
    /** A delayed reminder comes back between these ages. */
    private static final long REMINDER_MIN_AGE_MS = 60_000L;
    /**
     * Reminders accept ages up to 30 minutes, with both bounds inclusive.
     */
    private static final long REMINDER_MAX_AGE_MS = 1_800_000L;
    private static final int MAX_EVENTS_PER_PLAYER = 8;

    /**
     * Keyed by witness UUID; one event object may sit in several players' deques.
     */
    private static final Map<UUID, Deque<ObservedAlexEventContext>> EVENTS =
            ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Suffix that makes each event's instance id distinct, starting at 1.
     */
    private static final AtomicLong NEXT_INSTANCE = new AtomicLong(1L);

    private AlexEventObservationService() {
    }

    public static void recordBehindYouAudio(ServerPlayer player, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.BEHIND_YOU, ObservedAlexEventContext.Observability.AUDIO,
                "heard", "behind_you", "a voice said something right behind the player", nowMs);
    }

    public static void recordCaveCryingAudio(ServerPlayer player, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.CAVE_CRYING, ObservedAlexEventContext.Observability.AUDIO,
                "heard", "cave_crying", "the player heard someone crying in the cave", nowMs);
    }

    public static void recordCaveAmbienceAudio(ServerPlayer player, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.CAVE_AMBIENCE, ObservedAlexEventContext.Observability.AUDIO,
                "heard", "cave_ambience", "the player heard strange cave sounds", nowMs);
    }

    /**
     * Sudden breaths differ only in phase and facts; the type and pool stay alex_breathing.
     */
    public static void recordAlexBreathingAudio(ServerPlayer player, boolean sudden, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.ALEX_BREATHING, ObservedAlexEventContext.Observability.AUDIO,
                sudden ? "sudden_breath" : "heard", "alex_breathing",
                sudden ? "someone breathed right behind the player's head" : "the player heard someone breathing nearby", nowMs);
    }

    /**
     * A null phase falls back to "seen".
     */
    public static void recordDistantGlimpseVisual(ServerPlayer player, String phase, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.DISTANT_GLIMPSE, ObservedAlexEventContext.Observability.VISUAL,
                phase == null ? "seen" : phase, "distant_glimpse", "the player saw a figure watching from a distance", nowMs);
    }

    public static void recordGhostMiningAudio(ServerPlayer player, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.GHOST_MINING, ObservedAlexEventContext.Observability.AUDIO,
                "heard", "ghost_mining", "the player heard someone else mining nearby", nowMs);
    }

    public static void recordStaringEntityVisual(ServerPlayer player, long nowMs) {
        record(player, ObservedAlexEventContext.EventType.STARING_ENTITY, ObservedAlexEventContext.Observability.VISUAL,
                "seen", "staring_entity", "an animal near the player stood still and stared at them", nowMs);
    }

    private static void record(ServerPlayer player, ObservedAlexEventContext.EventType type,
                               ObservedAlexEventContext.Observability observability, String phase, String poolId,
                               String facts, long nowMs) {
        if (player == null) {
            return;
        }
        // The speaker goes in first and the set drops duplicates; the event gets an immutable
        // copy.
        Set<UUID> witnesses = new LinkedHashSet<>();
        witnesses.add(player.m_20148_());
        if (player.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer other : level.m_6907_()) {
                if (other != player && !other.m_5833_() && other.m_20270_(player) <= WITNESS_RADIUS) {
                    witnesses.add(other.m_20148_());
                }
            }
        }
        // Instance ids look like alex:behind_you#5; the key without the suffix is shared by all
        // events of a type.
        String eventKey = "alex:" + type.name().toLowerCase(java.util.Locale.ROOT);
        ObservedAlexEventContext event = new ObservedAlexEventContext(
                eventKey + "#" + NEXT_INSTANCE.getAndIncrement(), type, observability, eventKey, phase, nowMs,
                Set.copyOf(witnesses), poolId, facts);
        for (UUID witness : witnesses) {
            Deque<ObservedAlexEventContext> events = EVENTS.computeIfAbsent(witness, id -> new ArrayDeque<>());
            // The newest goes at the front, and a ninth entry pushes the oldest out from the back.
            events.addFirst(event);
            while (events.size() > MAX_EVENTS_PER_PLAYER) {
                events.removeLast();
            }
        }
    }

    /**
     * The recent event the player's words are most likely about: the newest one of the kind the
     * words point at (heard or seen), else the newest one. Null when nothing recent was observed.
     */
    static ObservedAlexEventContext selectRelevantEvent(UUID playerId, long nowMs, String text,
                                                        FinalizedConversationTurn.Source source) {
        // Walks newest to oldest, skipping events older than 180 s. When the words point at a
        // kind, the first event of that kind wins; otherwise the newest recent event is returned.
        // E.g. with [VISUAL 10 s, AUDIO 50 s], "did you hear that" gives the AUDIO one and "huh"
        // gives the VISUAL one.
        ObservedAlexEventContext.Observability preferred = AlexEventReactionRouter.preferredObservability(text);
        ObservedAlexEventContext newest = null;
        for (ObservedAlexEventContext event : events(playerId)) {
            if (nowMs - event.observedAtMs() > RELEVANT_MS) {
                continue;
            }
            if (preferred == null || event.observability() == preferred) {
                return event;
            }
            if (newest == null) {
                newest = event;
            }
        }
        return newest;
    }

    /** The scene formed by the witnesses of the player's newest recent event, or null. */
    static AlexConversationScene sceneFor(UUID playerId, long nowMs) {
        // Only the newest event is looked at; if it is older than 120 s the loop stops and null is
        // returned.
        for (ObservedAlexEventContext event : events(playerId)) {
            if (nowMs - event.observedAtMs() > SCENE_MS) {
                break;
            }
            // The mask makes the hash a non-negative long, e.g. hash -1 becomes 4294967295; more
            // than one witness makes it SHARED_EVENT.
            return new AlexConversationScene(event.eventInstanceId().hashCode() & 0xFFFFFFFFL,
                    event.witnessPlayerIds().size() > 1
                            ? AlexConversationScene.Reason.SHARED_EVENT
                            : AlexConversationScene.Reason.RECENT_EVENT,
                    event.witnessPlayerIds(), event);
        }
        return null;
    }

    /** The oldest event that is old enough to be brought back and was not brought back yet. */
    static ObservedAlexEventContext selectDelayedReminder(UUID playerId, long nowMs, Set<String> remindedInstances) {
        // Each qualifying event overwrites chosen while walking newest to oldest, so the oldest
        // one aged between 60 s and 30 min and not in remindedInstances is returned;
        // remindedInstances must not be null.
        ObservedAlexEventContext chosen = null;
        for (ObservedAlexEventContext event : events(playerId)) {
            long age = nowMs - event.observedAtMs();
            if (age >= REMINDER_MIN_AGE_MS && age <= REMINDER_MAX_AGE_MS
                    && !remindedInstances.contains(event.eventInstanceId())) {
                chosen = event;
            }
        }
        return chosen;
    }

    static String debugSummary(UUID playerId, long nowMs) {
        Deque<ObservedAlexEventContext> events = events(playerId);
        ObservedAlexEventContext newest = events.peekFirst();
        // Age is clamped at zero in case nowMs is earlier than the stored time.
        return "observedEvents=" + events.size() + (newest == null ? ""
                : " newest=" + newest.eventKey() + "/" + newest.observability().name()
                + " ageMs=" + Math.max(0L, nowMs - newest.observedAtMs()));
    }

    /**
     * Unknown or null ids get a new empty deque that isn't stored, so callers can only read from
     * it.
     */
    private static Deque<ObservedAlexEventContext> events(UUID playerId) {
        Deque<ObservedAlexEventContext> events = playerId == null ? null : EVENTS.get(playerId);
        return events == null ? new ArrayDeque<>() : events;
    }
}
