/*
 * Drives each surface event through its test command, first at a spot where it must fail and then
 * after building what it needs with /fill, /summon or extra players. Each test moves to its own x
 * so that the trees, walls and rooms it builds do not meet. The checks combine console text with
 * direct reads, through the shared host, of level blocks, the player's height and mob state. A
 * model server runs only inside the one test that needs it, and the Discord test runs last because
 * days pass in it.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.server.dev.Console;
import net.minecraft.server.dev.GroqStandIn;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The events out in the open and around the player: things in the trees, copies of players, mobs, the sky, a voice. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SurfaceEventsTest extends HostTest {
    @BeforeAll
    static void startGame() {
        // Set before the start so that voice chat is reported installed for the voice echo test.
        System.setProperty("alexhorror.host.mods", "voicechat");
        HostTest.startGame();
    }

    /** A trunk of oak logs at x, 65, z with a 3x3 crown of leaves two blocks deep around its top. */
    static void tree(int x, int z) {
        // Leaves are placed first, at y 68 and 69, and then logs from 65 to 68, so the top log
        // replaces the leaf at the centre of y 68.
        type("/fill " + (x - 1) + " 68 " + (z - 1) + " " + (x + 1) + " 69 " + (z + 1) + " oak_leaves",
                "/fill " + x + " 65 " + z + " " + x + " 68 " + z + " oak_log");
    }

    @Test
    void logFigureStandsInTheTreesUntilSeenThenLookedAway() {
        // With no trees near x 1000 the command must refuse.
        assertTrue(type("/tp 1000 65 0", "/testlogplayer").contains("Log player sighting failed: NO_TREES"));
        // Three trees eight blocks apart along z at x 1020 give the figure a place to stand.
        tree(1020, -8);
        tree(1020, 0);
        tree(1020, 8);
        String out = type("look 0", "/testlogplayer");
        assertTrue(out.contains("[LogPlayer] built player=Dev feet=1020 65 -3 blocks=22") && out.contains("A figure made of logs stands in the trees near Dev."));
        // y 72 is seven blocks above the figure's feet at y 65 and above the top of every tree at
        // 69, so a log there belongs to the figure.
        assertEquals("oak_log", host.level().m_8055_(new BlockPos(1020, 72, -3)).m_60734_().name());
        // The player turns through three headings with ticks in between; the figure must be marked
        // seen before it is removed.
        out = type("tick 5", "look 270", "tick 5", "look 90", "tick 5");
        assertTrue(out.indexOf("[LogPlayer] removed") > out.indexOf("[LogPlayer] seen player=Dev"));
        // The same block is air again, so removing the figure also takes away its logs.
        assertEquals("air", host.level().m_8055_(new BlockPos(1020, 72, -3)).m_60734_().name());
    }

    @Test
    void stalkerWatchesFromBesideCoverAndSlipsAwayWhenSeen() {
        assertTrue(type("/tp 1200 65 0", "/teststalker").contains("Stalker failed: NO_COVER_SPOT"));
        // A cobblestone wall two high and seven wide at z -15 is the cover, and the player stands
        // 15 blocks in front of it at x 1100.
        String out = type("/fill 1097 65 -15 1103 66 -15 cobblestone", "/tp 1100 65 0", "look 0", "/teststalker", "tick 5");
        assertTrue(out.contains("added alexhorror:fake_player at") && out.contains("A copy of a player hides behind cover near Dev."));
        // The copy has not been seen yet, so it must not be slipping away.
        assertFalse(out.contains("slipping_away"));
        // Turning round for 30 ticks lets the player see the copy, which then slips away and is
        // removed.
        out = type("look 180", "tick 30");
        assertTrue(out.contains("[Stalker] slipping_away player=Dev seen=true") && out.contains("removed alexhorror:fake_player"));
    }

    @Test
    void fakePlayerNeedsASpotOutOfSight() {
        assertTrue(type("/tp 1250 65 0", "/testfakeplayer").contains("Fake player failed: NO_VALID_SPAWN"));
        // A hollow cobblestone box with a room 5 wide, 3 high and 5 deep inside, around the
        // player, gives a spot out of sight.
        String out = type("/fill 1247 65 -3 1253 68 3 cobblestone", "/fill 1248 65 -2 1252 67 2 air", "/tp 1250 65 0", "/testfakeplayer");
        assertTrue(out.contains("added alexhorror:fake_player") && out.contains("A copy of Dev is wandering nearby."));
    }

    @Test
    void hauntedGolemFollowsStaresAndRushes() {
        // At y 30 there is no spawn spot; at y 65 there is one.
        assertTrue(type("/tp 1300 30 0", "/testhauntedgolem").contains("Haunted iron golem failed: NO_SPAWN_SPOT"));
        // 300 ticks are enough for the golem to follow the player and reach the stare.
        String out = type("/tp 1300 65 0", "look 0", "/testhauntedgolem", "tick 300");
        assertTrue(out.contains("added minecraft:iron_golem") && out.contains("[HauntedGolem] stare player=Dev"));
        // A further 140 ticks, in two parts, bring the rush, the glitch effect and the golem's
        // removal.
        out = type("tick 60", "tick 80");
        assertTrue(out.contains("[HauntedGolem] rush player=Dev") && out.contains("alexhorror:glitch_effect"));
        assertTrue(out.contains("removed minecraft:iron_golem"));
    }

    @Test
    void animalsStopAndWatchThePlayer() {
        // Three cows are enough for tier 2 but not for tier 3, which fails with NOT_ENOUGH_MOBS.
        String out = type("/tp 1400 65 0", "/summon cow 1405 65 5", "/summon cow 1395 65 5", "/summon cow 1400 65 -6",
                "/testtheyarewatching tier3", "/testtheyarewatching");
        assertTrue(out.contains("They are watching (tier 3) failed: NOT_ENOUGH_MOBS"));
        assertTrue(out.contains("[TheyAreWatching] started player=Dev tier=2 watchers=3"));
        // m_21525_ holds for every cow while they watch and for none of them after the 200 ticks.
        assertTrue(cows().stream().allMatch(Mob::m_21525_));
        out = type("tick 200");
        assertTrue(out.contains("[TheyAreWatching] ended player=Dev tier=2"));
        assertTrue(cows().stream().noneMatch(Mob::m_21525_));
    }

    static java.util.List<Cow> cows() {
        return entities().filter(e -> e instanceof Cow).map(e -> (Cow) e).toList();
    }

    static Stream<Entity> entities() {
        // Streams the host level's entity iterable in order, not in parallel.
        return StreamSupport.stream(host.level().m_8583_().spliterator(), false);
    }

    @Test
    void farMonsterNoticesThePlayerAndComes() {
        // A zombie 10 blocks away is too close to count as far; the second zombie, at x 1530, is
        // far enough.
        assertTrue(type("/tp 1500 65 0", "/summon zombie 1500 65 10", "/testmobalert").contains("Mob alert failed: NO_FAR_MONSTERS"));
        String out = type("/summon zombie 1530 65 0", "/testmobalert");
        assertTrue(out.contains("[MobAlert] alerted player=Dev mob=minecraft:zombie dist=30.5"));
        // The alerted zombie is found as the mob whose target is the player.
        Entity zombie = entities().filter(e -> e instanceof Mob m && m.m_5448_() == host.player()).findFirst().orElseThrow();
        double before = zombie.m_20270_(host.player());
        type("tick 100");
        // Over 100 ticks the zombie must come more than 5 blocks closer.
        assertTrue(zombie.m_20270_(host.player()) < before - 5);
    }

    @Test
    void alexIsSpottedFarAwayOneAtATime() {
        // A second spotting right after the first is refused by the glimpse cap.
        String out = type("/tp 1700 65 0", "/testalexspotting", "/testalexspotting");
        assertTrue(out.contains("added alexhorror:alex") && out.contains("Alex stands far away from Dev."));
        assertTrue(out.contains("Alex spotting failed: GLIMPSE_CAP"));
    }

    @Test
    void playerIsLiftedIntoTheSkyBesideAlexAndPutBack() {
        // At y 300 there is no room above to lift the player.
        assertTrue(type("/tp 1800 300 0", "/testskyteleport").contains("Sky teleport failed: NO_SKY_ROOM"));
        String out = type("/tp 1800 65 0", "look 0", "/testskyteleport");
        // The player is lifted 100 blocks, from y 65 to y 165, with Alex two blocks along z.
        assertTrue(out.contains("added alexhorror:alex at 1800 165 2") && out.contains("Dev is high in the sky beside Alex."));
        assertEquals(165.0, host.player().m_20186_());
        out = type("tick 80");
        assertTrue(out.contains("[SkyTeleport] returned player=Dev") && out.contains("removed alexhorror:alex"));
        // After 80 ticks the player is back at y 65.
        assertEquals(65.0, host.player().m_20186_());
    }

    @Test
    void copyOfAFriendWhoLeftComesBackAndTalks() throws Exception {
        // No player has left yet, so there is no departure to copy.
        assertTrue(type("/tp 2000 65 0", "/testtheonewhostayed").contains("The one who stayed failed: NO_RECENT_DEPARTURE"));
        type("join Steve 2000 65 5", "leave Steve");
        Console.clear();
        // Now there is a departure but no key; clearing the console first keeps this check to the
        // new output.
        assertTrue(type("/testtheonewhostayed").contains("The one who stayed failed: NO_GROQ_KEY"));
        try (GroqStandIn groq = GroqStandIn.start("test-key")) {
            // The model calls are pointed at the local server for this test only, and the finally
            // block clears the setting again.
            System.setProperty("alexhorror.groq.baseUrl", groq.baseUrl());
            String out = type("/alexllm key test-key", "/testtheonewhostayed", "tick 400", "wait 1");
            assertTrue(out.contains("Steve joined the game") && out.contains("added alexhorror:fake_player"));
            assertTrue(out.contains("[chat] <Steve> "));
            out = type("where were you", "wait 1");
            assertEquals(2, out.lines().filter(l -> l.startsWith("[chat] <Steve> ")).count()); // the greeting, then the answer
            Console.clear();
            out = type("join Steve", "tick 1");
            // The real player rejoining sets realOneBack, and no leave message may appear for that
            // name.
            assertTrue(out.contains("realOneBack=true") && !out.contains("Steve left the game"));
        } finally {
            // Clears the key, the base URL and the second player even when an assertion fails, so
            // that later tests see none of them.
            type("/alexllm clearkey");
            System.clearProperty("alexhorror.groq.baseUrl");
            type("leave Steve");
        }
    }

    @Test
    void friendKilledNearbyLeavesASignForThePlayer() {
        // A second player joins three blocks away, is killed and leaves; one tick later a sign
        // stands two blocks from the player.
        String out = type("/tp 2100 65 0", "look 0", "join Sam 2103 65 0", "/kill Sam", "leave Sam", "tick 1");
        assertTrue(out.contains("trigger=friend_died") && out.contains("[sign] 2100 65 -2: "), out);
    }

    @Test
    void alexPlaysBackThePlayersOwnVoiceFromBehind() {
        assertTrue(type("/tp 1600 65 0", "look 0", "/testvoiceecho").contains("Voice echo failed: NO_RECORDED_VOICE"));
        // A voice line is recorded first; it is played back at z -3, behind the player, at y 66.6,
        // which is 1.6 above the feet.
        String out = type("voice hello there alex", "wait 2", "/testvoiceecho", "wait 1");
        assertTrue(out.contains("Voice echo triggered for Dev.") && out.contains("heard at 1600.0 66.6 -3.0: hello there alex"));
    }

    @Test
    @Order(Integer.MAX_VALUE) // days pass: last
    void discordMessageFromAlexNowAndThenWithASignBehind() {
        // 73000 ticks is just over three days of 24000 ticks each, long enough for a Discord
        // message and its sign.
        String out = type("/tp 1900 65 0", "look 0", "tick 73000");
        assertTrue(out.contains("[chat] Discord | alex: "));
        assertTrue(out.contains("[FakeDiscord] notified player=Dev") && out.contains("sign=true"));
    }
}
