package com.example.alexhorror.sign;

import com.example.alexhorror.AlexWorldContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Authored sign lines per sign type, which types fit the scene, and whether the facts back a type. */
final class SignResponsePolicy {

    private SignResponsePolicy() {
    }

    /** Whether a present fact backs this type of sign; signs without one are context-free. */
    static boolean hasContext(SignController.SignType type, List<String> facts) {
        if (type == null || facts == null) {
            return false;
        }
        return switch (type) {
            case CAVE_WARNING -> anyFact(facts, "underground");
            case INVENTORY_AWARE -> fact(facts, "the player has ") != null;
            case CRAFTING_AWARE -> fact(facts, "the player is holding") != null;
            case LOCATION_AWARE -> biome(facts) != null;
            case FAKE_DEATH -> anyFact(facts, "died");
            case IDENTITY_CRISIS -> anyFact(facts, "fake copy");
            case WATCHING, TURN_AROUND, LOOK_BEHIND_YOU -> anyFact(facts, "standing right behind");
            default -> false;
        };
    }

    /** Weighted pick of an ambient sign type for the scene and the director's escalation stage. */
    static SignController.SignType chooseDirectorAwareSignType(AlexWorldContext.SceneSummary scene, int stage,
                                                                boolean surfaceStabilized, boolean listeningPath,
                                                                Random random) {
        List<SignController.SignType> pool = new ArrayList<>();
        add(pool, SignController.SignType.LOCATION_AWARE, 3);
        add(pool, SignController.SignType.INVENTORY_AWARE, 3);
        add(pool, SignController.SignType.CRAFTING_AWARE, 2);
        add(pool, SignController.SignType.WATCHING, 2);
        add(pool, SignController.SignType.FOURTH_WALL, listeningPath ? 0 : 1);
        if (scene != null && scene.caveLike() && !surfaceStabilized) {
            add(pool, SignController.SignType.CAVE_WARNING, 6);
        }
        if (scene != null && scene.inCaveOrNight()) {
            add(pool, SignController.SignType.TURN_AROUND, 2);
            add(pool, SignController.SignType.LOOK_BEHIND_YOU, 2);
        }
        if (stage >= 2) {
            add(pool, SignController.SignType.FAKE_DEATH, 2);
            add(pool, SignController.SignType.HELP_REQUEST, 2);
            add(pool, SignController.SignType.IDENTITY_CRISIS, 2);
        }
        return pool.get(random.nextInt(pool.size()));
    }

    /** An authored line for the type, built from the facts where the type needs them, other than {@code avoid}. */
    static String eventFallback(SignController.SignType type, List<String> facts, String avoid, Random random) {
        List<String> facts0 = facts == null ? List.of() : facts;
        List<String> lines = new ArrayList<>(switch (type) {
            case FOURTH_WALL -> List.of("you can close the game now", "this world was mine first", "stop playing");
            case WATCHING -> List.of("i see you", "still here", "i never left");
            case IDENTITY_CRISIS -> List.of("which one of us is real", "i was you once", "am i the copy");
            case TURN_AROUND -> List.of("dont turn around");
            case LOOK_BEHIND_YOU -> List.of("look behind you");
            case FAKE_DEATH -> List.of("you died", "you will die here");
            case HELP_REQUEST -> List.of("help me", "help im still down here");
            case LOCATION_AWARE -> biome(facts0) == null
                    ? List.of("i know where you are", "nice place you found")
                    : List.of("i see you in the " + biome(facts0), "the " + biome(facts0) + " is mine");
            case CAVE_WARNING -> List.of("get out of the cave", "turn back now");
            case CRAFTING_AWARE -> fact(facts0, "the player is holding a ") == null
                    ? List.of("what are you making", "that wont help you")
                    : List.of("nice " + fact(facts0, "the player is holding a "), "put the "
                    + fact(facts0, "the player is holding a ") + " down");
            case INVENTORY_AWARE -> fact(facts0, "the player has ") == null
                    ? List.of("empty pockets", "nothing worth taking")
                    : List.of("give me your " + fact(facts0, "the player has ").replaceFirst("^\\d+ ", ""),
                    fact(facts0, "the player has ") + " wont save you");
            default -> List.of("i heard you");
        });
        if (lines.size() > 1) {
            lines.remove(avoid);
        }
        return lines.get(random.nextInt(lines.size()));
    }

    static String buildCaveWarningFallback(AlexWorldContext.SceneSummary scene, boolean deepening, int stage, Random random) {
        List<String> lines;
        if (deepening) {
            lines = List.of("stop digging down", "too deep");
        } else if (stage >= 2) {
            lines = List.of("you wont find the way out", "the way out is gone");
        } else if (scene != null && scene.mining()) {
            lines = List.of("stop mining", "leave the ore");
        } else {
            lines = List.of("get out of the cave", "turn back now", "its not safe down here");
        }
        return lines.get(random.nextInt(lines.size()));
    }

    private static void add(List<SignController.SignType> pool, SignController.SignType type, int weight) {
        for (int i = 0; i < weight; i++) {
            pool.add(type);
        }
    }

    private static boolean anyFact(List<String> facts, String word) {
        return facts.stream().anyMatch(fact -> fact.toLowerCase(Locale.ROOT).contains(word));
    }

    /** The rest of the first fact that starts with the prefix, or null. */
    private static String fact(List<String> facts, String prefix) {
        for (String fact : facts) {
            if (fact.startsWith(prefix)) {
                return fact.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /** The biome named by the player's location fact, or null. */
    private static String biome(List<String> facts) {
        for (String fact : facts) {
            int at = fact.indexOf(" in a ");
            if (fact.startsWith("the player is ") && at >= 0) {
                return fact.substring(at + " in a ".length()).trim();
            }
        }
        return null;
    }
}
