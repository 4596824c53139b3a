package com.example.alexhorror.sign;

import com.example.alexhorror.ServerScopedState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/** Everything about Alex's sign voice that is NOT model sampling: the prompts, the guards,
 *  the length budget, and approach shifting. All statics. Approaches never repeat within the
 *  last two signs per player. */
final class SignVoice {

    /** The stable system prompt. */
    static final String SYSTEM_PROMPT = """
        You write the text of one Minecraft sign that Alex leaves for a player.
        Alex has been around this player's world. Her signs are plain notes. The fear comes from what she knows, never from how she phrases it.

        How the signs sound:
        - 1 to 6 words. One word is fine ("no").
        - lowercase, apostrophes optional (dont, didnt, im), no period at the end. a question mark is fine.
        - correct grammar. casual, never broken.
        - never write the name Alex. "i" is fine but not every time.
        - not conversational: no chatting, no narrating what the player just did or typed back to them.
        - never explain, never describe your own mystery.
        - never just report a fact back (you have 3, you died recently). say what it means for them: a threat, a warning or a jab.
        - a one or two word sign must still make sense on its own.
        - after the player died you may mock them with a sad face: you died :(
        - when the player said something, the sign answers what they said. only mention a friend when their words are about that friend.
        - follow the APPROACH given with the facts. it decides the angle of this one sign.

        Truth rule: only mention things listed under TRUE FACTS. Do not assume doors, rooms, storage, items, places or people that are not listed. If you mention another player, use exactly the name given in the facts. Only question whether someone is real or fake when the facts mention a fake copy.

        Banned: the world acting like a person (the cave noticed you), abstract words (dark, shadows, silence, echoes, void), gamer words (logged off, online, server), mirrored lines, riddles, "not X but Y", em dashes, ellipses.

        Examples of the voice:
        plain answer: player said "what do you want" -> your iron
        plain answer: player said "what do you want" -> nothing yet
        mocking: player said "this mod isnt even scary" -> not yet
        we/they: player said "hello?" -> we heard you
        someone: player said "what was that noise" -> someone was breathing nearby
        warning: player said "whos there" -> dont turn around
        one word: player said "anyone else here" -> no
        identity doubt: facts say a fake copy of jake appeared, player said "jake?" -> that was not jake
        remember: facts say the player cares about richard, a villager they named -> richard still waits for you
        warning: player said nothing, they mined diamonds -> greed will destroy you
        mocking: player said nothing, they died recently -> you died :(

        Reply with only the sign text.""";

    /** Upper bound on the number of words a sign may have. */
    private static final int MAX_WORDS = 10;

    /** How many recent approaches a player's signs must avoid repeating. */
    private static final int RECENT_APPROACHES = 2;

    /**
     * The angle of a single sign, each with a pick weight and the instruction passed to the model.
     */
    enum Approach {
        /** Answer what was said, like you are not hiding anything. */
        PLAIN(30, "plain answer: say plainly what this means for them, like you are not hiding anything."),
        /** Mock what the player said, lightly cruel. */
        MOCKING(12, "mocking: turn their words back on them, lightly cruel, using a true fact."),
        /** "we"/"they" wording. */
        PLURAL(14, "we/they: speak as more than one of you (we, they), as if others are here too."),
        /** Point at a presence without an identity. */
        SOMEONE(8, "someone: point at a presence near them without saying who."),
        /** A flat warning or instruction. */
        WARNING(16, "warning: a short instruction or warning."),
        /** One or two words. */
        ONE_WORD(12, "one word: answer in one or two words."),
        /** Who is really who - only offered when identity facts are available. */
        IDENTITY(8, "identity doubt: make them doubt who someone really is, using only the identity facts."),
        /** Bring up what the player cares about, by its real name. */
        REMEMBER(30, "remember: bring up the one thing the facts say the player cares about, by its name, as if you have been near it too.");

        /**
         * Relative pick weight. All eight weights sum to 130, or 92 when neither IDENTITY nor
         * REMEMBER is eligible.
         */
        final int weight;
        final String instruction;

        Approach(int weight, String instruction) {
            this.weight = weight;
            this.instruction = instruction;
        }
    }

    /** Recently used approaches per player, at most the last two. Cleared on server stop. */
    private static final Map<UUID, Deque<Approach>> RECENT =
            ServerScopedState.clearedOnServerStop(new HashMap<>());

    private SignVoice() {
    }

    /**
     * Rolls the next approach for a player: weighted by the table above, excluded when it is one
     * of the last two used, {@link Approach#IDENTITY} only when identity-eligible and
     * {@link Approach#REMEMBER} only when memory-eligible. Records the pick in the player's recent window.
     */
    static Approach pick(UUID playerId, boolean identityEligible, boolean memoryEligible, Random random) {
        // The deque is created on first use and kept for the player until the map is cleared. It
        // holds at most RECENT_APPROACHES entries, oldest first.
        Deque<Approach> recent = RECENT.computeIfAbsent(playerId, id -> new ArrayDeque<>());
        List<Approach> pool = new ArrayList<>();
        int total = 0;
        for (Approach approach : Approach.values()) {
            if (approach == Approach.IDENTITY && !identityEligible) {
                continue;
            }
            if (approach == Approach.REMEMBER && !memoryEligible) {
                continue;
            }
            // At most two approaches are excluded here and six are always eligible, so the pool
            // keeps at least four entries and total is never zero when nextInt is called.
            if (recent.contains(approach)) {
                continue;
            }
            pool.add(approach);
            total += approach.weight;
        }
        // Weighted roll; the last pooled approach is the fallback.
        int roll = random.nextInt(total);
        // Roll is always below total, so the loop below always sets chosen. This preset only gives
        // the variable a value.
        Approach chosen = pool.get(pool.size() - 1);
        // Example: pool MOCKING 12, PLURAL 14, SOMEONE 8, ONE_WORD 12 gives total 46. Roll 20
        // drops to 8 after MOCKING and to -6 after PLURAL, so PLURAL is chosen.
        for (Approach approach : pool) {
            roll -= approach.weight;
            if (roll < 0) {
                chosen = approach;
                break;
            }
        }
        // Append before trimming so the window ends up as the two most recent picks, this one
        // included.
        recent.addLast(chosen);
        while (recent.size() > RECENT_APPROACHES) {
            recent.removeFirst();
        }
        return chosen;
    }

    /** The per-sign user prompt: true facts, this sign's approach, and the player's message (or
     *  the absence of one). */
    static String userPrompt(List<String> facts, String playerSaid, Approach approach) {
        // With no facts the header is still written, followed directly by the approach line.
        StringBuilder prompt = new StringBuilder("TRUE FACTS:\n");
        for (String fact : facts) {
            prompt.append("- ").append(fact).append('\n');
        }
        prompt.append("APPROACH: ").append(approach.instruction).append('\n');
        // Null, empty and whitespace-only messages all take the said-nothing branch. Otherwise
        // surrounding whitespace is trimmed before quoting.
        if (playerSaid != null && !playerSaid.isBlank()) {
            prompt.append("The player just said: \"").append(playerSaid.trim()).append("\"\n");
        } else {
            prompt.append("The player said nothing. Leave a sign for them now, based only on the facts.\n");
        }
        return prompt.append("Write the sign.").toString();
    }

    /**
     * line is null when the text was rejected. reason is always set: "accepted", or a code such as
     * "length" or "banned:dark".
     */
    record Guarded(String line, String reason) {
        boolean accepted() {
            return line != null;
        }
    }

    /**
     * Applied to the lowercased line: apostrophes stay inside a word ("didn't"), and any other
     * character splits words.
     */
    private static final Pattern WORD = Pattern.compile("[a-z0-9']+");

    /** Abstract, gamer and system vocabulary that must never reach a sign. */
    private static final Set<String> BANNED_WORDS = Set.of(
            "alex", "dark", "darkness", "shadow", "shadows", "silence", "echo", "echoes",
            "void", "abyss", "logged", "online", "offline", "server", "minecraft", "chatgpt", "ai");

    /** A sign must not invent a room or a location. A line naming one is accepted only when the
     *  same word appears in the TRUE FACTS. */
    private static final Set<String> GROUNDED_ONLY_WORDS = Set.of(
            "door", "doors", "basement", "storage", "room", "attic", "hallway", "bedroom",
            "kitchen", "window", "windows", "chest", "chests", "bed", "stairs");

    /**
     * Post-generation guard: first line only, no dashes or ellipses, a bounded word count,
     * no banned words and no invented places or numbers. Returns the cleaned lowercase line,
     * or a non-accepted result with the reason.
     */
    static Guarded guard(String raw, List<String> facts) {
        if (raw == null || raw.isBlank()) {
            return new Guarded(null, "blank");
        }
        // Leading blank lines go with the first strip, so this takes the first non-empty line.
        // Later lines are dropped, not rejected.
        String line = raw.strip().lines().findFirst().orElse("").strip().toLowerCase(Locale.ROOT);
        // Runs after lowercasing, so "Sign: " also matches. Only one leading label is removed.
        line = line.replaceAll("^(sign|text|answer)\\s*:\\s*", "");
        line = line.replaceAll("^[\"'`]+|[\"'`]+$", "").strip();
        // Checked before trailing periods are dropped, so "wait..." is rejected instead of passing
        // as "wait". A plain hyphen is not checked.
        if (line.contains("—") || line.contains("...") || line.contains("…")) {
            return new Guarded(null, "dash_or_ellipsis");
        }
        // Trailing question marks survive; only periods and exclamation marks are dropped.
        line = line.replaceAll("[.!]+$", "").strip();
        if (line.isEmpty()) {
            return new Guarded(null, "blank");
        }
        List<String> words = WORD.matcher(line).results().map(MatchResult::group).toList();
        // Up to ten words pass here even though the prompt asks for at most six. A line of only
        // punctuation such as "?" has no words and fails here.
        if (words.isEmpty() || words.size() > MAX_WORDS) {
            return new Guarded(null, "length");
        }
        // Every grounding test below runs against this one lowercased string.
        String factText = String.join(" ", facts).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (BANNED_WORDS.contains(word)) {
                return new Guarded(null, "banned:" + word);
            }
            // Plain substring test: "bed" counts as grounded when any fact contains "bedroom".
            if (GROUNDED_ONLY_WORDS.contains(word) && !factText.contains(word)) {
                return new Guarded(null, "invented:" + word);
            }
            // Only all-digit words reach the regex, so they splice in as-is. The word boundaries
            // stop "3" matching inside "30". Mixed words such as "3am" skip this test.
            if (word.chars().allMatch(Character::isDigit) && !factText.matches("(?s).*\\b" + word + "\\b.*")) {
                return new Guarded(null, "invented_number:" + word);
            }
        }
        // A sign may only claim something is real/fake if a fake copy fact justifies it.
        if ((words.contains("real") || words.contains("fake")) && !factText.contains("fake copy")) {
            return new Guarded(null, "identity_without_facts");
        }
        return new Guarded(line, "accepted");
    }
}
