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
    /** append */
    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131157_(f); return this; }
    /** withStyle */
    public MutableComponent m_130944_(ChatFormatting... fs) { for (ChatFormatting f : fs) m_130940_(f); return this; }
    /** withStyle */
    public MutableComponent m_130948_(Style s) { style = s; return this; }
    /** withStyle */
    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> op) { style = op.apply(style); return this; }
    /** setStyle */
    public MutableComponent m_6270_(Style s) { style = s; return this; }

    public Style m_7383_() { return style; }

    public List<Component> m_7360_() { return siblings; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }
}
