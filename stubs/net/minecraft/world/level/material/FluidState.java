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

    /** getType */
    public Fluid m_76152_() { return fluid == null ? Fluids.f_76191_ : fluid.equals("water") ? Fluids.f_76193_ : Fluids.f_76195_; }
    /** is(TagKey) */
    public boolean m_205070_(net.minecraft.tags.TagKey<Fluid> tag) { return tag.contains(m_76152_()); }
    /** isEmpty */
    public boolean m_76178_() { return fluid == null; }

    @Override
    public String toString() { return fluid == null ? "minecraft:empty" : "minecraft:" + fluid; }
}
