// Stand-in for Minecraft's FluidTags: the fluid tags the code names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    private FluidTags() {
    }

    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = new TagKey<>(new ResourceLocation("lava"), Fluids.f_76195_);
}
