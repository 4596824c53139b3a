package net.minecraft.server.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostStartTest {
    @Test
    void startLoadsTheModAndAnswersTicks() {
        SinglePlayerHost host = SinglePlayerHost.start();
        host.type("tick 20");
        String out = String.join("\n", Console.lines());
        assertTrue(out.contains("constructed @Mod class com.example.alexhorror.AlexHorrorMod"), out);
        assertTrue(out.matches("(?s).*registered [1-9]\\d* event subscribers.*"), out);
        assertTrue(out.contains("Dev joined the world"), out);
        assertTrue(out.contains("ticked 20 (game time 20"), out);
    }
}
