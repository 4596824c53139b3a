/*
 * Drives each underground or body-targeted scare through its /test command, in a scene carved with
 * /fill to suit it and then in one that lacks a needed feature, where it checks the failure
 * reason. Each test works at its own x column (100, 200, … 1700), so scenes left by earlier tests
 * never overlap. The checks match the console lines the host prints for added and removed
 * entities, sounds, effects and messages. All helpers return what type returns, so scene setup
 * output can be concatenated with the command output.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dev.Console;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.Test;

/** The scares underground and the ones aimed at the player's body: each through its test command, on a scene made for it and on one that does not fit. */
class CaveEventsTest extends HostTest {
    /** A one-wide, two-high tunnel at y 40 running north-south through x; the player stands in it facing south. */
    static String tunnel(int x) {
        // The air runs from z -10 to 10 in a single column at y 40–41. The teleport to x.5 and z
        // 0.5 centres the player in the block at z 0.
        return type("/fill " + x + " 40 -10 " + x + " 41 10 air", "/tp " + x + ".5 40 0.5", "look 0");
    }

    /** A two-high pocket at y 40 with rock all round it; the player stands in it. */
    static String pocket(int x) {
        // Only one two-high block is cleared, so there is no room on any side. This is why it
        // serves as the failing scene for spawn-based scares.
        return type("/fill " + x + " 40 0 " + x + " 41 0 air", "/tp " + x + ".5 40 0.5", "look 0");
    }

    /**
     * Counts matching lines, not occurrences, so two hits on one line count once.
     */
    static long count(String out, String text) {
        return out.lines().filter(l -> l.contains(text)).count();
    }

    @Test
    void behindYouChanceCheckFindsAnIsolatedPlayerUndergroundAndResetchanceRestoresIt() {
        // A sure chance is written and the host is restarted, so the value goes through save and
        // load. saved is the restarted player's tag, and the later assertions read it after
        // commands run, so the test relies on it being the same live object.
        host.player().getPersistentData().m_128347_("alexhorror_behind_chance", 100.0); // saved with a sure chance
        host.stop();
        host = SinglePlayerHost.start();
        CompoundTag saved = host.player().getPersistentData();
        tunnel(100);
        // With the chance at 100, the autonomous director fires the behind-you scare within 3000
        // ticks. The assertions then expect the chance to drop from 100.0 to 99.5 and /resetchance
        // to restore it to 2.0.
        String out = type("/alexdirector autonomous on", "tick 3000", "/alexdirector autonomous off");
        assertTrue(out.contains("added alexhorror:alex at 100 40 -") && out.contains("alexhorror:alex_behind_you"));
        assertEquals(99.5, saved.m_128459_("alexhorror_behind_chance"));
        assertTrue(type("/resetchance").contains("Behind-you chance of Dev is back to its base value."));
        assertEquals(2.0, saved.m_128459_("alexhorror_behind_chance"));
    }

    @Test
    void behindYouPutsAlexBehindThePlayer() {
        // Facing south in the tunnel, the spawn is expected at a negative z, north of the player;
        // the "at 200 40 -" prefix accepts any such z. In the pocket there is no room behind, so
        // the command fails with INVALID_SPAWN.
        String out = tunnel(200) + type("/testbehind");
        assertTrue(out.contains("added alexhorror:alex at 200 40 -") && out.contains("[sound] alexhorror:alex_behind_you (hostile) at 200 40 -"));
        pocket(250);
        assertTrue(type("/testbehind").contains("Behind you failed: INVALID_SPAWN"));
    }

    @Test
    void rightBehindYouIsHeardThenSeenOnceThePlayerTurns() {
        // The first step only plays the sound at 300 41 -1, and no entity may be added yet. The
        // entity appears only after "look 180" and one tick, at 300 40 2.
        String out = tunnel(300) + type("/testrightbehind");
        assertTrue(out.contains("[sound] alexhorror:alex_behind_you (hostile) at 300 41 -1") && !out.contains("added alexhorror:alex"));
        assertTrue(type("look 180", "tick 1").contains("added alexhorror:alex at 300 40 2"));
        pocket(350);
        assertTrue(type("/testrightbehind").contains("Right behind you failed: NO_SPACE"));
    }

    @Test
    void crawlingTunnelBlindsThePlayerAtItsMouth() {
        // The first fill clears a two-high mouth at z 0, and the second clears a one-high tunnel
        // along z 1–6 at y 40. Alex is expected at the far end (z 6), and within 60 ticks there
        // should be 40 ticks of blindness and his removal. A two-high tunnel fails with
        // NO_LOW_TUNNEL.
        type("/fill 400 40 0 400 41 0 air", "/fill 400 40 1 400 40 6 air", "/tp 400.5 40 0.5", "look 90");
        assertTrue(type("/testcrawlingtunnel").contains("added alexhorror:alex at 400 40 6"));
        String out = type("tick 60");
        assertTrue(out.contains("effect blindness on Dev for 40 ticks") && out.contains("removed alexhorror:alex"));
        tunnel(450);
        assertTrue(type("/testcrawlingtunnel").contains("Crawling tunnel failed: NO_LOW_TUNNEL"));
    }

    @Test
    void stairwayPeekDucksAwayWhenThePlayerClimbsUp() {
        // Each step i clears two blocks at y 60+i and z i, carving a stair that rises one block
        // per block south up to y 65 at z 4. Teleporting the player up to y 63, z 3.5 brings them
        // near the peek spot, which ends it with reason APPROACHED.
        for (int i = 0; i <= 4; i++) type("/fill 500 " + (60 + i) + " " + i + " 500 " + (61 + i) + " " + i + " air");
        String out = type("/tp 500.5 60 0.5", "look 0", "/teststairwaypeek");
        assertTrue(out.contains("added alexhorror:alex at 501 65 3") && out.contains("Alex peeks round the exit above Dev."));
        out = type("/tp 500.5 63 3.5", "tick 1");
        assertTrue(out.contains("reason=APPROACHED") && out.contains("removed alexhorror:alex"));
        tunnel(550);
        assertTrue(type("/teststairwaypeek").contains("Stairway peek failed: NO_STAIRWAY"));
    }

    @Test
    void caveSilhouetteStandsAtTheTunnelEndThenBacksIntoTheSidePassage() {
        // The main passage runs z -2 to 14, and a cross passage spans x 596–604 at z 14, making a
        // T. Alex stands at the junction, and after 60 ticks he must have retreated unseen into
        // the side passage.
        type("/fill 600 40 -2 600 41 14 air", "/fill 596 40 14 604 41 14 air", "/tp 600.5 40 0.5", "look 0");
        String out = type("/testcavesilhouette", "tick 2");
        assertTrue(out.contains("added alexhorror:alex at 600 40 14") && out.contains("Cave Silhouette spawned at 600.50,40.00,14.50"));
        out = type("tick 60");
        assertTrue(out.contains("reason=REACHED_RETREAT_UNSEEN") && out.contains("removed alexhorror:alex"));
        tunnel(650);
        assertTrue(type("/testcavesilhouette").contains("Cave silhouette failed: NO_FRAMED_TUNNEL"));
    }

    @Test
    void caveCryPlaysFarOffInTheCaveUntilStopped() {
        // The hollow is 9 wide and 61 long. After the first stop, a second stop must fail with
        // not_active. On the surface the cry fails with not_in_cave, and 12001 ticks later the
        // cave_find_alex added earlier is expected to be removed.
        type("/fill 696 40 -30 704 41 30 air", "/tp 700.5 40 0.5");
        String out = type("/testcavecry", "/testcavecry status");
        assertTrue(out.contains("[packet] sound alexhorror:alex_crying (ambient)") && out.contains("added alexhorror:cave_find_alex"));
        assertTrue(out.contains("[Cave crying] active=true,dim=minecraft:overworld,inCave=true"));
        out = type("/testcavecry stop", "/testcavecry status", "/testcavecry stop");
        assertTrue(out.contains("stop sound alexhorror:alex_crying (ambient)") && out.contains("[Cave crying] active=false"));
        assertTrue(out.contains("Cave crying stop failed: not_active"));
        out = type("/tp 700 65 0", "/testcavecry", "tick 12001");
        assertTrue(out.contains("Cave crying failed: not_in_cave") && out.contains("removed alexhorror:cave_find_alex"));
    }

    @Test
    void caveFindWaitsAheadUntilSeenThenStandsAndVanishes() {
        tunnel(800);
        // The second call, while the first entity still waits, must fail with ALREADY_WAITING.
        // Within 70 ticks the log must show that the CaveDweller entity type is missing and that
        // the waiting entity was removed.
        String out = type("/testcavefind", "/testcavefind");
        assertTrue(out.contains("added alexhorror:cave_find_alex at 800 40 5") && out.contains("Cave find failed: ALREADY_WAITING"));
        out = type("tick 70");
        assertTrue(out.contains("CaveDweller entity type missing") && out.contains("removed alexhorror:cave_find_alex"));
    }

    @Test
    void tunnelPassBySprintsAcrossTheExitOfACrampedPassage() {
        // This builds a cramped one-wide passage (z -3 to 5) ending in a crossing at z 5. At least
        // three stone step lines must appear within 20 ticks. A three-wide hall is not cramped, so
        // it fails with NOT_CRAMPED.
        type("/fill 900 40 -3 900 41 5 air", "/fill 896 40 5 904 41 5 air", "/tp 900.5 40 0.5", "look 0");
        assertTrue(type("/testtunnelpassby").contains("Alex sprints across the exit of Dev's passage."));
        String out = type("tick 20");
        assertTrue(count(out, "block.stone.step (hostile) at") >= 3 && out.contains("reason=PASSED") && out.contains("removed alexhorror:alex"));
        type("/fill 949 40 -10 951 41 10 air", "/tp 950.5 40 0.5");
        assertTrue(type("/testtunnelpassby").contains("Tunnel pass-by failed: NOT_CRAMPED"));
    }

    @Test
    void footstepsComeUpBehindThePlayer() {
        // Over 45 ticks exactly six grass step sounds are expected. At x 1150 a stone wall at z
        // -1, directly north of a player facing south, leaves no room behind.
        String out = type("/tp 1100.5 65 0.5", "look 0", "/testfootstepsbehind", "tick 45");
        assertEquals(6, count(out, "[sound] minecraft:block.grass_block.step (hostile)"));
        assertTrue(out.contains("[FootstepsBehind] stopped behind player=Dev"));
        out = type("/fill 1150 65 -1 1150 66 -1 stone", "/tp 1150.5 65 0.5", "/testfootstepsbehind");
        assertTrue(out.contains("Footsteps behind failed: NO_ROOM_BEHIND"));
    }

    @Test
    void neckSnapTurnsTheHeadAroundAndTakesThreeHearts() {
        // Starting at 20, health must end at 14, six points or three hearts. The yaw is compared
        // by magnitude, so both +180 and -180 pass. At 6 the snap is refused, and health is set
        // back to 20 so later tests start at full.
        host.player().m_21153_(20f);
        assertTrue(type("/tp 1300.5 65 0.5", "look 0", "/testnecksnap").contains("Dev's head was twisted around."));
        assertEquals(14f, host.player().m_21223_());
        assertEquals(180f, Math.abs(host.player().m_146908_()));
        host.player().m_21153_(6f);
        assertTrue(type("/testnecksnap").contains("Neck snap failed: HEALTH_TOO_LOW"));
        host.player().m_21153_(20f);
    }

    @Test
    void invisiblePushShovesThePlayerOverTheCliffEdge() {
        // Clearing x 1400 from y 60 to 64 at z 1 opens a five-deep drop just south of the player.
        // The push must go SOUTH with motion (0.00, 0.25, 0.90). Flat ground at x 1450 fails with
        // NO_CLIFF_EDGE.
        String out = type("/fill 1400 60 1 1400 64 1 air", "/tp 1400.5 65 0.5", "look 0", "/testinvisiblepush", "tick 1");
        assertTrue(out.contains("[InvisiblePush] pushed player=Dev toward=SOUTH") && out.contains("motion of Dev set to (0.00, 0.25, 0.90)"));
        assertTrue(type("/tp 1450.5 65 0.5", "/testinvisiblepush").contains("Invisible push failed: NO_CLIFF_EDGE"));
    }

    @Test
    void lightningStrikesNearbyOnTheSurfaceAndOnlyThundersUnderground() {
        // On the surface a bolt entity is added. In the tunnel at y 40 only thunder is expected,
        // played at y 65 above the player, with no bolt. Console.clear keeps the earlier bolt line
        // from reaching the negative check.
        assertTrue(type("/tp 1500.5 65 0.5", "/testlightning").contains("added lightning_bolt"));
        tunnel(1550);
        Console.clear();
        String out = type("/testlightning");
        assertTrue(out.contains("[sound] minecraft:entity.lightning_bolt.thunder (weather) at 1550 65 0") && !out.contains("added lightning_bolt"));
    }

    @Test
    void stripMiningTrapNeedsCaveDwellerOrTheAnomaly() {
        tunnel(1600);
        // The host runs without those mods here, so only the refusal path is checked.
        assertTrue(type("/teststripminingtrap").contains("Strip mining trap failed: CAVE_DWELLER_OR_ANOMALY_NOT_INSTALLED"));
    }

    @Test
    void aShaftOpenToTheSkyIsNoCave() {
        // The column is cleared from y 40 to 63, so the player stands at the bottom of a shaft
        // open to the sky. All three scares must reject it with their own cave-related reasons.
        type("/fill 1700 40 0 1700 63 0 air", "/tp 1700.5 40 0.5", "look 0");
        String out = type("/testcavecry", "/testcrawlingtunnel", "/testcavesilhouette");
        assertTrue(out.contains("Cave crying failed: not_in_cave") && out.contains("Crawling tunnel failed: NOT_UNDERGROUND"));
        assertTrue(out.contains("Cave silhouette failed: NOT_CAVE_LIKE"));
    }
}
