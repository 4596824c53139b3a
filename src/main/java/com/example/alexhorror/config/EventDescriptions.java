/*
 * Builds a fixed lookup table from horror event ids to one-sentence, player-facing descriptions.
 * The only state is the shared static map, which the static initializer fills once when the class
 * is first initialized, so every reader sees the same 60 entries. Because the map is a
 * LinkedHashMap, iterating it yields the ids in exactly the order they are put below, starting
 * with NECK_SNAP and ending with ALEX_BREATHING_SOUND.
 */
package com.example.alexhorror.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain-language description of every horror event, keyed by event id.
 */
public final class EventDescriptions {

    /**
     * The private constructor prevents instances, so the static map is the only way to reach these
     * descriptions.
     */
    private EventDescriptions() { }

    /** eventId -> description, in insertion order. */
    public static final Map<String, String> ALL = new LinkedHashMap<>();

    static {
        // Keys are case-sensitive strings, so ALL.get("NECK_SNAP") returns this sentence while
        // ALL.get("neck_snap") returns null, as any id not put here does. Reordering these lines
        // changes iteration order. Putting an id a second time would replace its text but keep its
        // first position, and the count would stay at 60.
        ALL.put("NECK_SNAP", "Your head is suddenly twisted around and you take 3 hearts of damage.");
        ALL.put("SKY_TELEPORT", "You are teleported high into the sky with Alex, then brought back down safely.");
        ALL.put("INVISIBLE_PUSH", "Something unseen shoves you while you stand at a cliff edge.");
        ALL.put("MASSIVE_NULL_EVENT", "Null and Alex appear; Null chases you and can hurt you.");
        ALL.put("BEHIND_YOU", "In a cave, Alex appears behind you for a turn-around scare.");
        ALL.put("RIGHT_BEHIND_YOU", "You hear Alex right behind you; turn around twice and she is there.");
        ALL.put("ALEX_BOLT", "While you strip mine, Alex appears when you turn around.");
        ALL.put("CRAWLING_TUNNEL", "Alex crawls toward you through a low tunnel, then blinds you for a moment.");
        ALL.put("TUNNEL_PASS_BY", "Alex sprints across the exit of a cramped space.");
        // Optional requirements are written as a trailing parenthetical starting with "needs". The
        // same pattern appears on several later entries, such as PHOTO_MEMORY, VOICE_ECHO and the
        // Anomaly events.
        ALL.put("STRIP_MINING_TRAP", "Your strip mine becomes a trap you have to escape (needs Cave Dweller or The Anomaly).");
        ALL.put("CAVE_SILHOUETTE", "Alex stands at the end of a cave tunnel, then backs away into the dark.");
        ALL.put("CAVE_CRY", "Distant crying echoes through a cave.");
        ALL.put("GHOST_MINING", "Underground, you hear someone else mining, and blocks really break.");
        ALL.put("MIRRORED_MINING", "Your own mining sounds echo back right after you mine.");
        ALL.put("DEFORMED_ALEX_SIGHTING", "Deformed Alex stands far away in a dark spot.");
        ALL.put("DEFORMED_ALEX_REACH", "Deformed Alex reaches for you in a cave.");
        ALL.put("ALEX_DISTANT_GLIMPSE", "Alex is seen far away in the distance.");
        ALL.put("STALKER_TREE_PEEK", "Alex peeks at you from behind a tree.");
        ALL.put("ALEX_WINDOW_PEEK", "Alex peeks at you from the side of a window.");
        ALL.put("ALEX_THROW", "Alex holds the Goat Man (or a chicken) helpless in the air; come too close or stare and she throws it at you.");
        ALL.put("STAIRWAY_PEEK", "Climbing stairs out of a mine, you see Alex's head peeking round the edge of the exit.");
        ALL.put("SHES_WATCHING", "Alex is standing near your bed when you wake up.");
        ALL.put("DOOR_KNOCK", "Someone knocks on your door, and later pounds on it.");
        ALL.put("FOOTSTEPS_BEHIND", "Footsteps come up behind you.");
        ALL.put("FAKE_PLAYER", "A fake copy of a player shows up and wanders around.");
        ALL.put("STALKER", "A fake copy of a player hides behind cover and slips away when you look.");
        // Requirements can combine a mode with a dependency. This entry starts with "Multiplayer:"
        // and also ends with a "needs" parenthetical.
        ALL.put("THE_ONE_WHO_STAYED", "Multiplayer: a fake copy of a friend who just left comes back and talks to you (needs a Groq key).");
        ALL.put("LOG_PLAYER_SIGHTING", "A player-shaped figure made of logs stands among the trees.");
        ALL.put("HUMANOID_PET", "A player-shaped dog or cat charges at you out of the trees.");
        ALL.put("HAUNTED_IRON_GOLEM", "An iron golem follows you, stares, and suddenly rushes at you.");
        ALL.put("HEROBREE_COW", "A Herobrine cow shows up in your cow farm.");
        ALL.put("STARING_ENTITY", "A chicken or a white-eyed cat quietly stares at you.");
        ALL.put("THEY_ARE_WATCHING_T2", "Nearby animals and mobs all turn to watch you.");
        // This text names the THEY_ARE_WATCHING_T2 id literally instead of describing the effect.
        // Renaming that key would leave this sentence pointing at an id that no longer exists.
        ALL.put("THEY_ARE_WATCHING_T3", "A stronger version of THEY_ARE_WATCHING_T2.");
        ALL.put("HORSE_FREEZE", "A nearby horse freezes in place and stares at you for a while.");
        ALL.put("MOB_ALERT", "One or two far-away monsters notice you and come for you.");
        ALL.put("MISSING_FAVORITE_ITEM", "One of your favorite items goes missing for a while, then comes back.");
        ALL.put("PHOTO_MEMORY", "Photo frames with pictures Alex secretly took of you appear at your home (needs Exposure).");
        ALL.put("VOICE_ECHO", "Alex plays back a recording of your own voice (needs Simple Voice Chat).");
        ALL.put("HOME_REPLICA", "A haunted copy of your house appears in the sky.");
        ALL.put("INVITATION_TRAIL", "Signs with coordinates lead you along a trail to a hidden place.");
        // No length limit is applied, so a description may run to several sentences. This one also
        // covers both the outcome and the fallback when neither named mod is present.
        ALL.put("STRUCTURE_THROW", "After you have been inside two Large Warped Towers (or From the Fog ocean pyramids), Alex lifts the next one you look at into the sky and throws it at you. It kills you. Without either mod she throws a huge rock.");
        // Here the requirement leads the text as "Needs Twilight Forest." rather than sitting in a
        // trailing parenthetical. A search for "(needs" will therefore not find it.
        ALL.put("TWILIGHT_INVITATION", "Needs Twilight Forest. A portal ringed with poppies opens ahead, Alex offers you a poppy, and a circle of Nulls closes in. Go through the portal or be kicked from the server.");
        // The fallback is placed in a parenthetical at the end, describing the grove used with and
        // without the named mod.
        ALL.put("MIDNIGHT_GROVE", "A sign asks you to meet them in a leafless grove at midnight. Look up at a treetop there and they all appear (From the Fog grove if installed, otherwise one Alex builds).");
        ALL.put("LAVA_PIT", "A lava pit appears with Alex and Herobrine standing in it; the hole they leave drops into a hallway where Deformed Alex chases you.");
        // The description names the effects only loosely ("timed effects"). The map holds text
        // alone and carries no timing or configuration data.
        ALL.put("MOOG_CITY", "A cursed song plays with timed effects, including a short grayscale rewind.");
        ALL.put("MOON_EYES_NIGHT", "A special night where every mob stops and stares at the moon.");
        ALL.put("LEAFLESS_HARD_CUT", "The leaves of a whole forest around you vanish at once.");
        ALL.put("LIGHTNING", "Lightning strikes near you (thunder if you are underground).");
        ALL.put("ALEX_THEME_RAIN", "Alex's theme music plays while it rains.");
        ALL.put("WHISPERING_SPIRITS", "A circle of white eyes surrounds you in an open field (needs Whispering Spirits).");
        ALL.put("HORROR_SUMMON", "Alex appears holding a spawn egg and a monster from Intense Horror spawns (needs Intense Horror).");
        ALL.put("HEROBRINE_BRIDGE_GLIMPSE", "Alex appears next to Herobrine (needs a Herobrine mod).");
        ALL.put("ANOMALY_RUN_WARNING", "Alex warns you to run, then an Anomaly chases you (needs The Anomaly).");
        ALL.put("ANOMALY_VOID_STAIRWAY", "A staircase leading down toward the void appears (needs The Anomaly).");
        ALL.put("SIGN_AMBIENT", "Alex leaves signs behind you on her own.");
        ALL.put("SIGN_LISTENING", "Alex answers with a sign when you talk to her.");
        ALL.put("CAVE_AMBIANCE_SOUND", "A creepy cave sound plays while you are underground.");
        ALL.put("ALEX_SUDDEN_BREATH", "A sudden breath right behind you.");
        // This is the final put, so it is the last id in iteration order. Any new id added after
        // it will appear at the end, at index 60.
        ALL.put("ALEX_BREATHING_SOUND", "Slow breathing somewhere near you.");
    }
}
