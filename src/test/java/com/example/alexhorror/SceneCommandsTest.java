/*
 * Runs the scene test commands with no other mod reported installed, so the jobs that need one
 * report it as not loaded. Each test moves the player to its own x so that scenes do not overlap.
 * Commands are repeated to check that an active scene refuses a second start and that a finished
 * one refuses a stop. The lived-in house tests restart the host through oldHouseChunk so that the
 * house chunk loads from the save; the backfill then runs only after the player has moved 200
 * blocks away.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The scene test commands: the thrown structure, the lava pit, Moog City, the cat punishment, the lived-in house (backfilled into land from the save), and the jobs whose mod is absent. */
class SceneCommandsTest extends HostTest {
    @Test
    void structureIsLiftedAndThrownOnTheClient() {
        // The client lifts the scene at once; the throw and the end follow within the next 200
        // ticks.
        String out = type("/tp 0 65 0", "look 0", "/teststructurethrow");
        assertTrue(out.contains("client lifts scene") && out.contains("[packet] ThrownStructurePacket -> client"));
        assertTrue(out.contains("minecraft:entity.warden.emerge") && out.contains("Structure throw started."));
        out = type("tick 200");
        assertTrue(out.contains("client throws scene") && out.contains("client ends scene"));
    }

    @Test
    void lavaPitOpensRevealsAndCancels() {
        // Status is read before and after, and the second start is refused with ALREADY_ACTIVE
        // while the first pit stands.
        String out = type("/tp 2000 65 0", "/testlavapit status", "/testlavapit", "/testlavapit", "/testlavapit status");
        assertTrue(out.contains("[Lava pit] no active scene") && out.contains("A lava pit opened near Dev, Alex and Herobrine in it."));
        assertTrue(out.contains("-> minecraft:lava") && out.contains("Lava pit failed: ALREADY_ACTIVE"));
        // The start message holds hole=x, y, z; only x and z are captured, with negative values
        // allowed.
        Matcher hole = Pattern.compile("hole=(-?\\d+), -?\\d+, (-?\\d+)").matcher(out);
        assertTrue(hole.find());
        // Standing 30 blocks east of the hole along x, the test waits 100 ticks, reveals the scene
        // and cancels twice: the first cancel ends the scene and the second finds none.
        out = type("/tp " + (Integer.parseInt(hole.group(1)) + 30) + " 65 " + hole.group(2), "tick 100", "/testlavapit reveal", "/testlavapit status", "/testlavapit cancel", "/testlavapit cancel");
        assertTrue(out.contains("added alexhorror:herobrine") && out.contains("removed alexhorror:herobrine"));
        assertTrue(out.contains("Alex and Herobrine vanished; the hole near Dev is open.") && out.contains("phase=REVEALED"));
        assertTrue(out.contains("Lava pit scene of Dev cancelled.") && out.contains("Lava pit cancel failed: NO_ACTIVE_SCENE"));
    }

    @Test
    void moogCityTurnsTheClientGreyDuringTheRewind() {
        // Two starts, then a status: the second start is refused, and status shows 0 of 3220 ticks
        // elapsed.
        String out = type("/tp 4000 65 0", "/testmoogcity", "/testmoogcity", "/testmoogcity status");
        assertTrue(out.contains("sound alexhorror:moogcity_cursed (records)") && out.contains("The cursed song plays for Dev."));
        assertTrue(out.contains("Moog City failed: ALREADY_ACTIVE") && out.contains("[Moog City] active elapsed=0/3220"));
        // After 1520 of the 3220 ticks the client grey effect is on with a 15-tick duration, and
        // its post chain has been built.
        out = type("tick 1520");
        assertTrue(out.contains("client packet_received enabled=true durationTicks=15") && out.contains("client chain_created"));
        assertTrue(out.contains("[frame] post effect applied"), out);
        assertTrue(out.contains("[post] chain alexhorror:shaders/post/moog_city_grayscale.json built: color_convolve -> blit"));
        // After 50 more ticks come two stops: the first sends the packet that turns the effect
        // off, and the second finds nothing active.
        out = type("tick 50", "/testmoogcity stop", "/testmoogcity stop", "/testmoogcity status");
        assertTrue(out.contains("client packet_received enabled=false") && out.contains("[packet] MoogCityEffectPacket -> client"));
        assertTrue(out.contains("Moog City stopped for Dev.") && out.contains("Moog City stop failed: NOT_ACTIVE") && out.contains("[Moog City] inactive"));
    }

    @Test
    void catPunishmentNeedsASecondWorld() {
        // Without Lost Cities or The Deep Void the sentence fails and release has no one to
        // release, but resetting the strikes still works.
        String out = type("/testcatpunish", "/testcatpunish release", "/testcatpunish resetstrikes", "/testcatpunish status");
        assertTrue(out.contains("Cat punishment failed: NO_LOST_CITIES_OR_DEEP_VOID_OR_ALREADY_SENTENCED"));
        assertTrue(out.contains("Cat punishment release failed: NOT_SENTENCED") && out.contains("Cat-kill strikes of Dev cleared."));
        assertTrue(out.contains("[Cat punishment] strikes=0 citySpot=not searched lostCitiesApi=false ownCity=false"));
    }

    @Test
    void livedInHouseHasNothingQueued() {
        assertTrue(type("/testlivedinhouse").contains("No lived-in house is queued here"));
    }

    @Test
    void livedInHouseIsBackfilledIntoOldLandOnceNoOneIsNear() {
        // Right after the restart the player is standing in the house chunk, so nothing is
        // backfilled.
        assertTrue(!type("/tp " + oldHouseChunk(0), "tick 40").contains("backfilled"));
        // Moving 200 blocks away leaves no one near the chunk, and within 40 ticks the house is
        // placed, chest included.
        String out = type("/tp ~200 ~ ~", "tick 40");
        assertTrue(out.contains("backfilled a house into existing land at") && out.contains("-> minecraft:chest"));
    }

    @Test
    void livedInHouseIsNotBackfilledOverABlockEntity() {
        // A chest set two blocks off in x and z is a block entity in the house's way, so the
        // backfill is skipped.
        String out = type("/tp " + oldHouseChunk(-2000), "/setblock ~2 ~ ~2 chest", "/tp ~200 ~ ~", "tick 40");
        assertTrue(out.contains("backfill skipped at") && !out.contains("backfilled a house"));
    }

    /** Visits the chunk the house's placement picks near x 0, then starts again: the chunk now loads from the save. */
    private static String oldHouseChunk(int x) {
        // The locate reply gives the position as [x, ~, z]; the pattern captures x and z, negative
        // values included.
        Matcher at = Pattern.compile("is at \\[(-?\\d+), ~, (-?\\d+)]").matcher(type("/tp " + x + " 65 0", "/locate structure alexhorror:lived_in_house"));
        assertTrue(at.find());
        type("/tp " + at.group(1) + " 65 " + at.group(2));
        // Stopping the host saves the visited chunk; the new host replaces the shared host field,
        // so later type calls go to it.
        host.stop();
        host = net.minecraft.server.dev.SinglePlayerHost.start();
        return at.group(1) + " 65 " + at.group(2);
    }

    @Test
    void jobsOfAbsentModsSaySo() {
        String out = type("/alexpoppy", "/alexstalker 20", "/alexsummonhorror", "/testphotomemory");
        assertTrue(out.contains("Herobrine mod not loaded") && out.contains("Photo memory failed: EXPOSURE_NOT_INSTALLED"));
        assertTrue(out.contains("[HorrorSummon] skipped player=Dev reason=intense_horror_not_loaded"));
        // The range argument is capped at 128, so the parser refuses 200.
        assertTrue(type("/alexpoppy 200").contains("Integer must not be more than 128, found 200"));
    }
}
