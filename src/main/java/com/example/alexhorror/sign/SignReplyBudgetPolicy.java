package com.example.alexhorror.sign;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How often Alex may answer: one reply per event instance, one echo per scene, a cooldown per
 * player for each kind of reply, and a world-wide gap between any two conversational replies.
 */
final class SignReplyBudgetPolicy {

    record BudgetDecision(boolean allowed, String reason) {
    }

    private SignReplyBudgetPolicy() {
    }

    static Set<Long> newSceneEchoSet() {
        return ConcurrentHashMap.newKeySet();
    }

    static Set<String> newEventReplyInstanceSet() {
        return ConcurrentHashMap.newKeySet();
    }

    static BudgetDecision evaluate(SignGroundingBrief brief,
                                   Map<UUID, Long> lastDirectConversationReplyAtMs,
                                   Map<UUID, Long> lastDirectInvocationReplyAtMs,
                                   Set<String> eventReplyInstancesWithReply,
                                   Set<Long> scenesWithConversationEcho,
                                   long nowMs,
                                   long directConversationCooldownMs,
                                   long directInvocationCooldownMs,
                                   long lastWorldConversationReplyAtMs,
                                   long worldConversationCooldownMs) {
        if (brief == null || brief.responseMode() == SignResponseMode.NONE || brief.finalizedTurn() == null) {
            return new BudgetDecision(false, "no_response_mode");
        }
        if (nowMs - lastWorldConversationReplyAtMs < worldConversationCooldownMs) {
            return new BudgetDecision(false, "world_reply_cooldown");
        }
        UUID playerId = brief.finalizedTurn().speakerId();
        return switch (brief.responseMode()) {
            case DIRECT_INVOCATION -> coolingDown(lastDirectInvocationReplyAtMs.get(playerId), nowMs, directInvocationCooldownMs)
                    ? new BudgetDecision(false, "direct_invocation_cooldown")
                    : new BudgetDecision(true, "allowed");
            case DIRECT_REPLY -> {
                if (brief.selectedObservedEvent() != null
                        && eventReplyInstancesWithReply.contains(brief.selectedObservedEvent().eventInstanceId())) {
                    yield new BudgetDecision(false, "event_already_answered");
                }
                yield coolingDown(lastDirectConversationReplyAtMs.get(playerId), nowMs, directConversationCooldownMs)
                        ? new BudgetDecision(false, "direct_reply_cooldown")
                        : new BudgetDecision(true, "allowed");
            }
            case CONVERSATION_ECHO -> brief.scene() != null && scenesWithConversationEcho.contains(brief.scene().sceneId())
                    ? new BudgetDecision(false, "scene_already_echoed")
                    : new BudgetDecision(true, "allowed");
            default -> new BudgetDecision(false, "no_response_mode");
        };
    }

    static void recordSuccess(SignGroundingBrief brief,
                              Map<UUID, Long> lastDirectConversationReplyAtMs,
                              Map<UUID, Long> lastDirectInvocationReplyAtMs,
                              Set<String> eventReplyInstancesWithReply,
                              Set<Long> scenesWithConversationEcho,
                              long nowMs) {
        if (brief == null || brief.finalizedTurn() == null) {
            return;
        }
        UUID playerId = brief.finalizedTurn().speakerId();
        switch (brief.responseMode()) {
            case DIRECT_INVOCATION -> lastDirectInvocationReplyAtMs.put(playerId, nowMs);
            case DIRECT_REPLY -> lastDirectConversationReplyAtMs.put(playerId, nowMs);
            default -> {
            }
        }
        if (brief.selectedObservedEvent() != null) {
            eventReplyInstancesWithReply.add(brief.selectedObservedEvent().eventInstanceId());
        }
        if (brief.scene() != null) {
            scenesWithConversationEcho.add(brief.scene().sceneId());
        }
    }

    private static boolean coolingDown(Long lastAtMs, long nowMs, long cooldownMs) {
        return lastAtMs != null && nowMs - lastAtMs < cooldownMs;
    }
}
