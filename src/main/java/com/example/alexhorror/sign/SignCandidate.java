package com.example.alexhorror.sign;

import java.util.List;

/** A sign that could be placed now: its origin, type, the event behind it and its authored fallback lines. */
record SignCandidate(
        SignOrigin origin,
        SignController.SignType signType,
        ObservedAlexEventContext observedEvent,
        String trackingKey,
        List<String> authoredFallbackLines,
        String intent,
        String audience) {
}
