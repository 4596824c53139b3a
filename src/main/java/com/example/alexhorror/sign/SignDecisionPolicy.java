/*
 * Turns the current conversation brief, a delayed observed event and an ambient sign type into at
 * most one SignCandidate, trying them in that order so a reply outranks a reminder and a reminder
 * outranks ambience. Each candidate carries a tracking key built from its source: the turn id, the
 * event instance id, the ambient type name or the scripted text's hash.
 */
package com.example.alexhorror.sign;

import java.util.List;
import java.util.Optional;

/** Picks the sign to place: a ready conversation reply first, then a delayed event reminder, then an ambient sign. */
final class SignDecisionPolicy {

    private SignDecisionPolicy() {
    }

    static Optional<SignCandidate> choose(SignGroundingBrief conversationBrief, ObservedAlexEventContext delayedEvent,
                                          SignController.SignType ambientType) {
        SignCandidate conversation = fromConversation(conversationBrief);
        if (conversation != null) {
            return Optional.of(conversation);
        }
        if (delayedEvent != null) {
            // A missing response pack for the event's pool leaves the candidate with no fallback
            // lines; the audience comes from how many players witnessed the event.
            AlexResponsePack pack = AlexResponsePack.forPool(delayedEvent.fallbackPoolId());
            return Optional.of(new SignCandidate(SignOrigin.EVENT_DELAYED, SignController.SignType.CHAT_RESPONSE,
                    delayedEvent, delayedEvent.eventInstanceId(), pack == null ? List.of() : pack.fallbackLines(),
                    "delayed_reminder", audience(delayedEvent.witnessPlayerIds().size())));
        }
        if (ambientType != null) {
            return Optional.of(new SignCandidate(SignOrigin.AMBIENT_CONTEXT, ambientType, null,
                    "ambient:" + ambientType.name(), List.of(), "ambient", "one_player"));
        }
        return Optional.empty();
    }

    /** The reply candidate for a grounded conversation, or null when the brief asks for no reply. */
    static SignCandidate fromConversation(SignGroundingBrief brief) {
        if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
            return null;
        }
        ObservedAlexEventContext event = brief.selectedObservedEvent();
        // Only a direct reply tied to an observed event is EVENT_IMMEDIATE; any other mode, or no
        // event, is CONVERSATION_OBSERVATION. Without a scene the audience counts as one player.
        return new SignCandidate(
                event != null && brief.responseMode() == SignResponseMode.DIRECT_REPLY
                        ? SignOrigin.EVENT_IMMEDIATE : SignOrigin.CONVERSATION_OBSERVATION,
                SignController.SignType.CHAT_RESPONSE,
                event,
                "turn:" + brief.requestTurnId(),
                brief.responsePack() == null ? List.of() : brief.responsePack().fallbackLines(),
                brief.responseMode().name().toLowerCase(java.util.Locale.ROOT),
                audience(brief.scene() == null ? 1 : brief.scene().participantIds().size()));
    }

    /** A scripted event's authored beat, placed as it is written. */
    static SignCandidate fromScriptedEvent(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Equal texts yield equal tracking keys.
        return new SignCandidate(SignOrigin.EVENT_IMMEDIATE, SignController.SignType.FIXED_MESSAGE, null,
                "scripted:" + Math.abs(text.hashCode()), List.of(text), "scripted_event", "one_player");
    }

    private static String audience(int participants) {
        // Two or more participants make it a group audience; zero or one is one player.
        return participants > 1 ? "nearby_active_group" : "one_player";
    }
}
