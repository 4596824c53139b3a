/*
 * Each test leaves one EventType enabled through the config, restarts the host and lets time pass
 * until the director logs "[Director] Dev -> EVENT (tier". It then checks the event's own output.
 * The class starts with the herobrine mod loaded. Order annotations run the listening sign first
 * and mirrored mining second, and the unordered tests follow. Intensity is reset to NORMAL unless
 * a test passes another value.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The events only the director starts, each fired by itself with the config leaving only that event enabled. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DirectorEventsTest extends HostTest {
    @BeforeAll
    static void startGame() {
        // The mods property is set before the start so that herobrine:herobrine can be summoned.
        // Unlike CaseOhTest, it is not cleared afterwards.
        System.setProperty("alexhorror.host.mods", "herobrine");
        HostTest.startGame();
    }

    private static void onlyEnable(String event) throws IOException {
        onlyEnable(event, "NORMAL");
    }

    /** Leaves the world, disables every event but the one named in alexhorror-common.toml, and starts the world again. */
    private static void onlyEnable(String event, String intensity) throws IOException {
        host.stop();
        Path file = gameDir.resolve("config").resolve("alexhorror-common.toml");
        // Reflection finds EventDirector's nested EventType enum and joins every constant name
        // except the given one, quoted and comma-separated. For example, for LIGHTNING the result
        // is "\"A\", \"B\", …" covering all the other events. A name that matches no constant
        // leaves every event disabled.
        String others = Arrays.stream(EventDirector.class.getDeclaredClasses()).filter(c -> c.getSimpleName().equals("EventType"))
                .flatMap(c -> Arrays.stream(c.getEnumConstants())).map(e -> ((Enum<?>) e).name()).filter(n -> !n.equals(event))
                .map(n -> "\"" + n + "\"").collect(Collectors.joining(", "));
        // The same line-anchored replace rewrites both disabledEvents and horrorIntensity.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*disabledEvents = ).*$", "$1[" + others + "]")
                .replaceAll("(?m)^(\\s*horrorIntensity = ).*$", "$1\"" + intensity + "\""));
        host = SinglePlayerHost.start();
    }

    /** A long stay in a small cave (at NIGHTMARE it builds up to the story's last stage), then time on the surface; again if the event hasn't come. */
    private static String afterACaveStay(int x, String event) {
        // The player first spends 400 ticks on the surface, then a 3×3×3 room is carved at y 40.
        // There are up to three rounds of 7000 ticks underground and 40000 on the surface, and the
        // rounds stop early once the fired line appears.
        String out = type("/tp " + x + " 65 0", "tick 400", "/fill " + (x - 1) + " 40 -1 " + (x + 1) + " 42 1 air");
        for (int i = 0; i < 3 && !out.contains(fired(event)); i++) out = type("/tp " + x + " 40 0", "tick 7000", "/tp " + x + " 65 0", "tick 40000");
        return type("tick 600");
    }

    /** Lets time pass until the director has fired the event (at most a few in-game hours), and a little after. */
    private static String untilFired(String event) {
        String out = type();
        // type() with no lines reads the output so far. The loop runs up to 40 rounds of 2000
        // ticks, or 80000 ticks.
        for (int i = 0; i < 40 && !out.contains(fired(event)); i++) out = type("tick 2000");
        return type("tick 600");
    }

    private static String fired(String event) {
        return "[Director] Dev -> " + event + " (tier";
    }

    @Test
    void suddenBreathComesFromBehindThePlayer() throws IOException {
        onlyEnable("ALEX_SUDDEN_BREATH");
        type("/tp 0.5 65 0.5", "look 0"); // facing south: behind is north
        String out = untilFired("ALEX_SUDDEN_BREATH");
        // The player stands at z 0.5 facing south, so the expected sound at z -1.0 and y 66.0 is
        // 1.5 blocks north at head height.
        assertTrue(out.contains("sound alexhorror:alex_sudden_suprise_breath (hostile) at 0.5 66.0 -1.0") && out.contains(fired("ALEX_SUDDEN_BREATH")), out);
    }

    @Test
    void breathingIsHeardAnywhere() throws IOException {
        onlyEnable("ALEX_BREATHING_SOUND");
        type("/tp 0 65 0");
        String out = untilFired("ALEX_BREATHING_SOUND");
        assertTrue(out.contains("sound alexhorror:alex_breathing (ambient)") && out.contains(fired("ALEX_BREATHING_SOUND")), out);
    }

    @Test
    void caveAmbiancePlaysInACave() throws IOException {
        onlyEnable("CAVE_AMBIANCE_SOUND");
        String out = type("/tp 0 65 0", "tick 400", "/fill -1 40 -1 1 42 1 air", "/tp 0 40 0", "tick 6000");
        assertTrue(out.contains("sound alexhorror:cave_ambiance (ambient)"), out);
        // The ambiance may come either straight from the director or through the cave escalation's
        // first stage, so either log line is accepted.
        assertTrue(out.contains(fired("CAVE_AMBIANCE_SOUND")) || out.contains("CaveEscalation stage=1 fired CAVE_AMBIANCE_SOUND for Dev"), out);
    }

    @Test
    void horseNearbyFreezes() throws IOException {
        onlyEnable("HORSE_FREEZE");
        // The horse is summoned 4 blocks south of the player.
        type("/tp 300 65 0", "/summon horse ~ ~ ~4");
        String out = untilFired("HORSE_FREEZE");
        assertTrue(out.contains("[HorseFreeze] frozen player=Dev") && out.contains(fired("HORSE_FREEZE")), out);
        assertTrue(out.contains("[HorseFreeze] released player=Dev"), out);
    }

    @Test
    void ambientSignStandsInACaveWhereThePlayerMines() throws IOException {
        onlyEnable("SIGN_AMBIENT");
        // The array holds 44 lines: 4 for setup and 20 pairs of mining and ticking. The mining
        // runs at x 106, just past the room's wall at x 105, along z 0–19.
        String[] lines = new String[44];
        lines[0] = "/tp 100 65 0";
        lines[1] = "tick 400";
        lines[2] = "/fill 95 40 -5 105 43 5 air";
        lines[3] = "/tp 100 40 0";
        for (int i = 0; i < 20; i++) {
            lines[4 + 2 * i] = "mine 106 41 " + i;
            lines[5 + 2 * i] = "tick 400";
        }
        String out = type(lines);
        assertTrue(out.contains("[sign] 100 40 -2: "), out);
        assertTrue(out.contains(fired("SIGN_AMBIENT")) || out.contains("CaveEscalation stage=1 fired SIGN_AMBIENT for Dev"), out);
    }

    /** Second, before the silence that longer scenes leave behind. */
    @Test
    @Order(2)
    void mirroredMiningEchoesAPlayerStripMiningInACave() throws IOException {
        onlyEnable("MIRRORED_MINING");
        // The tunnel stops at z 10. Mining then goes forward one block per 80 ticks from z 11
        // until the event fires, or until it reaches z 299.
        String out = type("/give Dev diamond_pickaxe", "/tp 600 65 0", "tick 400", "/fill 599 40 -1 601 41 10 air", "/tp 600 40 0", "look 0");
        for (int z = 11; z < 300 && !out.contains(fired("MIRRORED_MINING")); z++) out = type("mine 600 40 " + z, "tick 80");
        assertTrue(out.contains(fired("MIRRORED_MINING")) && out.contains("[MirroredMining] echo player=Dev"), out);
    }

    /** First, before other signs leave their record (a run of authored replies holds all signs back a while). */
    @Test
    @Order(1)
    void listeningSignAnswersWhenCalled() throws IOException {
        onlyEnable("SIGN_LISTENING");
        // The chat line contains "alex". The loop then alternates half a second of waiting with
        // 400 ticks, up to ten times, until a sign line appears.
        String out = type("/tp 200 65 0", "tick 1300", "alex are you there");
        for (int i = 0; i < 10 && !out.contains("[sign]"); i++) out = type("wait 0.5", "tick 400");
        assertTrue(out.contains(fired("SIGN_LISTENING")) && out.contains("[sign] 200 65 -2: "), out);
    }

    @Test
    void moonEyesNightFollowsALongCaveStay() throws IOException {
        onlyEnable("MOON_EYES_NIGHT", "NIGHTMARE");
        String out = afterACaveStay(400, "MOON_EYES_NIGHT");
        assertTrue(out.contains("MoonEyesFlickerPacket -> client") && out.contains(fired("MOON_EYES_NIGHT")), out);
        assertTrue(out.contains("[MoonEyes] special night started"), out);
    }

    @Test
    void alexAppearsBesideHerobrine() throws IOException {
        onlyEnable("HEROBRINE_BRIDGE_GLIMPSE", "NIGHTMARE");
        // Herobrine is summoned 20 blocks south of the stay point before the cave stay, so he is
        // present when the event fires.
        type("/summon herobrine:herobrine 500 65 20");
        String out = afterACaveStay(500, "HEROBRINE_BRIDGE_GLIMPSE");
        assertTrue(out.contains("[Herobrine] Poppy Alex beside Herobrine at 500 65 20") && out.contains(fired("HEROBRINE_BRIDGE_GLIMPSE")), out);
        assertTrue(out.contains("added alexhorror:alex"), out);
    }
}
