package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.regex.Pattern;

/** Whether a player called Alex by name, asked about something that just happened, or keeps calling her. */
final class DirectInvocationPolicy {

    /** A second name call within this long counts as calling her again. */
    private static final long REPEATED_NAME_CALL_WINDOW_MS = 90_000L;

    /**
     * Word boundaries stop longer words such as "alexa" or "malex" from counting. The text is
     * lowercased before matching, so the pattern is lowercase only.
     */
    private static final Pattern ALEX_NAME = Pattern.compile("\\balex\\b");
    private static final Pattern EVENT_QUESTION = Pattern.compile(
            "\\b(what|who) ?(was|is|s)? (that|this|it)\\b"
                    + "|\\bwhat (the hell|the heck|happened)\\b"
                    + "|\\bdid (you|u|anyone|anybody) (hear|see)\\b"
                    + "|\\b(heard|hear|saw|see) (that|something|someone)\\b"
                    + "|\\bwas that (you|alex)\\b");

    private DirectInvocationPolicy() {
    }

    static boolean mentionsAlexName(String text) {
        return text != null && ALEX_NAME.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    static boolean isEventQuestion(String text) {
        if (text == null) {
            return false;
        }
        // Apostrophes are dropped so "what's that" becomes "whats that", which the optional "s"
        // branch matches. Whitespace runs collapse, so each space in the pattern stands for
        // exactly one.
        String lower = text.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("\\s+", " ");
        return EVENT_QUESTION.matcher(lower).find();
    }

    static boolean isRepeatedDirectNameCall(Long lastNameCallAtMs, long nowMs) {
        // The window is inclusive: a call exactly 90 s after the last still counts as repeated.
        // Null means there was no earlier call.
        return lastNameCallAtMs != null && nowMs - lastNameCallAtMs <= REPEATED_NAME_CALL_WINDOW_MS;
    }
}
