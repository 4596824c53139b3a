// Stand-in for Minecraft's GuiGraphics: drawing does nothing.
package net.minecraft.client.gui;

public class GuiGraphics {
    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }
}
