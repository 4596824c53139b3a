package com.example.alexhorror;

import java.nio.file.Path;
import net.minecraft.server.dev.Console;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the single-player game once a test class, in a fresh game folder, and types lines into it. */
abstract class HostTest {
    @TempDir
    static Path gameDir;
    static SinglePlayerHost host;

    @BeforeAll
    static void startGame() {
        // The property must be set before start so the host uses this folder.
        System.setProperty("alexhorror.host.gamedir", gameDir.toString());
        host = SinglePlayerHost.start();
    }

    @BeforeEach
    void clearOutput() {
        // Output starts empty for each test. Within a test it keeps growing across calls to type.
        Console.clear();
    }

    /** Types each line, as the player would, and returns all that was printed since the test began. */
    static String type(String... lines) {
        for (String line : lines) host.type(line);
        return String.join("\n", Console.lines());
    }
}
