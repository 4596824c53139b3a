// Stand-in for Minecraft's SignText: the four lines of one side of a sign, their dye colour and glow; each setter returns a changed copy.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/**
 * getMessage ignores its filtered flag here; the game keeps filtered lines apart from plain ones.
 */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}, DyeColor.BLACK, false);
    }

    private SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.color = color;
        this.glowing = glowing;
    }

    /** setMessage */
    public SignText m_276913_(int line, Component text) {
        Component[] changed = messages.clone();
        changed[line] = text;
        return new SignText(changed, color, glowing);
    }
    /** getMessage */
    public Component m_276945_(int line, boolean filtered) { return messages[line]; }
    /** setColor */
    public SignText m_276895_(DyeColor dye) { return new SignText(messages, dye, glowing); }
    /** getColor */
    public DyeColor m_276886_() { return color; }
    /** setHasGlowingText */
    public SignText m_276887_(boolean glow) { return new SignText(messages, color, glow); }
    /** hasGlowingText */
    public boolean m_276773_() { return glowing; }
}
