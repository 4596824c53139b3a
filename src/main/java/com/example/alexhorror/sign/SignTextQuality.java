/*
 * Classifies candidate sign text by word lists after one shared normalization. normalizeForQuality
 * reduces text to lower-case letters, digits and single spaces. Each check then matches the result
 * against fixed sets of generic replies, worn templates, abstract words or stop words.
 */
package com.example.alexhorror.sign;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Judges sign lines: generic, worn-out, abstract or parroting lines count as low quality. */
final class SignTextQuality {

    private static final Set<String> GENERIC = Set.of(
            "hello", "hi", "hey", "ok", "okay", "hmm", "i know", "who knows", "maybe", "interesting",
            "i see", "im here", "i am here", "yes i am", "what");
    private static final Set<String> STALE_TEMPLATES = Set.of(
            "i see you", "im watching you", "i am watching you", "im always watching", "you are not alone",
            "behind you", "turn around", "look behind you", "dont turn around", "i am watching");
    private static final Set<String> ABSTRACT_WORDS = Set.of(
            "dark", "darkness", "shadow", "shadows", "silence", "echo", "echoes", "void", "abyss", "whispers");
    private static final Set<String> STOP_WORDS = Set.of(
            "the", "and", "you", "are", "was", "were", "what", "that", "this", "there", "here", "with", "have",
            "has", "for", "not", "but", "its", "your", "yours", "who", "why", "how", "did", "does", "can",
            "will", "just", "they", "them", "then", "than", "from", "into", "about", "alex", "hey", "hello");

    private SignTextQuality() {
    }

    /** Lower case letters, digits and single spaces only. */
    static String normalizeForQuality(String text) {
        if (text == null) {
            return "";
        }
        // Apostrophes are removed before other symbols become spaces, so "Don't LOOK!" becomes
        // "dont look". Letters outside a-z, such as accented ones, also turn into spaces.
        return text.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ").trim();
    }

    static boolean isVeryGenericResponse(String response) {
        String normalized = normalizeForQuality(response);
        // An empty normalized text also counts as generic.
        return normalized.isEmpty() || GENERIC.contains(normalized);
    }

    static boolean isStaleTemplateResponse(String response) {
        return STALE_TEMPLATES.contains(normalizeForQuality(response));
    }

    /**
     * Expects text that is already normalized. A single abstract word anywhere is enough, so "the
     * void calls" returns true.
     */
    static boolean isAbstractLowImpactLine(String normalizedResponse) {
        if (normalizedResponse == null) {
            return false;
        }
        for (String word : normalizedResponse.split(" ")) {
            if (ABSTRACT_WORDS.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** A reply is low quality when it is empty, generic, or only repeats what the player said. */
    static boolean isLowQualityConversationalReply(String originalMessage, String response) {
        String reply = normalizeForQuality(response);
        if (reply.isEmpty() || isVeryGenericResponse(reply)) {
            return true;
        }
        String original = normalizeForQuality(originalMessage);
        // Containment is a plain substring test, applied only to replies longer than 8 characters.
        // Against "where did you put my diamonds", the reply "my diamonds" is low quality, while
        // "no" is never checked.
        return !original.isEmpty() && (original.equals(reply) || (reply.length() > 8 && original.contains(reply)));
    }

    /** The content words of a text, in order. */
    static Set<String> extractKeywords(String text) {
        Set<String> keywords = new LinkedHashSet<>();
        for (String word : normalizeForQuality(text).split(" ")) {
            // Keeps words of three or more characters that are not in STOP_WORDS, first occurrence
            // only. "Hey Alex, where are the diamonds?" gives "where" and "diamonds".
            if (word.length() >= 3 && !STOP_WORDS.contains(word)) {
                keywords.add(word);
            }
        }
        return keywords;
    }
}
