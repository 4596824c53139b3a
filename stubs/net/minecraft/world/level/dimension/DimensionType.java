// Stand-in for Minecraft's DimensionType.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;

    public DimensionType(boolean hasCeiling) {
        this.hasCeiling = hasCeiling;
    }

    /** hasCeiling */
    public boolean f_63856_() { return hasCeiling; }
}
