// Stand-in for Minecraft's Style: colour and click/hover actions of chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null);
    /**
     * Any ChatFormatting, bold included, lands here as the colour; Minecraft stores only colours
     * as colour and sets flags for the rest.
     */
    private final ChatFormatting color;
    private final ClickEvent click;
    private final HoverEvent hover;

    private Style(ChatFormatting color, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.click = click;
        this.hover = hover;
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) { return new Style(f, click, hover); }
    /** withColor */
    public Style m_131140_(ChatFormatting f) { return m_131157_(f); }
    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(color, e, hover); }
    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(color, click, e); }
    /** withColor(rgb): a render colour, not kept */
    public Style m_178520_(int rgb) { return this; }
    /** withUnderlined */
    public Style m_131162_(Boolean b) { return this; }

    public ChatFormatting color() { return color; }

}
