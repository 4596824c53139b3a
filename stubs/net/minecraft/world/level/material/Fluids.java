// Stand-in for Minecraft's Fluids: the fluids the code names.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {
    }

    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid("empty");
    /** WATER */
    public static final Fluid f_76193_ = new Fluid("water");
    /** LAVA */
    public static final Fluid f_76195_ = new Fluid("lava");
}
