// Stand-in for Minecraft's SignText: the four lines of one side of a sign, their dye colour and glow.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final Component[] messages = {Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()};
    private DyeColor color = DyeColor.BLACK;
    private boolean glowing;

    /** setMessage */
    public SignText m_276913_(int line, Component text) { messages[line] = text; return this; }
    /** getMessage */
    public Component m_276945_(int line, boolean filtered) { return messages[line]; }
    /** setColor */
    public SignText m_276895_(DyeColor dye) { color = dye; return this; }
    /** getColor */
    public DyeColor m_276886_() { return color; }
    /** setHasGlowingText */
    public SignText m_276887_(boolean glow) { glowing = glow; return this; }
    /** hasGlowingText */
    public boolean m_276773_() { return glowing; }
}
