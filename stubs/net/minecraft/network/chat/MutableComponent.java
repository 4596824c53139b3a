// Stand-in for Minecraft's MutableComponent: chat text with siblings and style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    /** append */
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131157_(f); return this; }
    /** withStyle */
    public MutableComponent m_130948_(Style s) { style = s; return this; }
    /** withStyle */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> op) { style = op.apply(style); return this; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Gives plain text, unlike Minecraft, whose toString shows the contents, style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
