// Stand-in for Minecraft's Util: the platform's "open in browser" prints the address instead.
package net.minecraft;

import java.net.URI;
import net.minecraft.server.dev.Console;

public class Util {
    private static final OS PLATFORM = new OS();

    /** getPlatform */
    public static OS m_137581_() { return PLATFORM; }

    public static class OS {
        /** openUri */
        public void m_137648_(URI uri) { Console.print("browser", "opens " + uri); }
    }
}
