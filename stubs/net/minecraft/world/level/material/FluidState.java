// Stand-in for Minecraft's FluidState: the fluid filling a block space (water and lava blocks hold one).
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");
    private final String fluid;

    private FluidState(String fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() { return fluid == null; }

    @Override
    public String toString() { return fluid == null ? "minecraft:empty" : "minecraft:" + fluid; }
}
