package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.regex.Pattern;

/** Sorts what a player said by what it reacts to: something heard, something seen, or a question about who is there. */
final class AlexEventReactionRouter {

    enum ReactionCategory {
        HEARD_SOMETHING,
        SAW_SOMETHING,
        ASKED_WHO,
        OTHER
    }

    /**
     * The patterns are lowercase and case-sensitive, so the text is lowercased before matching.
     */
    private static final Pattern HEARD = Pattern.compile(
            "\\b(hear|heard|hearing|sound|sounds|noise|noises|voice|crying|cry|cries|breathing|breath|whisper\\w*|footsteps|mining|digging|scream\\w*|laugh\\w*)\\b");
    private static final Pattern SAW = Pattern.compile(
            "\\b(see|saw|seen|seeing|look\\w*|stare|staring|stared|watching|watched|figure|eyes|something there|someone there)\\b");
    /**
     * Questions like "what was that" land here and point at no observability.
     */
    private static final Pattern ASKED_WHO = Pattern.compile("\\b(who|whos|what|whats|anyone|anybody|someone|somebody)\\b");

    private AlexEventReactionRouter() {
    }

    /**
     * Heard words win over seen words: "heard something looking" is HEARD_SOMETHING.
     */
    static ReactionCategory categorize(String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (HEARD.matcher(lower).find()) {
            return ReactionCategory.HEARD_SOMETHING;
        }
        if (SAW.matcher(lower).find()) {
            return ReactionCategory.SAW_SOMETHING;
        }
        return ASKED_WHO.matcher(lower).find() ? ReactionCategory.ASKED_WHO : ReactionCategory.OTHER;
    }

    /** The kind of event the words point at, or null when they point at none in particular. */
    static ObservedAlexEventContext.Observability preferredObservability(String text) {
        return switch (categorize(text)) {
            case HEARD_SOMETHING -> ObservedAlexEventContext.Observability.AUDIO;
            case SAW_SOMETHING -> ObservedAlexEventContext.Observability.VISUAL;
            default -> null;
        };
    }
}
