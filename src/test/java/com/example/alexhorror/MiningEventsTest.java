/*
 * Drives each mine event through typed commands in one shared game and checks the console text
 * that type returns. Most tests dig a tunnel at their own x through the helper borrowed from
 * CaveEventsTest, then make the event happen there. Each test then moves the player somewhere the
 * event cannot run and checks the failure reason the command prints. The tests share one world and
 * one event director, so an active scene or a sprung trap left by one test can still be there in
 * the next.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.dev.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The events of a mine, with Cave Dweller reported installed: ghost mining, mirrored mining, the strip mining trap,
 * Alex bolt and what it remembers of the player's mining; and the cave crying that starts by itself.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MiningEventsTest extends HostTest {
    @BeforeAll
    static void startGame() {
        // Must be set before HostTest.startGame so the game starts with the listed mod reported
        // installed.
        System.setProperty("alexhorror.host.mods", "cave_dweller");
        HostTest.startGame();
    }

    static String tunnel(int x) {
        return CaveEventsTest.tunnel(x);
    }

    static long count(String out, String text) {
        return CaveEventsTest.count(out, text);
    }

    @Test
    void ghostMiningBreaksRockNearThePlayerOutOfSight() {
        tunnel(100);
        // Typed twice: the second run must fail with ALREADY_ACTIVE while the first is still
        // going.
        String out = type("/testghostmining", "/testghostmining");
        assertTrue(out.contains("Someone else is mining near Dev.") && out.contains("Ghost mining failed: ALREADY_ACTIVE"));
        // Clearing here makes the counts below cover only the 160 ticks that follow, not the start
        // messages.
        Console.clear();
        out = type("tick 160");
        // Over those 160 ticks there must be at least 8 stone break sounds and at least 8 stone
        // blocks turned to air.
        assertTrue(count(out, "[sound] minecraft:block.stone.break (blocks)") >= 8 && count(out, "minecraft:stone -> minecraft:air") >= 8);
        assertTrue(out.contains("[sound] alexhorror:alex_with_herobrine (hostile) for Dev"));
    }

    @Test
    void mirroredMiningEchoesTheBlocksThePlayerJustMined() {
        tunnel(200);
        // Two iron ore blocks are placed and then mined so the echo has something to copy;
        // blocks=2 below comes from these two.
        type("/setblock 200 40 11 iron_ore", "/setblock 200 41 11 iron_ore", "mine 200 40 11", "mine 200 41 11");
        String out = type("/testmirroredmining", "tick 60");
        assertTrue(out.contains("block=minecraft:iron_ore blocks=2") && out.contains("Dev's own mining sounds come back from the rock behind them."));
        // 6 hit sounds for 2 blocks is three hits per mined block, followed by one break sound
        // each.
        assertEquals(6, count(out, "[sound] minecraft:block.iron_ore.hit (blocks) at"));
        assertEquals(2, count(out, "[sound] minecraft:block.iron_ore.break (blocks) at"));
        // Clearing a wide room and facing along it leaves no rock behind the player, the case the
        // second run must reject.
        type("/fill 290 40 -12 310 45 2 air", "/tp 300.5 40 1.5", "look 0");
        assertTrue(type("/testmirroredmining").contains("Mirrored mining failed: NO_ROCK_BEHIND"));
    }

    @Test
    @Order(1) // first: before the director traps the player in another test, and the trapped sign waits a day
    void stripMiningTrapSealsTheTunnelWithTheCaveDwellerBeyond() {
        tunnel(400);
        String out = type("/teststripminingtrap");
        assertTrue(out.contains("added cave_dweller:cave_dweller at 400 40 -7") && out.contains("[block] 400 41 -3 minecraft:air -> minecraft:stone"));
        assertTrue(out.contains("400 40 8 minecraft:air -> minecraft:oak_sign") && out.contains("trigger=trapped"));
        tunnel(420);
        assertEquals(0, count(type("tick 1000"), "prioritized first STRIP_MINING_TRAP")); // the first trap has come
        // The cut at x 450 is one block wide, three high and 21 long, and the trap must still
        // reject it as NOT_STRIP_MINE.
        type("/fill 450 40 -10 450 42 10 air", "/tp 450.5 40 0.5", "look 0");
        assertTrue(type("/teststripminingtrap").contains("Strip mining trap failed: NOT_STRIP_MINE"));
    }

    @Test
    void alexBoltWaitsBehindAndBoltsOnceSeen() {
        tunnel(500);
        assertTrue(type("/testbolt").contains("added alexhorror:alex at 500 40 -9"));
        // Turning round is what makes Alex bolt within 15 ticks; the breath sound plays at her
        // spot before she is removed.
        String out = type("look 180", "tick 15");
        assertTrue(out.contains("[sound] alexhorror:alex_sudden_suprise_breath (hostile) at 500 40 -9") && out.contains("reason=BOLTED"));
        assertTrue(out.contains("removed alexhorror:alex"));
        // A closed pocket offers no tunnel behind the player, so a second bolt is refused.
        CaveEventsTest.pocket(550);
        assertTrue(type("/testbolt").contains("Alex bolt failed: NO_TUNNEL_BEHIND"));
    }

    @Test
    void onlyRockMinedUndergroundCountsAsMiningForTheBolt() {
        // The block mined at y 63, just under the player standing at y 65, is surface mining and
        // must not count.
        type("tick 1", "/tp 700.5 65 0.5", "mine 700 63 1");
        assertFalse(AlexBoltController.hasRecentUndergroundMining(host.player(), host.level().m_46467_(), 0));
        tunnel(750);
        // Mining at y 40 inside the tunnel does count, so the same check now holds.
        type("mine 750 40 11");
        assertTrue(AlexBoltController.hasRecentUndergroundMining(host.player(), host.level().m_46467_(), 0));
    }

    @Test
    void caveCryStartsByItselfInACave() {
        type("/fill 796 40 -30 804 41 30 air", "/tp 800.5 40 0.5");
        // The director runs on its own for 4000 ticks; the crying must start in that time without
        // any test command asking for it.
        String out = type("/alexdirector autonomous on", "tick 4000", "/alexdirector autonomous off", "/testcavecry status");
        assertTrue(out.contains("[packet] sound alexhorror:alex_crying (ambient)") && out.contains("[Cave crying] active=true"));
        type("/testcavecry stop", "/tp 800 65 0", "tick 12001"); // the crying Alex left at its spot goes, unfound
    }

    @Test
    void caveFindAlexLeavesTheCaveDwellerBehindHer() {
        tunnel(600);
        // Ticks are split 70 then 60; within those 130 ticks Alex must be removed and the Cave
        // Dweller added.
        String out = type("/testcavefind", "tick 70", "tick 60");
        assertTrue(out.contains("added cave_dweller:cave_dweller") && out.contains("removed alexhorror:cave_find_alex"));
        assertTrue(out.contains("[packet] sound alexhorror:cave_dweller_chase (hostile)"));
    }
}
