/*
 * Keeps a bounded, time-stamped history of sign outcomes per player in a map the caller owns and
 * passes in. It also keeps three process-wide counters for the intent director. recordOutcome
 * writes to that map and getRecentStats reads it back, counting only entries inside a time window.
 * formatIntentStatus prints the counters on one line.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts sign outcomes per player (contextual or fallback-like) and the listening intent director's triggers. */
final class SignTelemetry {

    /**
     * One placed sign. The two flags are set independently, so one outcome can count as
     * fallback-like, contextual, both or neither.
     */
    record Outcome(long atMs, boolean fallbackLike, boolean contextual) {
    }

    static final class OutcomeStats {
        final int total;
        final int fallback;
        final int contextual;

        OutcomeStats(int total, int fallback, int contextual) {
            this.total = total;
            this.fallback = fallback;
            this.contextual = contextual;
        }

        /**
         * An empty window gives 0.0 instead of dividing by zero. For example, 3 fallbacks out of
         * 12 gives 0.25.
         */
        double fallbackRatio() {
            return total == 0 ? 0.0D : (double) fallback / total;
        }
    }

    private static final int MAX_OUTCOMES_PER_PLAYER = 64;
    /**
     * These are static atomics shared by every caller, and nothing here resets them.
     */
    private static final AtomicInteger WINDOWS_OPENED = new AtomicInteger();
    private static final AtomicInteger IMMEDIATE_TRIGGERS = new AtomicInteger();
    private static final AtomicInteger DELAYED_TRIGGERS = new AtomicInteger();

    private SignTelemetry() {
    }

    static void recordOutcome(Map<UUID, Deque<Outcome>> history, UUID playerId, boolean fallbackLike,
                              boolean contextual, long nowMs) {
        Deque<Outcome> outcomes = history.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        outcomes.addLast(new Outcome(nowMs, fallbackLike, contextual));
        // Trims from the oldest end so at most 64 outcomes remain per player; recording the 65th
        // drops the first.
        while (outcomes.size() > MAX_OUTCOMES_PER_PLAYER) {
            outcomes.removeFirst();
        }
    }

    static OutcomeStats getRecentStats(Map<UUID, Deque<Outcome>> history, UUID playerId, long windowMs, long nowMs) {
        int total = 0;
        int fallback = 0;
        int contextual = 0;
        for (Outcome outcome : history.getOrDefault(playerId, new ArrayDeque<>())) {
            // The window is inclusive: with windowMs 60000 and nowMs 61000, an outcome at 1000
            // still counts. A player with no history gets all zeros.
            if (nowMs - outcome.atMs() <= windowMs) {
                total++;
                fallback += outcome.fallbackLike() ? 1 : 0;
                contextual += outcome.contextual() ? 1 : 0;
            }
        }
        return new OutcomeStats(total, fallback, contextual);
    }

    static void recordIntentWindowOpened() {
        WINDOWS_OPENED.incrementAndGet();
    }

    static void recordIntentImmediateTrigger() {
        IMMEDIATE_TRIGGERS.incrementAndGet();
    }

    static void recordIntentDelayedTrigger() {
        DELAYED_TRIGGERS.incrementAndGet();
    }

    static String formatIntentStatus(boolean enabled) {
        return "intentDirector=" + (enabled ? "on" : "off") + " windows=" + WINDOWS_OPENED.get()
                + " immediate=" + IMMEDIATE_TRIGGERS.get() + " delayed=" + DELAYED_TRIGGERS.get();
    }
}
