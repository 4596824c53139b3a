// Stand-in for Minecraft's WorldBorder: the vanilla default border, 29999984 blocks out from 0 0.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double SIZE = 29999984.0;

    /** isWithinBounds */
    public boolean m_156093_(double x, double z) { return Math.abs(x) < SIZE && Math.abs(z) < SIZE; }
}
