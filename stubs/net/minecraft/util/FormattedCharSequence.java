// Stand-in for Minecraft's FormattedCharSequence: a line of styled text.
package net.minecraft.util;

public interface FormattedCharSequence {
}
