/*
 * Checks alexhorror-common.toml: the defaults are written on first start, a value edited in the
 * file is read back after a restart, an invalid value reverts, and the settings change the
 * director's behaviour. restartWith stops the host, rewrites one key's line and starts again.
 * Tests that change a value set it back at the end, because later tests share the file.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.Test;

/** alexhorror-common.toml: written with the defaults, edited between starts, and what the director makes of it. */
class ConfigTest extends HostTest {
    private static Path file() {
        return gameDir.resolve("config").resolve("alexhorror-common.toml");
    }

    /** Leaves the world, sets one value in the config file as a player would edit it, and starts the world again. */
    private static void restartWith(String key, String value) throws IOException {
        host.stop();
        // (?m) makes ^ and $ match a single line, so only the line starting with "key = " is
        // rewritten, keeping its indentation and "key = " through group 1. quoteReplacement stops
        // a $ or \ in the value from being read as a group reference.
        Files.writeString(file(), Files.readString(file()).replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + java.util.regex.Matcher.quoteReplacement(value)));
        host = SinglePlayerHost.start();
    }

    @Test
    void firstStartWritesTheDefaults() throws IOException {
        String toml = Files.readString(file());
        for (String line : new String[] {"horrorIntensity = \"NORMAL\"", "signRateScale = 1.0", "disabledEvents = []",
                "creatorShowcaseEnabled = false", "groqApiKeyOverride = \"\"", "useServerApiKeysForMultiplayer = false"}) {
            assertTrue(toml.contains(line), line);
        }
    }

    @Test
    void aChangedValueIsReadBackOnTheNextStart() throws IOException {
        // A non-blank override gives keyForYou=true, and setting it back to "" gives false again.
        restartWith("assemblyAiApiKeyOverride", "\"key-from-file\"");
        assertTrue(type("/alexdirector voice").contains("keyForYou=true"));
        restartWith("assemblyAiApiKeyOverride", "\"\"");
        assertTrue(type("/alexdirector voice").contains("keyForYou=false"));
    }

    @Test
    void aBadValueFallsBackToTheDefault() throws IOException {
        // The unknown value SCARY must be written back as NORMAL when the host starts.
        restartWith("horrorIntensity", "\"SCARY\"");
        assertTrue(Files.readString(file()).contains("horrorIntensity = \"NORMAL\""));
    }

    @Test
    void aDisabledEventNeverFires() throws IOException {
        // With these four events disabled, the themerain test must fail at the controller gate.
        // The (?s) flag lets .* span lines, so no "Dev -> EVENT (tier" line may appear anywhere in
        // 60000 ticks.
        restartWith("disabledEvents", "[\"ALEX_THEME_RAIN\", \"LIGHTNING\", \"ALEX_SUDDEN_BREATH\", \"ALEX_BREATHING_SOUND\"]");
        String out = type("/tp 0 65 0", "tick 20", "/alexdirector test themerain", "tick 60000");
        assertTrue(out.contains("Alex theme rain failed: CONTROLLER_GATE"));
        assertFalse(out.matches("(?s).*Dev -> (ALEX_THEME_RAIN|LIGHTNING|ALEX_SUDDEN_BREATH|ALEX_BREATHING_SOUND) \\(tier.*"));
        restartWith("disabledEvents", "[]");
    }

    @Test
    void nightmareEscalatesACaveStaySooner() throws IOException {
        // This hollows out a 3×3×3 room around 0 41 0. A 2400-tick stay there at NORMAL must not
        // fire CaveEscalation. The same stay at NIGHTMARE reuses the room and must fire stage 1.
        String cave = "/fill -1 40 -1 1 42 1 air";
        String out = type(cave, "/tp 0 40 0", "tick 2400", "/tp 0 65 0", "tick 400");
        assertFalse(out.contains("CaveEscalation"));
        restartWith("horrorIntensity", "\"NIGHTMARE\"");
        out = type("/tp 0 40 0", "tick 2400", "/tp 0 65 0", "tick 400");
        assertTrue(out.contains("[Director] CaveEscalation stage=1 fired"));
        restartWith("horrorIntensity", "\"NORMAL\"");
    }
}
