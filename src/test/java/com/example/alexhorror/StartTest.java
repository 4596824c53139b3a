/*
 * Starts the host in a fresh temporary game folder and checks the console for the mod being
 * constructed, event subscribers registered, the player joining and ticks running. The second test
 * starts and stops the host twice in the same folder and expects the setup warning screen line
 * exactly once.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.dev.Console;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start loads the mod as Forge would and answers what the player types. */
class StartTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void newGameFolder() {
        // The folder has to be set before any host starts so that both tests use the empty folder.
        System.setProperty("alexhorror.host.gamedir", gameDir.toString());
    }

    @Test
    void startLoadsTheModAndAnswersTicks() {
        SinglePlayerHost host = SinglePlayerHost.start();
        host.type("tick 20");
        String out = String.join("\n", Console.lines());
        assertTrue(out.contains("constructed @Mod class com.example.alexhorror.AlexHorrorMod"), out);
        // There must be at least one subscriber: the count has to begin with a nonzero digit.
        assertTrue(out.matches("(?s).*registered [1-9]\\d* event subscribers.*"), out);
        assertTrue(out.contains("Dev joined the world"), out);
        assertTrue(out.contains("ticked 20 (game time 20"), out);
        host.stop();
    }

    @Test
    void setupWarningShowsOnTheFirstStartOnly() {
        SinglePlayerHost.start().stop();
        SinglePlayerHost.start().stop();
        String out = String.join("\n", Console.lines());
        assertEquals(1, out.lines().filter(l -> l.equals("[screen] opens StartupSetupWarningScreen")).count(), out);
    }
}
