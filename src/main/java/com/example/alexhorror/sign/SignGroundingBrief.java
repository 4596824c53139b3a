package com.example.alexhorror.sign;

import java.util.List;

/**
 * Everything a conversational sign may be grounded on: the turn it answers, how it answers, the
 * event and scene behind it, the response pack, the facts and concepts it may use and how
 * threatening it may get (1 mild .. 3 sharp).
 */
record SignGroundingBrief(
        long requestTurnId,
        SignResponseMode responseMode,
        FinalizedConversationTurn finalizedTurn,
        AlexConversationScene scene,
        ObservedAlexEventContext selectedObservedEvent,
        AlexResponsePack responsePack,
        String responsePackSource,
        List<String> allowedFacts,
        List<String> allowedConcepts,
        int threatCeiling) {
}
