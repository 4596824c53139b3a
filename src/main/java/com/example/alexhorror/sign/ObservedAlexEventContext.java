package com.example.alexhorror.sign;

import java.util.Set;
import java.util.UUID;

/** An Alex event that players heard or saw, kept so that Alex can answer questions about it. */
record ObservedAlexEventContext(
        String eventInstanceId,
        EventType eventType,
        Observability observability,
        String eventKey,
        String eventPhase,
        long observedAtMs,
        Set<UUID> witnessPlayerIds,
        String fallbackPoolId,
        String authorizedFacts) {

    /**
     * Whether the witnesses heard the event or saw it.
     */
    enum Observability {
        AUDIO,
        VISUAL
    }

    enum EventType {
        BEHIND_YOU,
        CAVE_CRYING,
        CAVE_AMBIENCE,
        ALEX_BREATHING,
        GHOST_MINING,
        STARING_ENTITY,
        DISTANT_GLIMPSE
    }
}
