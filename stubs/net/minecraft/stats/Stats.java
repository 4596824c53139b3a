// Stand-in for Minecraft's Stats: the statistics the code reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class Stats {
    private Stats() {
    }

    /** BLOCK_MINED */
    public static final StatType<Block> f_12949_ = new StatType<>("mined");
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("custom");
    /** DEATHS */
    public static final ResourceLocation f_12935_ = new ResourceLocation("deaths");
    /** TIME_SINCE_DEATH */
    public static final ResourceLocation f_12991_ = new ResourceLocation("time_since_death");
}
