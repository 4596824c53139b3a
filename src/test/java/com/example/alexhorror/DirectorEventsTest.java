package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.Test;

/** The events only the director starts, each fired by itself with the config leaving only that event enabled. */
class DirectorEventsTest extends HostTest {
    /** Leaves the world, disables every event but the one named in alexhorror-common.toml, and starts the world again. */
    private static void onlyEnable(String event) throws IOException {
        host.stop();
        Path file = gameDir.resolve("config").resolve("alexhorror-common.toml");
        String others = Arrays.stream(EventDirector.class.getDeclaredClasses()).filter(c -> c.getSimpleName().equals("EventType"))
                .flatMap(c -> Arrays.stream(c.getEnumConstants())).map(e -> ((Enum<?>) e).name()).filter(n -> !n.equals(event))
                .map(n -> "\"" + n + "\"").collect(Collectors.joining(", "));
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*disabledEvents = ).*$", "$1[" + others + "]"));
        host = SinglePlayerHost.start();
    }

    private static String fired(String event) {
        return "[Director] Dev -> " + event + " (tier";
    }

    @Test
    void suddenBreathComesFromBehindThePlayer() throws IOException {
        onlyEnable("ALEX_SUDDEN_BREATH");
        String out = type("/tp 0 65 0", "tick 20000");
        assertTrue(out.contains("sound alexhorror:alex_sudden_suprise_breath (hostile)") && out.contains(fired("ALEX_SUDDEN_BREATH")), out);
    }

    @Test
    void breathingIsHeardAnywhere() throws IOException {
        onlyEnable("ALEX_BREATHING_SOUND");
        String out = type("/tp 0 65 0", "tick 60000");
        assertTrue(out.contains("sound alexhorror:alex_breathing (ambient)") && out.contains(fired("ALEX_BREATHING_SOUND")), out);
    }

    @Test
    void caveAmbiancePlaysInACave() throws IOException {
        onlyEnable("CAVE_AMBIANCE_SOUND");
        String out = type("/fill -1 40 -1 1 42 1 air", "/tp 0 40 0", "tick 6000");
        assertTrue(out.contains("sound alexhorror:cave_ambiance (ambient)"), out);
        assertTrue(out.contains(fired("CAVE_AMBIANCE_SOUND")) || out.contains("CaveEscalation stage=1 fired CAVE_AMBIANCE_SOUND for Dev"), out);
    }

    @Test
    void horseNearbyFreezes() throws IOException {
        onlyEnable("HORSE_FREEZE");
        String out = type("/tp 300 65 0", "/summon horse ~ ~ ~4", "tick 20000");
        assertTrue(out.contains("[HorseFreeze] frozen player=Dev") && out.contains(fired("HORSE_FREEZE")), out);
        assertTrue(out.contains("[HorseFreeze] released player=Dev"), out);
    }
}
