/*
 * Restarts the shared host with a list of other mods reported present, then drives each bridge's
 * test command and checks the other mod's entity ids in the console. With OrderAnnotation, methods
 * marked @Order run first and unmarked ones after them. That order matters here, because the grove
 * meetings start a lightning cooldown that the lightning test has to run before. Each test works
 * at its own x in the one shared world.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The bridges with their other mods reported installed: each stages its scene with the other mod's entities. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntegrationsPresentTest extends HostTest {
    /**
     * Hides the base class's startGame with a static method of the same name, so JUnit runs only
     * this one for the class; it sets the mods property before calling the base startup, so the
     * host reads it when it starts.
     */
    @BeforeAll
    static void startGame() {
        System.setProperty("alexhorror.host.mods", "anomaly_rephased,whisperingspirits,from_the_caves,twilightforest,watching");
        HostTest.startGame();
    }

    static long count(String out, String text) {
        return out.lines().filter(l -> l.contains(text)).count();
    }

    @Test
    void spiritsCircleThePlayer() {
        String out = type("/tp 0 65 0", "/testspirits");
        // Exactly eight spirits are added around the player.
        assertEquals(8, count(out, "added whisperingspirits:whispering_spirit"));
        assertTrue(out.contains("Spirit circle triggered!"));
    }

    @Test
    void spiritsNeedTheOpenSky() {
        // A 3x3 stone slab at y 68 above the player blocks the sky.
        assertTrue(type("/tp 500 65 0", "/fill 499 68 -1 501 68 1 stone", "/testspirits").contains("Spirit circle failed: NOT_IN_OPEN_AREA"));
    }

    @Test
    void anomalyDarkSceneNeedsTheDarkUnlessForced() {
        // At noon there is no dark spot, so the unforced scene fails and suggests force.
        String out = type("/tp 0 65 0", "/time set noon", "/testanomalybridge");
        assertTrue(out.contains("Anomaly dark scene failed: NO_DARK_SPOT (try force)"));
        out = type("/testanomalybridge force");
        // force skips the dark check and reports its radius of 56.
        assertTrue(out.contains("added anomaly_rephased:a_hunt_shadow") && out.contains("Anomaly dark scene triggered (force, radius=56)."));
    }

    @Test
    void runWarningThenTheAnomalyComesFromBehind() {
        // The second start fails with ALREADY_ACTIVE while the warning plays.
        String out = type("/tp 0 65 0", "/testanomalyrunwarning", "/testanomalyrunwarning");
        assertTrue(out.contains("[actionbar] Alex: RUN.") && out.contains("Anomaly Run Warning failed: ALREADY_ACTIVE"));
        // 60 ticks let the shadow arrive; status counts one active scene, and stop removes it.
        out = type("tick 60", "/testanomalyrunwarning status", "/testanomalyrunwarning stop");
        assertTrue(out.contains("added anomaly_rephased:a_hunt_shadow at ") && out.contains("activeScenes=1"));
        assertTrue(out.contains("removed anomaly_rephased:a_hunt_shadow"));
    }

    @Test
    void treePeekNeedsATree() {
        assertTrue(type("/tp 1000 65 0", "/testanomalytreepeek").contains("Anomaly Shadow Tree Peek failed: NO_TREE_NEARBY"));
        // A six-block log column at 1010 65 0 is the tree; the look appears beside it at 1011 65
        // 0, and stop removes it.
        String out = type("/fill 1010 65 0 1010 70 0 oak_log", "/testanomalytreepeek", "/testanomalytreepeek stop");
        assertTrue(out.contains("added anomaly_rephased:a_look at 1011 65 0") && out.contains("removed anomaly_rephased:a_look"));
    }

    @Test
    void voidStairwayOpensAndClosesAgain() {
        String out = type("/tp 2000 65 0", "/testanomalyvoidstairway", "/testanomalyvoidstairway status");
        // Opening the stairway turns the grass at 2000 64 3 into air and places the spectator at
        // 2000 54 13, ten blocks lower; stop puts the grass back, as the last check reads.
        assertTrue(out.contains("2000 64 3 minecraft:grass_block -> minecraft:air") && out.contains("added anomaly_rephased:a_spectator at 2000 54 13"));
        assertTrue(out.contains("installed=true active=1"));
        out = type("/testanomalyvoidstairway stop");
        assertTrue(out.contains("removed anomaly_rephased:a_spectator"));
        assertEquals("minecraft:grass_block", host.level().m_8055_(new BlockPos(2000, 64, 3)).m_60734_().toString());
    }

    @Test
    void voidStairwayNeedsRoomAboveTheVoid() {
        // At y -55 the player is too near the world's bottom for the stairway to open.
        assertTrue(type("/tp 0 -55 0", "/testanomalyvoidstairway").contains("Anomaly Void Stairway failed: TOO_CLOSE_TO_THE_VOID"));
    }

    @Test
    void billyComesToTheBedsideAndThePaleDemonDrags() {
        // Sleeping at the spot brings one visit from Billy beside the player at 3000 65 1.
        String out = type("/tp 3000 65 0", "/testfromthecavesbillysleep", "sleep", "/testfromthecavesbillysleep status");
        assertTrue(out.contains("added from_the_caves:billy at 3000 65 1") && out.contains("armed=[] billyVisits=1"));
        out = type("/testfromthecavesbillysleep drag");
        assertTrue(out.contains("added from_the_caves:pale_demon") && out.contains("The Pale Demon grabbed Dev"));
        assertEquals(-7.5, host.player().m_20189_());
    }

    @Test
    @Order(1) // before any meeting in a grove, which starts the lightning's six-day cooldown
    void leaflessGroveLightningStrikesAtMidnight() {
        // Setting the time to 17400 and then running 50 ticks reaches day time 17450; in the last
        // 60 ticks the strike hits 3505 71 5, one block above the top of the log column at y 70.
        String out = type("/tp 3500 65 0", "/place structure watching:leafless_grove", "/fill 3505 65 5 3505 70 5 oak_log",
                "/time set 17400", "tick 50", "tick 60");
        // The bolt's line must come after the day time line, so the strike happens in the later
        // ticks.
        assertTrue(out.indexOf("added lightning_bolt at 3505 71 5") > out.indexOf("day time 17450"));
    }

    @Test
    void watchedBuildingIsThrownAfterAGreedSign() {
        // The pyramid is placed 40 blocks ahead along +z and boxed in cobblestone, and 240 ticks
        // give the greed sign and the throw time to follow.
        String out = type("/tp 9000 65 0", "look 0", "/place structure watching:ocean_sand_pyramid 9000 65 40",
                "/fill 8998 65 38 9002 70 42 cobblestone", "/teststructurethrow", "tick 240");
        assertTrue(out.contains("[sign] 9000 65 3:  / your greed / sickens me") && out.contains("[StructureThrow] Alex threw"), out);
    }

    @Test
    void leaflessGroveLightningStrikesTheTreetops() {
        String out = type("/tp 4000 65 0", "/place structure watching:leafless_grove", "/testleaflessgrovelightning");
        // The grove alone, without log columns, gives no treetops to strike.
        assertTrue(out.contains("Leafless Grove lightning failed: No log-column treetops"));
        // The strike hits one block above the new log column's top.
        out = type("/fill 4005 65 5 4005 70 5 oak_log", "/testleaflessgrovelightning", "tick 1");
        assertTrue(out.contains("Treetops are being struck.") && out.contains("added lightning_bolt at 4005 71 5"));
    }

    @Test
    void midnightGroveMeetingInTheLeaflessGrove() {
        // A meet without a prior invite fails.
        assertTrue(type("/tp 5000 65 0", "/testmidnightgrove meet").contains("NO_INVITATION (run invite first)"));
        // Two log columns stand inside the placed grove; the invite then names the spot 5000 65 8
        // and marks it as coming from the fog.
        String out = type("/place structure watching:leafless_grove", "/fill 5005 65 5 5005 70 5 oak_log",
                "/fill 4995 65 -5 4995 68 -5 oak_log", "/testmidnightgrove invite", "/testmidnightgrove meet", "/testmidnightgrove status");
        assertTrue(out.contains("Midnight Grove invite: done. invited to 5000 65 8 fromTheFog=true"));
        assertTrue(out.contains("added alexhorror:alex") && out.contains("added alexhorror:herobrine") && out.contains("alex_watch_laugh"));
        assertTrue(out.contains("added from_the_caves:") || out.contains("added anomaly_rephased:"));
        // The meeting is recorded so that it never happens again in this world.
        assertTrue(out.contains("[Midnight Grove] met (never again in this world)"));
    }

    @Test
    void midnightGroveMeetingWhenThePlayerLooksAtATreetopAtMidnight() {
        // At noon, with a log column at 7005 65 5, the look aims up toward its top, yet 40 ticks
        // bring no meeting.
        String out = type("/tp 7000 65 0", "/time set noon", "/place structure watching:leafless_grove", "/fill 7005 65 5 7005 70 5 oak_log",
                "/testmidnightgrove invite", "look -45 -26.5", "tick 40");
        assertFalse(out.contains("added alexhorror:alex"));
        // At 18000, midnight, the same look held for 40 ticks brings Alex and a lightning bolt to
        // the treetop at 7005 71 5 before look 0 turns the player away.
        out = type("/time set 18000", "tick 40", "look 0");
        assertTrue(out.contains("added alexhorror:alex at 7005 71 5") && out.contains("added lightning_bolt at 7005 71 5"));
    }

    @Test
    void twilightInvitationUntilTheNullsReachThePlayer() {
        String out = type("/tp 6000 65 0", "/testtwilightinvite", "/testtwilightinvite");
        // The portal replaces the grass at 6000 64 9, and the second start fails with
        // ALREADY_ACTIVE.
        assertTrue(out.contains("6000 64 9 minecraft:grass_block -> twilightforest:twilight_portal") && out.contains("added alexhorror:alex"));
        assertTrue(out.contains("Twilight invitation started.") && out.contains("Twilight invitation failed: ALREADY_ACTIVE"));
        // Over 960 ticks exactly 30 nulls are added, and then the player is disconnected with the
        // scene's message.
        out = type("tick 60", "tick 900");
        assertEquals(30, count(out, "added alexhorror:null"));
        assertTrue(out.contains("[disconnect] You should have went in."));
    }
}
