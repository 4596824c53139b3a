/*
 * Drives the event director through the shared single-player host by typing commands and ticks,
 * then reads the console text that type returns, which holds everything printed since the test
 * began. The grove helper builds small tree stands for scenes that need a forest. The fired helper
 * pulls the names of started events out of the director's log lines so a test can compare them as
 * a set. All tests share one host and world, so each works at its own x and clears global switches
 * such as silence before it ends. The restart test replaces the shared host, and later tests in
 * the class run against the new one.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.dev.Console;
import net.minecraft.server.dev.SinglePlayerHost;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The event director on its own, and /alexdirector: status, debug, silent, autonomous, test, bedoccupied, missingitem, voice. */
class DirectorTest extends HostTest {
    /**
     * Captures the event name from lines such as "[Director] Dev -> NAME (tier"; \w+ takes
     * letters, digits and underscores, so a name like SIGN_AMBIENT is matched whole.
     */
    private static final Pattern FIRED = Pattern.compile("\\[Director] Dev -> (\\w+) \\(tier");

    /** Nine small oak trees round x, z, each a trunk of four logs under a 5x5 crown. */
    private static String[] grove(int x, int z) {
        // Trunk offsets {dx, dz} from x, z: every tree stands 12 to 24 blocks east and at most 9
        // blocks north or south, so grove(200, 0) puts its first trunk at 212, 0.
        int[][] at = {{12, 0}, {16, 3}, {12, 6}, {16, 9}, {20, 0}, {20, 6}, {24, 3}, {12, -6}, {16, -9}};
        // Two fill commands per tree, one for the crown and one for the trunk, so nine trees give
        // 18 lines.
        String[] lines = new String[at.length * 2];
        for (int i = 0; i < at.length; i++) {
            int tx = x + at[i][0], tz = z + at[i][1];
            // Crown first, as a 5x5 leaf slab two blocks high at y 68 to 69 centred on the trunk;
            // a trunk at 212, 0 gets leaves from 210 68 -2 to 214 69 2.
            lines[2 * i] = "/fill " + (tx - 2) + " 68 " + (tz - 2) + " " + (tx + 2) + " 69 " + (tz + 2) + " oak_leaves";
            // The trunk fill from y 65 to 68 runs after the crown, so its top log replaces the
            // centre leaf of the lower crown layer; in the other order a leaf would sit on a
            // three-log trunk.
            lines[2 * i + 1] = "/fill " + tx + " 65 " + tz + " " + tx + " 68 " + tz + " oak_log";
        }
        return lines;
    }

    /**
     * A set drops repeats, so an event that started many times counts once, and output with no
     * director lines gives an empty set.
     */
    private static Set<String> fired(String out) {
        Set<String> events = new HashSet<>();
        for (Matcher m = FIRED.matcher(out); m.find(); ) events.add(m.group(1));
        return events;
    }

    @Test
    void directorSamplesThePlayerAndFiresEventsByItself() {
        // Silence is cleared before the run so none set earlier on this host can hold the director
        // back; 40000 ticks give it a long window to start at least one event unaided.
        assertFalse(fired(type("/tp 0 65 0", "/alexdirector silent clear", "tick 40000")).isEmpty());
    }

    @Test
    void statusShowsThePlayersDirectorState() {
        // The second status names a player who is not online, and the player argument rejects it
        // with the standard not-found message.
        String out = type("tick 300", "/alexdirector status", "/alexdirector status Nobody");
        assertTrue(out.contains("[Director] lastEventTick=") && out.contains("cooldowns="));
        assertTrue(out.contains("No player was found"));
    }

    @Test
    void debugLogsEachRejectionUntilTurnedOff() {
        String out = type("/alexdirector debug on", "tick 400");
        assertTrue(out.contains("Director debug logging on.") && out.contains("[Director] Dev reject "));
        out = type("/alexdirector debug off", "tick 400");
        // Only the text after the "off" message is searched, because type returns the whole output
        // since the test began and that still holds the rejections logged while debug was on.
        assertFalse(out.substring(out.indexOf("debug logging off.")).contains(" reject "));
    }

    @Test
    void silenceLetsOnlyAmbientSoundsAndSignsThrough() {
        // silent 0 is refused by the argument's lower bound of 1. At 20 ticks a second, 3600 s is
        // 72000 ticks, so all 40000 ticks that follow fall inside the silence.
        String out = type("/tp 0 65 0", "/alexdirector silent 0", "/alexdirector silent 3600", "tick 40000", "/alexdirector silent clear");
        assertTrue(out.contains("Integer must not be less than 1, found 0"));
        assertTrue(out.contains("Director silent for 3600s: no events start.") && out.contains("Director silence cleared."));
        // The only events allowed through silence; any other name in the fired set fails the
        // check, and an empty set passes because containsAll of nothing is true.
        Set<String> bypass = Set.of("SIGN_AMBIENT", "SIGN_LISTENING", "CAVE_AMBIANCE_SOUND", "ALEX_SUDDEN_BREATH", "ALEX_BREATHING_SOUND");
        assertTrue(bypass.containsAll(fired(out)), fired(out).toString());
    }

    @Test
    void autonomousSwitchShowsInStatus() {
        String out = type("/alexdirector autonomous on", "/alexdirector status");
        assertTrue(out.contains("Controllers that start events on their own are on.") && out.contains("autonomousControllers=true"));
        assertTrue(type("/alexdirector autonomous off").contains("are off."));
    }

    @Test
    void themeRainTestStartsRainAndTheTheme() {
        String out = type("tick 20", "/alexdirector test themerain");
        assertTrue(out.contains("Alex's theme plays in the rain for Dev."));
        // This check reads the level itself rather than the console, so the scene must have
        // changed world state and not only printed its message.
        assertTrue(host.level().m_6106_().m_6533_());
    }

    @Test
    void glimpseTestPutsAlexFarAwayOncePerPlayer() {
        // The second glimpse for the same player is refused with GLIMPSE_CAP, which holds the
        // glimpse to once per player.
        String out = type("/tp 0 65 0", "tick 1300", "/alexdirector test glimpse", "/alexdirector test glimpse");
        assertTrue(out.contains("Alex stands far away from Dev.") && out.contains("added alexhorror:alex"));
        assertTrue(out.contains("Alex distant glimpse failed: GLIMPSE_CAP"));
        // A further 1300 ticks must see the far-off Alex removed again.
        assertTrue(type("tick 1300").contains("removed alexhorror:alex"));
    }

    @Test
    void treePeekTestNeedsATreeToHideBehind() {
        // At x 200 no trees stand near the player, so the peek has nowhere to hide Alex and fails.
        String out = type("/tp 200 65 0", "tick 1300", "/alexdirector test treepeek");
        assertTrue(out.contains("Tree peek failed: NO_VALID_SPAWN"));
        // Trees now stand 12 to 24 blocks east of the player, and the retried peek finds a spot
        // behind one.
        type(grove(200, 0));
        out = type("/alexdirector test treepeek");
        assertTrue(out.contains("Alex peeks at Dev from behind a tree.") && out.contains("added alexhorror:alex"));
    }

    @Test
    void leaflessTestStripsAForestOnce() {
        String out = type("/tp 400 65 0", "/alexdirector test leafless");
        assertTrue(out.contains("Leafless hard cut failed: NO_ELIGIBLE_FOREST_TARGET"));
        type(grove(400, 0));
        // The forest biome spans x 340 to 460 and z -60 to 60, which covers all nine trunks of
        // grove(400, 0) at x 412 to 424 and z -9 to 6.
        type("/fillbiome 340 0 -60 460 0 60 forest");
        // Two runs in a row: the first strips the forest, and the second finds no eligible target,
        // so one forest is stripped only once.
        out = type("/alexdirector test leafless", "/alexdirector test leafless");
        assertTrue(out.contains("The forest around Dev lost its leaves."));
        // 410 68 -2 is the north-west corner of the lower crown layer of the first tree, trunk at
        // 412, 0, where grove placed leaves.
        assertEquals(Blocks.f_50016_, host.level().m_8055_(new BlockPos(410, 68, -2)).m_60734_());
        assertTrue(out.contains("Leafless hard cut failed: NO_ELIGIBLE_FOREST_TARGET"));
    }

    @Test
    void bedOccupiedSaysItIsNotInThisVersion() {
        assertTrue(type("/alexdirector bedoccupied").contains("The bed-occupied event is not part of this version of the mod."));
    }

    @Test
    void missingItemTakesTheHeldToolAndGivesItBack() {
        // The first start runs with empty hands and fails with NO_ELIGIBLE_FAVORITE_ITEM; the
        // given pickaxe then goes to the empty hand, and held takes it into escrow.
        String out = type("/alexdirector missingitem start", "/give Dev diamond_pickaxe", "/alexdirector missingitem held",
                "/alexdirector missingitem status");
        assertTrue(out.contains("Missing favorite item failed: NO_ELIGIBLE_FAVORITE_ITEM"));
        assertTrue(out.contains("The item Dev was holding went missing.") && out.contains("active=true item=diamond pickaxe"));
        assertTrue(host.player().m_21205_().m_41619_());
        // The second cancel has no escrow left and fails with NO_ACTIVE_ESCROW.
        out = type("/alexdirector missingitem return", "/alexdirector missingitem cancel", "/alexdirector missingitem cancel");
        assertTrue(out.contains("Dev's missing item came back.") && out.contains("escrow dropped"));
        assertTrue(host.player().m_21205_().m_150930_(Items.f_42390_));
        assertTrue(out.contains("Missing item cancel failed: NO_ACTIVE_ESCROW"));
        // At x 600, away from earlier scenes, 3700 ticks are enough for the taken item to come
        // back with no return command.
        out = type("/tp 600 65 0", "/alexdirector missingitem held", "tick 3700", "/alexdirector missingitem cancel"); // it comes back by itself
        assertTrue(out.contains(": Looking for / something?"));
        // Clearing the console makes the index checks below see only lines printed from here on,
        // so no "escrow dropped" from earlier steps is counted.
        Console.clear();
        out = type("/alexdirector missingitem held", "/alexdirector missingitem return", "/alexdirector missingitem return");
        // Equal first and last indexes mean "escrow dropped" appears at most once in the new
        // output (both are -1 if it is absent), so the second return does not drop the item again.
        assertEquals(out.indexOf("escrow dropped"), out.lastIndexOf("escrow dropped"), out); // the dropped item is not dropped again
        assertTrue(host.player().m_21205_().m_150930_(Items.f_42390_), out);
    }

    @Test
    void voiceBranchSetsAndClearsTheSessionKey() {
        // The bare voice branch prints status; a key set for the session turns keyForYou true,
        // clearkey removes it, and run reports the cycle after voice is switched back on.
        String out = type("/alexdirector voice", "/alexdirector voice key abc123", "/alexdirector voice status",
                "/alexdirector voice clearkey", "/alexdirector voice off", "/alexdirector voice on", "/alexdirector voice run");
        assertTrue(out.contains("[Voice] voiceChatInstalled=false, keyForYou=false"));
        assertTrue(out.contains("AssemblyAI key set for this session.") && out.contains("keyForYou=true"));
        assertTrue(out.contains("AssemblyAI session key cleared.") && out.contains("Voice transcription disabled."));
        assertTrue(out.contains("Transcription cycle run: enabled=true"));
    }

    @Test
    void directorStateSurvivesARestart() {
        // Silence is set after 300 ticks so that status has a globalSilentUntil and a
        // lastEventTick to carry across the restart.
        String before = type("tick 300", "/alexdirector silent 600", "/alexdirector status");
        long time = host.level().m_46467_();
        // The restarted host takes the same game folder from the system property the base class
        // set, so it loads the saved world and its director state.
        host.stop();
        // The new host replaces the shared field, and every later test in this class runs against
        // it.
        host = SinglePlayerHost.start();
        String after = type("/alexdirector status");
        assertEquals(time, host.level().m_46467_());
        // Each pattern must match in both outputs and give the same text; cooldowns=.* takes the
        // rest of its line, because . does not cross line breaks.
        for (String key : new String[] {"lastEventTick=\\d+", "globalSilentUntil=\\d+", "cooldowns=.*"}) {
            Matcher b = Pattern.compile(key).matcher(before), a = Pattern.compile(key).matcher(after);
            assertTrue(b.find() && a.find() && b.group().equals(a.group()), key);
        }
        // Clears the silence so it does not carry into later tests on this host.
        type("/alexdirector silent clear");
    }
}
