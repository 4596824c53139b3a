/*
 * Sorts one finished speech turn into a Classification with a reason code and a confidence, plus
 * whether it opens a listening ticket and whether a reply may come at once. classify checks in a
 * fixed order, and the first rule that matches wins: fewer than two letters, Alex's name, a
 * question or reference about the observed event, shared-scene talk, then ambient chatter.
 */
package com.example.alexhorror.sign;

/**
 * Decides what a finalized turn is to Alex: her name called, a question about an event the player
 * witnessed, talk among the witnesses of a shared event, or chatter that is none of her business.
 */
public final class AlexConversationIntentPolicy {

    public enum Classification {
        DIRECT_INVOCATION,
        DIRECT_ADDRESS,
        CONVERSATION_ECHO_CANDIDATE,
        AMBIENT_CHATTER,
        NOISE
    }

    public record Decision(
            Classification classification,
            String reasonCode,
            double confidence,
            boolean opensListeningTicket,
            boolean immediateReplyAllowed) {
    }

    private AlexConversationIntentPolicy() {
    }

    static Decision classify(FinalizedConversationTurn turn, ObservedAlexEventContext observedEvent,
                             AlexConversationScene scene, long nowMs, boolean repeatedDirectNameCall) {
        String text = turn == null ? "" : ConversationTurnBuffer.sanitizeFragmentForTurn(turn.combinedText());
        // Letters are counted after markers are stripped, so "[music] a" leaves one letter and is
        // NOISE.
        if (text.chars().filter(Character::isLetter).count() < 2) {
            return new Decision(Classification.NOISE, "empty_turn", 0.0D, false, false);
        }
        // Name calls open a ticket but never allow an immediate reply, even when they also ask
        // about an event.
        if (DirectInvocationPolicy.mentionsAlexName(text)) {
            return repeatedDirectNameCall
                    ? new Decision(Classification.DIRECT_INVOCATION, "repeated_name_call", 0.97D, true, false)
                    : new Decision(Classification.DIRECT_INVOCATION, "name_call", 0.92D, true, false);
        }
        if (observedEvent != null) {
            if (DirectInvocationPolicy.isEventQuestion(text)) {
                return new Decision(Classification.DIRECT_ADDRESS, "event_question", 0.86D, true, true);
            }
            ObservedAlexEventContext.Observability pointedAt = AlexEventReactionRouter.preferredObservability(text);
            // A reference counts only when the words point at the same kind as the event, e.g. "i
            // heard it" after an AUDIO event.
            if (pointedAt == observedEvent.observability()) {
                return new Decision(Classification.DIRECT_ADDRESS, "event_reference", 0.8D, true, true);
            }
        }
        if (scene != null && scene.reason() == AlexConversationScene.Reason.SHARED_EVENT) {
            return new Decision(Classification.CONVERSATION_ECHO_CANDIDATE, "shared_scene_talk", 0.74D, true, true);
        }
        // The reason code tells apart "no event at all" from a remark unrelated to the event.
        return new Decision(Classification.AMBIENT_CHATTER,
                observedEvent == null ? "no_observed_event" : "not_about_event", 0.3D, false, false);
    }
}
