// Stand-in for Minecraft's ChunkGenerator: the flat terrain's generator (ground at y=64).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    /** getBiomeSource */
    public BiomeSource m_62218_() { return biomeSource; }

    /** getBaseHeight: the first free y above the generated ground */
    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return Level.GROUND_Y + 1; }
    /** getBaseHeight */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return m_223235_(x, z, type, level, random); }

    /** findNearestMapStructure: no structure generates in the flat world */
    public com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> m_223037_(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            net.minecraft.core.BlockPos from, int searchRadius, boolean skipKnown) { return null; }
}
