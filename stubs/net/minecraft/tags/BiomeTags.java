// Stand-in for Minecraft's BiomeTags: the biome tags the code names; the flat world's plains are in none of them; forest is in IS_FOREST.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {
    }

    /**
     * Empty in this stub; Minecraft fills tags from data packs.
     */
    private static TagKey<Biome> tag(String name) { return new TagKey<>(new ResourceLocation(name)); }

    /** IS_DEEP_OCEAN */
    public static final TagKey<Biome> f_207603_ = tag("is_deep_ocean");
    /** IS_OCEAN */
    public static final TagKey<Biome> f_207604_ = tag("is_ocean");
    /** IS_BEACH */
    public static final TagKey<Biome> f_207605_ = tag("is_beach");
    /** IS_RIVER */
    public static final TagKey<Biome> f_207606_ = tag("is_river");
    /** IS_HILL */
    public static final TagKey<Biome> f_207609_ = tag("is_hill");
    /** IS_TAIGA */
    public static final TagKey<Biome> f_207610_ = tag("is_taiga");
    /** IS_FOREST: the forest biome that /fillbiome can set */
    public static final TagKey<Biome> f_207611_ = new TagKey<>(new ResourceLocation("is_forest"),
            net.minecraft.core.RegistryAccess.BUILTIN.<Biome>m_175515_(net.minecraft.core.registries.Registries.f_256952_).m_7745_(new ResourceLocation("forest")));
    /** IS_SAVANNA */
    public static final TagKey<Biome> f_215816_ = tag("is_savanna");
}
