// Stand-in for Minecraft's DimensionType.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;
    private final boolean fixedTime;

    public DimensionType(boolean hasCeiling) {
        this(hasCeiling, false);
    }

    public DimensionType(boolean hasCeiling, boolean fixedTime) {
        this.hasCeiling = hasCeiling;
        this.fixedTime = fixedTime;
    }

    /** hasFixedTime */
    public boolean m_63967_() { return fixedTime; }

    /** hasCeiling */
    public boolean f_63856_() { return hasCeiling; }
}
