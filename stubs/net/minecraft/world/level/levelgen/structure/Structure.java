// Stand-in for Minecraft's Structure: generates nothing (no world generation here).
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    /** biomes */
    public HolderSet<Biome> m_226559_() { return holder -> false; }

    /** generate */
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState random,
            StructureTemplateManager templates, long seed, ChunkPos pos, int references, LevelHeightAccessor level,
            Predicate<Holder<Biome>> validBiome) {
        // Always the invalid start, so this base class never generates; the game's Structure is
        // abstract and builds its start from a subclass's generation point.
        return StructureStart.f_73561_;
    }
}
