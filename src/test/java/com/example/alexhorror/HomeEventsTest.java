/*
 * Stages the home events by building small houses, doors and beds with commands, then types each
 * event's test command and checks the console and the world's blocks. house seals the player in a
 * cobblestone box so that indoor checks pass. Tests then open or fill single blocks to move from
 * one failure reason to the next. count tallies matching lines where a sound must repeat a set
 * number of times. Each test works at its own x because the whole class shares one host and world.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The events at the player's home: its window, its door, the bed, the house itself, the cow farm, the way away; and the voice echo without its mod. */
class HomeEventsTest extends HostTest {
    /** A closed cobblestone house around x, 65, 0 (a 5x3x5 room inside) with the player in the middle, looking south. */
    static void house(int x) {
        // A 7x4x7 shell from x-3 to x+3, y 65 to 68 and z -3 to 3 with a 5x3x5 air core, so the
        // walls stand at x±3 and z±3; the player is put at the integer x, 0, not at a block
        // centre.
        type("/fill " + (x - 3) + " 65 -3 " + (x + 3) + " 68 3 cobblestone", "/fill " + (x - 2) + " 65 -2 " + (x + 2) + " 67 2 air",
                "/tp " + x + " 65 0", "look 0");
    }

    static long count(String out, String text) {
        // Counts lines, not occurrences, so a line holding the text twice still counts once.
        return out.lines().filter(l -> l.contains(text)).count();
    }

    @Test
    void alexPeeksFromBesideAWindowAndDucksOnceSeen() {
        // Standing outside at z 20, the player is not indoors.
        assertTrue(type("/tp 100 65 20", "/testwindowpeek").contains("Window peek failed: NOT_INDOORS"));
        house(100);
        // Glass goes into the east wall at 103 66 0, and 104 67 0, outside and just above it, is
        // filled to roof over the outside.
        String out = type("/setblock 103 66 0 glass", "/setblock 104 67 0 cobblestone", "/testwindowpeek");
        assertTrue(out.contains("Window peek failed: NO_WINDOW")); // roofed outside: no open sky beyond the glass
        // Clearing that block opens the sky beyond the glass, and Alex appears outside beside the
        // window at 104 65 1; look 270 turns the player to +x, toward the window, and within 10
        // ticks she is noticed, ducks away and is removed.
        out = type("/setblock 104 67 0 air", "/testwindowpeek", "/testwindowpeek", "look 270", "tick 10");
        assertTrue(out.contains("added alexhorror:alex at 104 65 1") && out.contains("Alex peeks at Dev from the side of a window."));
        assertTrue(out.contains("Window peek failed: ALREADY_ACTIVE"));
        assertTrue(out.contains("ducked_away player=Dev noticed=true") && out.contains("removed alexhorror:alex"));
    }

    @Test
    void someoneKnocksOnTheDoorThenPounds() {
        house(200);
        // The house has no door yet, so the knock has nothing to use.
        assertTrue(type("/testdoorknock").contains("Door knock failed: NO_DOOR_NEARBY"));
        // Lower and upper halves of a door in the north wall at z -3; the knocks sound from 200 65
        // -4, just outside it.
        String out = type("/setblock 200 65 -3 oak_door", "/setblock 200 66 -3 oak_door", "/testdoorknock", "tick 30");
        assertTrue(out.contains("Someone is knocking on Dev's door."));
        // Within the first 30 ticks there are exactly three soft knocks at volume 0.5.
        assertEquals(3, count(out, "attack_wooden_door (blocks) at 200 65 -4 volume 0.5"));
        out = type("tick 420");
        // The next 420 ticks bring six loud knocks at volume 1.0, and the scene ends as pounded.
        assertEquals(6, count(out, "attack_wooden_door (blocks) at 200 65 -4 volume 1.0"));
        assertTrue(out.contains("[DoorKnock] ended player=Dev reason=pounded"));
    }

    @Test
    void knockingStopsOnceTheDoorIsGone() {
        house(250);
        String out = type("/setblock 250 65 -3 oak_door", "/setblock 250 66 -3 oak_door", "/testdoorknock", "tick 30");
        assertTrue(out.contains("attack_wooden_door (blocks) at 250 65 -4 volume 0.5"));
        // Breaking the door's lower block before the loud phase means no loud knock follows.
        out = type("mine 250 65 -3", "tick 420");
        assertFalse(out.contains("volume 1.0 pitch 0.8"));
    }

    @Test
    void resetDoorChanceGivesBackTheBaseChance() {
        // Starts from a chance of 0.0 under the player's alexhorror_door_knock_chance key, so the
        // reset visibly changes it to the base value of 8.0 checked below.
        host.player().getPersistentData().m_128347_("alexhorror_door_knock_chance", 0.0);
        assertTrue(type("/resetdoorchance").contains("Door-knock chance of Dev is back to its base value."));
        assertEquals(8.0, host.player().getPersistentData().m_128459_("alexhorror_door_knock_chance"));
        assertTrue(type("/resetdoorchance Nobody").contains("No player was found"));
    }

    @Test
    void alexIsByTheBedWhenTheSleeperWakes() {
        house(300);
        assertTrue(type("/testsheswatching").contains("She's watching failed: NO_BED_NEARBY"));
        // At noon the bed refuses sleep, which shows that use reaches the bed.
        String out = type("/setblock 300 65 2 red_bed", "/time set noon", "use 300 65 2");
        assertTrue(out.contains("You can sleep only at night"));
        // At night the player sleeps and the scene arms with the bed's position; after 99 ticks
        // Alex has still not been added.
        out = type("/time set night", "use 300 65 2", "/testsheswatching", "tick 99");
        assertTrue(out.contains("[ShesWatching] armed player=Dev bed=300 65 2") && !out.contains("added alexhorror:alex"));
        out = type("tick 1");
        // On the 100th tick the night ends. Alex must be added at 300 65 1, beside the bed at 300
        // 65 2, after the slept-through line; if she were missing, indexOf would return -1 and the
        // check would fail.
        assertTrue(out.indexOf("added alexhorror:alex at 300 65 1") > out.indexOf("Dev slept through the night"));
        assertTrue(out.contains("alexhorror:alex_breathing"));
    }

    @Test
    void awakePlayerFindsAlexByTheBedAtOnce() {
        house(350);
        String out = type("/setblock 352 65 2 red_bed", "/testsheswatching");
        // An awake player gets Alex beside the bed at 352 65 1 at once, with no waiting for a
        // wake-up.
        assertTrue(out.contains("added alexhorror:alex at 352 65 1") && out.contains("Alex stands by Dev's bed (if asleep, once they wake)."));
    }

    @Test
    void houseIsCopiedIntoTheSkyThenThePlayerIsBack() {
        // With no house around the spawn point, the replica has nothing to copy.
        assertTrue(type("/tp 400 65 20", "/spawnpoint 400 65 20", "/testhomereplica").contains("Home replica failed: NO_HOUSE"));
        house(400);
        // The bed and the spawn point inside the house mark the home to copy.
        String out = type("/setblock 400 65 2 red_bed", "/spawnpoint 400 65 2", "/testhomereplica", "tick 5");
        assertTrue(out.contains("Dev is inside a copy of their house, high in the sky.") && out.contains("HomeReplicaSilencePacket -> client"));
        // The copy's corner at 397 145 -3 matches the house's corner at 397 65 -3, so the copy
        // sits 80 blocks higher, and the player is checked to be above y 140.
        assertEquals("cobblestone", host.level().m_8055_(new BlockPos(397, 145, -3)).m_60734_().name());
        assertTrue(host.player().m_20186_() > 140);
        // After 600 more ticks the scene ends on its own, the copy's corner is air again and the
        // player is back at y 65.
        out = type("tick 600");
        assertTrue(out.contains("[HomeReplica] ended") && out.contains("leftEarly=false"));
        assertEquals("air", host.level().m_8055_(new BlockPos(397, 145, -3)).m_60734_().name());
        assertEquals(65.0, host.player().m_20186_());
    }

    @Test
    void herobreeCowStaresFromTheFarmAndVanishesUpClose() {
        // Two cows are too few to count as a farm; a third makes one.
        String out = type("/tp 500 65 0", "/summon cow 510 65 10", "/summon cow 512 65 10", "/testherobreecow");
        assertTrue(out.contains("Herobree cow failed: NO_COW_FARM"));
        // The scene adds its own cow at 514 65 10 among the other three, and 20 ticks with the
        // player at a distance leave it in place.
        out = type("/summon cow 514 65 12", "/testherobreecow", "tick 20");
        assertTrue(out.contains("added minecraft:cow at 514 65 10") && out.contains("A cow with Herobrine's eyes stares at Dev from among their cows."));
        assertFalse(out.contains("removed minecraft:cow"));
        // Teleporting beside it, at 513 65 11, makes it vanish with the glitch effect within one
        // tick.
        out = type("/tp 513 65 11", "tick 1");
        assertTrue(out.contains("alexhorror:glitch_effect") && out.contains("removed minecraft:cow"));
        out = type("join Sam 500 65 0", "/testherobreecow Sam", "leave Sam", "tick 1"); // gone with the one it stared at
        // Only output after the leave message is searched, so the removal from the earlier
        // close-up does not count.
        assertTrue(out.contains("stares at Sam") && out.substring(out.indexOf("Sam left")).contains("removed minecraft:cow"), out);
    }

    @Test
    void voiceEchoNeedsSimpleVoiceChat() { // no other mod is installed in this game
        assertTrue(type("/testvoiceecho").contains("Simple Voice Chat is not installed!"));
    }

    @Test
    void signsLeadToAHiddenRoom() {
        // At y 30 the player counts as being in a cave, so the trail refuses to start.
        assertTrue(type("/tp 600 30 0", "/testinvitationtrail").contains("Invitation trail failed: IN_CAVE"));
        String out = type("/tp 600 65 0", "look 0", "/testinvitationtrail");
        // The first sign stands three blocks ahead along +z, at 600 65 3.
        assertTrue(out.contains("[sign] 600 65 3: come find me / ") && out.contains("you came"));
        // Reads the destination's x and z from the log so the player can be sent there; group 2,
        // the y, is not used because the player is put at y 65.
        Matcher end = Pattern.compile("destination=(-?\\d+) (-?\\d+) (-?\\d+) room=").matcher(out);
        assertTrue(end.find());
        // While the player is still at the start, 40 ticks bring no arrival.
        assertFalse(type("tick 40").contains("arrived"));
        assertTrue(type("/tp " + end.group(1) + " 65 " + end.group(3), "tick 40").contains("[InvitationTrail] arrived player=Dev"));
    }
}
