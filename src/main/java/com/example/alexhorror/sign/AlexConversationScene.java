package com.example.alexhorror.sign;

import java.util.Set;
import java.util.UUID;

/** The players who shared a recent Alex event and may be talking about it. */
record AlexConversationScene(long sceneId, Reason reason, Set<UUID> participantIds, ObservedAlexEventContext anchorEvent) {

    /**
     * Chosen from the anchor event's witness count: more than one witness makes it SHARED_EVENT.
     */
    enum Reason {
        /** Only this player witnessed the event. */
        RECENT_EVENT,
        /** Several players witnessed it together. */
        SHARED_EVENT
    }
}
