// Stand-in for Minecraft's Font: nothing is laid out, so wrapped text has no lines.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** split */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { return List.of(); }
}
