// Stand-in for Minecraft's GuiGraphics: drawing does nothing.
package net.minecraft.client.gui;

/**
 * Every call draws nothing, and drawString returns 0 rather than the text's end position.
 */
public class GuiGraphics {
    /** drawCenteredString */
    public void m_280653_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) { }
    /** drawCenteredString */
    public void m_280364_(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) { }
    /** drawString */
    public int m_280649_(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) { return 0; }
    /** setColor */
    public void m_280246_(float r, float g, float b, float a) { }
    /** blit */
    public void m_280163_(net.minecraft.resources.ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) { }
    /** blit */
    public void m_280411_(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) { }
    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }
}
