// Stand-in for Minecraft's Tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * The message is dropped; Minecraft's tooltip keeps it.
 */
public class Tooltip {
    /** create */
    public static Tooltip m_257550_(Component message) { return new Tooltip(); }
}
