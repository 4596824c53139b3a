package com.example.alexhorror.sign;

import java.util.Locale;

/** One-line listening status for the debug command. */
final class SignListeningDebugView {

    private SignListeningDebugView() {
    }

    static String noTicket(int approvedBacklog, long cooldownRemainingMs, String intentStatus, String llmStatus) {
        return "listening=none approvedVoiceBacklog=" + approvedBacklog + ", cooldownMs=" + cooldownRemainingMs
                + ", " + intentStatus + ", " + llmStatus;
    }

    static String activeTicket(String source, double relevance, long ageMs, long expiresInMs, String intentBand,
                               String intentReason, Double intentScore, Double threshold, long intentReadyInMs,
                               int approvedBacklog, long cooldownRemainingMs, String intentStatus, String llmStatus) {
        return "listening=" + source + " relevance=" + format(relevance) + " ageMs=" + ageMs
                + " expiresInMs=" + expiresInMs + ", intent=" + intentBand + "/" + intentReason
                + " score=" + (intentScore == null ? "none" : format(intentScore))
                + " threshold=" + (threshold == null ? "none" : format(threshold))
                + " readyInMs=" + intentReadyInMs + ", approvedVoiceBacklog=" + approvedBacklog
                + ", cooldownMs=" + cooldownRemainingMs + ", " + intentStatus + ", " + llmStatus;
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
