// Stand-in for Mojang's Window: the GUI-scaled size.
package com.mojang.blaze3d.platform;

/**
 * The sizes are fixed here.
 */
public class Window {
    /** getGuiScaledWidth */
    public int m_85445_() { return 427; }
    /** getGuiScaledHeight */
    public int m_85446_() { return 240; }
    /** getWidth */
    public int m_85441_() { return 854; }
    /** getHeight */
    public int m_85442_() { return 480; }
    /** updateDisplay */
    public void m_85435_() { }
}
