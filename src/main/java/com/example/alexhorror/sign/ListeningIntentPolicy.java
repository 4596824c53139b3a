/*
 * Turns one heard line into an open-or-ignore decision by adding fixed bonuses to a base relevance
 * score, scaling voice input by recognition confidence and comparing the result with OPEN_MIN. The
 * reason string names each bonus that applied, in the order checked.
 */
package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.regex.Pattern;

/** Scores a heard line for whether Alex should keep listening to it (open a listening ticket). */
final class ListeningIntentPolicy {

    enum Action {
        OPEN_TICKET,
        IGNORE
    }

    record InputDecision(Action action, String reason, double relevanceScore) {
    }

    private static final double OPEN_MIN = 0.5D;
    private static final Pattern QUESTION = Pattern.compile("\\?$|^(who|what|where|why|how|is|are|do|did|can|will)\\b");
    private static final Pattern THREAT = Pattern.compile(
            "\\b(alone|dark|cave|mine|scared|afraid|run|heard|sound|someone|watching|behind|forest)\\b");

    private ListeningIntentPolicy() {
    }

    static InputDecision classify(String message, boolean voice, double confidence, boolean inCaveOrNight, String focus) {
        String text = message == null ? "" : ConversationTurnBuffer.sanitizeFragmentForTurn(message).toLowerCase(Locale.ROOT);
        // Null, blank or near-empty input (fewer than two letters after sanitizing) is ignored
        // with score zero.
        if (text.chars().filter(Character::isLetter).count() < 2) {
            return new InputDecision(Action.IGNORE, "empty", 0.0D);
        }
        // Worked examples: chat "alex?" scores 0.35 + 0.3 + 0.2 = 0.85 and opens; "nice house"
        // stays at 0.35 and is ignored. All bonuses together reach 1.1, hence the cap below.
        double score = 0.35D;
        StringBuilder reason = new StringBuilder("base");
        if (DirectInvocationPolicy.mentionsAlexName(text)) {
            score += 0.3D;
            reason.append("+name");
        }
        if (QUESTION.matcher(text).find()) {
            score += 0.2D;
            reason.append("+question");
        }
        if (THREAT.matcher(text).find()) {
            score += 0.15D;
            reason.append("+threat");
        }
        if (inCaveOrNight) {
            score += 0.05D;
            reason.append("+cave_or_night");
        }
        if (focus != null && !focus.isBlank() && text.contains(focus)) {
            score += 0.05D;
            reason.append("+focus");
        }
        // Confidence is clamped to 0..1 first; voice "who is there" at confidence 0.6 gives (0.35
        // + 0.2) * 0.6 = 0.33, below 0.5, so it is ignored.
        if (voice) {
            score *= Math.max(0.0D, Math.min(1.0D, confidence));
        }
        score = Math.min(1.0D, score);
        return new InputDecision(score >= OPEN_MIN ? Action.OPEN_TICKET : Action.IGNORE, reason.toString(), score);
    }
}
