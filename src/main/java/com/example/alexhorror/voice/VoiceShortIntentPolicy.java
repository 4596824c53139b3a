package com.example.alexhorror.voice;

import java.util.Locale;
import java.util.Set;

/**
 * Short spoken phrases that carry clear intent (a greeting, a question to Alex, a plea): they may
 * pass although they are below the token-count and confidence floors for ordinary speech.
 */
public final class VoiceShortIntentPolicy {
    private static final double MIN_CONFIDENCE = 0.35;
    private static final int MAX_TOKENS = 4;
    private static final Set<String> PHRASES = Set.of(
            "hello", "hi", "hey", "who are you", "where are you", "what do you want", "what are you",
            "leave me alone", "go away", "stop", "help", "help me", "i see you", "are you there",
            "yes", "no", "why", "run", "behind me", "please stop", "who is there");

    private VoiceShortIntentPolicy() {
    }

    public static boolean isHighSignalTranscript(String transcript, double confidence) {
        // A null transcript or confidence below 0.35 is rejected before any text work.
        if (transcript == null || confidence < MIN_CONFIDENCE) {
            return false;
        }
        // Example: "Hey, Alex!!" lowercases, turns punctuation into spaces, trims and collapses to
        // "hey alex", which is two tokens.
        String normalized = transcript.toLowerCase(Locale.ROOT).replaceAll("[^a-z' ]", " ").trim().replaceAll(" +", " ");
        if (normalized.isEmpty() || normalized.split(" ").length > MAX_TOKENS) {
            return false;
        }
        // Any phrase of up to four words containing "alex" as a whole word passes, such as "alex
        // are you there"; "alexa" does not.
        return PHRASES.contains(normalized) || normalized.matches("(.* )?alex( .*)?");
    }
}
