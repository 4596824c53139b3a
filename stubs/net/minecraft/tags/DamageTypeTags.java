// Stand-in for Minecraft's DamageTypeTags: the damage type tags the code names, filled with the damage types that belong to them.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {
    }

    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = new TagKey<>(new ResourceLocation("is_fire"),
            new DamageType("inFire"), new DamageType("onFire"), new DamageType("lava"), new DamageType("hotFloor"));
}
