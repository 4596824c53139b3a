// Stand-in host's output: what the player would see or hear, printed and kept for tests.
package net.minecraft.server.dev;

import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    private static final java.io.PrintStream OUT = System.out;
    /** The game's log file, logs/latest.log in the game folder: the log's lines printed are written to it too. */
    private static java.io.Writer log;
    private static java.nio.file.Path logFile;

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
            public void write(int b) throws java.io.IOException {
                OUT.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (Console.class) {
                    LINES.add(line.toString(java.nio.charset.StandardCharsets.UTF_8).stripTrailing());
                    if (log != null) {
                        log.write(line.toString(java.nio.charset.StandardCharsets.UTF_8).stripTrailing() + "\n");
                        log.flush();
                    }
                }
                line.reset();
            }
        }, true, java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Starts the game's log in the game folder, anew for each launch of the game. */
    public static synchronized void logTo(java.nio.file.Path gameDir) throws java.io.IOException {
        java.nio.file.Path file = gameDir.resolve("logs").resolve("latest.log");
        if (file.equals(logFile)) return;
        if (log != null) log.close();
        java.nio.file.Files.createDirectories(file.getParent());
        // Overwrites the last launch's log; the game first rolls it into a dated .log.gz file.
        log = java.nio.file.Files.newBufferedWriter(file, java.nio.charset.StandardCharsets.UTF_8);
        logFile = file;
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
