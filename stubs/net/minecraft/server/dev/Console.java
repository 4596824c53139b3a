// Stand-in host's output: what the player would see or hear, printed and kept for tests.
package net.minecraft.server.dev;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    private static final java.io.PrintStream OUT = System.out;

    private Console() {
    }

    /** Prints one line of what the player sees or hears, tagged by its kind (chat, title, sound, packet ...). */
    public static synchronized void print(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        OUT.println(line);
    }

    /** From now on, what else is printed to System.out (the mod's log) is kept among the lines too. */
    public static synchronized void keepSystemOut() {
        if (System.out != OUT) return;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

            @Override
            public void write(int b) {
                OUT.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (Console.class) {
                    LINES.add(line.toString(java.nio.charset.StandardCharsets.UTF_8).stripTrailing());
                }
                line.reset();
            }
        }, true, java.nio.charset.StandardCharsets.UTF_8));
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
