// Stand-in host's output: what the player would see or hear, printed and kept for tests.
package net.minecraft.server.dev;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();

    private Console() {
    }

    /** Prints one line of what the player sees or hears, tagged by its kind (chat, title, sound, packet ...). */
    public static synchronized void print(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
