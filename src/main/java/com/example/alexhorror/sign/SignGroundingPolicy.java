package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;

/** Builds the grounding brief for a finalized turn from its intent decision, event and scene. */
final class SignGroundingPolicy {

    private SignGroundingPolicy() {
    }

    static SignGroundingBrief build(FinalizedConversationTurn turn, AlexConversationIntentPolicy.Decision decision,
                                    ObservedAlexEventContext observedEvent, AlexConversationScene scene) {
        SignResponseMode mode = decision == null ? SignResponseMode.NONE : switch (decision.classification()) {
            case DIRECT_INVOCATION -> SignResponseMode.DIRECT_INVOCATION;
            case DIRECT_ADDRESS -> SignResponseMode.DIRECT_REPLY;
            case CONVERSATION_ECHO_CANDIDATE -> SignResponseMode.CONVERSATION_ECHO;
            default -> SignResponseMode.NONE;
        };
        ObservedAlexEventContext event = observedEvent != null ? observedEvent
                : scene == null ? null : scene.anchorEvent();
        AlexResponsePack pack = event == null ? null : AlexResponsePack.forPool(event.fallbackPoolId());
        String packSource = pack == null ? "generic_" + mode.name().toLowerCase(java.util.Locale.ROOT)
                : "event_pool:" + event.fallbackPoolId();
        if (pack == null) {
            pack = AlexResponsePack.generic(mode);
        }
        List<String> facts = new ArrayList<>();
        if (event != null && event.authorizedFacts() != null && !event.authorizedFacts().isBlank()) {
            facts.add(event.authorizedFacts());
        }
        String text = turn == null ? "" : turn.combinedText();
        int threatCeiling = switch (mode) {
            case DIRECT_REPLY -> 3;
            case DIRECT_INVOCATION -> 2;
            default -> 1;
        };
        return new SignGroundingBrief(turn == null ? -1L : turn.turnId(), mode, turn, scene, event, pack, packSource,
                List.copyOf(facts), List.copyOf(SignTextQuality.extractKeywords(text)), threatCeiling);
    }
}
