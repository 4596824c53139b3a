// Stand-in for Minecraft's KeyboardHandler: the clipboard, printed when set.
package net.minecraft.client;

import net.minecraft.server.dev.Console;

public class KeyboardHandler {
    /** setClipboard */
    public void m_90911_(String text) { Console.print("clipboard", text); }
}
