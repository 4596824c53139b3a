// Stand-in for Minecraft's Vec3i: an integer position.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }
    /** getY */
    public int m_123342_() { return y; }
    /** getZ */
    public int m_123343_() { return z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** distToCenterSqr */
    public double m_203193_(Position p) {
        double dx = m_123341_() + 0.5 - p.m_7096_(), dy = m_123342_() + 0.5 - p.m_7098_(), dz = m_123343_() + 0.5 - p.m_7094_();
        return dx * dx + dy * dy + dz * dz;
    }
    /** closerToCenterThan */
    public boolean m_203195_(Position p, double d) { return m_203193_(p) < d * d; }
    /** distSqr */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(Vec3i o) { return y != o.y ? y - o.y : z != o.z ? z - o.z : x - o.x; }

    /**
     * Prints "x y z" with spaces; Minecraft's Vec3i prints the class name and named fields
     * instead, such as Vec3i{x=1, y=2, z=3}.
     */
    @Override
    public String toString() { return x + " " + y + " " + z; }
    /** toShortString */
    public String m_123344_() { return x + ", " + y + ", " + z; }
}
