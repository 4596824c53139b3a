/*
 * Holds fixed response packs: seven keyed by event pool id and three keyed by response mode.
 * forPool finds the pack for an event's pool and generic the pack for a mode; both return null
 * when no pack exists and never build new ones.
 */
package com.example.alexhorror.sign;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What Alex may say about one kind of event: the moves, the words, and authored lines when the model is silent. */
record AlexResponsePack(String id, List<String> allowedMoves, List<String> allowedVocabulary, List<String> fallbackLines) {

    /**
     * The keys match the pool ids that AlexEventObservationService records, and each pack repeats
     * its key as its id.
     */
    private static final Map<String, AlexResponsePack> EVENT_PACKS = Map.of(
            "behind_you", new AlexResponsePack("behind_you", List.of("confirm_presence", "warn"),
                    List.of("behind", "close", "turn"), List.of("i was right behind you", "you heard me", "dont look back")),
            "cave_crying", new AlexResponsePack("cave_crying", List.of("warn", "lure"),
                    List.of("crying", "lost", "down"), List.of("that was not an animal", "dont follow the crying", "someone is lost down there")),
            "cave_ambience", new AlexResponsePack("cave_ambience", List.of("warn"),
                    List.of("cave", "down", "alone"), List.of("you are not alone down here", "keep your torch close")),
            "alex_breathing", new AlexResponsePack("alex_breathing", List.of("confirm_presence", "mock"),
                    List.of("breathing", "close", "near"), List.of("that was me", "closer than you think")),
            "ghost_mining", new AlexResponsePack("ghost_mining", List.of("confirm_presence", "warn"),
                    List.of("mining", "digging", "ore"), List.of("that wasnt you mining", "someone else is digging")),
            "staring_entity", new AlexResponsePack("staring_entity", List.of("warn", "mock"),
                    List.of("watching", "staring", "eyes"), List.of("they were watching you", "it didnt blink")),
            "distant_glimpse", new AlexResponsePack("distant_glimpse", List.of("confirm_presence"),
                    List.of("saw", "watching", "there"), List.of("you saw me", "i was watching from there")));

    /**
     * Generic packs carry no vocabulary; SignResponseMode.NONE has no entry, so generic returns
     * null for it.
     */
    private static final Map<SignResponseMode, AlexResponsePack> GENERIC_PACKS = Map.of(
            SignResponseMode.DIRECT_INVOCATION, new AlexResponsePack("generic_direct_invocation",
                    List.of("answer_call", "mock", "warn"), List.of(),
                    List.of("you called", "i heard my name", "stop saying my name", "im here")),
            SignResponseMode.DIRECT_REPLY, new AlexResponsePack("generic_direct_reply",
                    List.of("answer", "warn"), List.of(), List.of("you already know", "it was not the wind")),
            SignResponseMode.CONVERSATION_ECHO, new AlexResponsePack("generic_conversation_echo",
                    List.of("echo"), List.of(), List.of("we heard you", "keep talking")));

    /** The pack for an event's fallback pool, or null when the pool has none. */
    static AlexResponsePack forPool(String poolId) {
        // The pool id is lowercased before lookup, so "Cave_Crying" finds the cave_crying pack;
        // unknown pools give null.
        return poolId == null ? null : EVENT_PACKS.get(poolId.toLowerCase(Locale.ROOT));
    }

    /** The generic pack for a response mode, or null for {@link SignResponseMode#NONE}. */
    static AlexResponsePack generic(SignResponseMode mode) {
        // The map comes from Map.of, whose get throws NullPointerException on a null key, so mode
        // must not be null.
        return GENERIC_PACKS.get(mode);
    }
}
