// Stand-in for Minecraft's ChunkGenerator: the flat terrain's generator (ground at y=64).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Base heights here are a fixed y, one above GROUND_Y, everywhere, while Minecraft's generators
 * compute them from the terrain.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    /** getBiomeSource */
    public BiomeSource m_62218_() { return biomeSource; }

    /** getBaseHeight: the first free y above the generated ground */
    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return Level.GROUND_Y + 1; }
    /** getBaseHeight */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return m_223235_(x, z, type, level, random); }

    /** findNearestMapStructure: the nearest start of these structures recorded in the level's chunks, or the nearest chunk a structure set's random spread picks for them */
    public com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> m_223037_(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            net.minecraft.core.BlockPos from, int searchRadius, boolean skipKnown) {
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> best = null;
        for (LevelChunk chunk : level.chunks()) {
            for (net.minecraft.world.level.levelgen.structure.Structure structure : chunk.m_6633_().keySet()) {
                net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(chunk.m_7697_().m_45604_(), 0, chunk.m_7697_().m_45605_());
                net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> holder = registry.m_263177_(structure);
                if (structures.m_203333_(holder) && (best == null || at.m_123331_(from) < best.getFirst().m_123331_(from))) best = new com.mojang.datafixers.util.Pair<>(at, holder);
            }
        }
        // skipKnown is ignored here; Minecraft uses it to pass over structures that have already
        // been explored.
        return nearestPicked(level, structures, from, searchRadius, best);
    }

    /** The game's search of a random spread: cell rings around the start, the nearest valid pick of the first ring that has one. */
    private com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> nearestPicked(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            net.minecraft.core.BlockPos from, int searchRadius,
            com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> best) {
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        long seed = level.m_7726_().m_255415_().levelSeed();
        for (net.minecraft.world.level.levelgen.structure.StructureSet set : level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256998_)) {
            // Only random-spread sets are searched; Minecraft also searches concentric-ring
            // placements such as strongholds.
            if (!(set.f_210004_() instanceof net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement spread)) continue;
            for (net.minecraft.world.level.levelgen.structure.Structure structure : set.structures()) {
                net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> holder = registry.m_263177_(structure);
                if (!structures.m_203333_(holder)) continue;
                boolean found = false;
                for (int r = 0; r <= searchRadius && !found; r++) {
                    for (int i = -r; i <= r; i++) {
                        for (int j = -r; j <= r; j++) {
                            if (Math.abs(i) != r && Math.abs(j) != r) continue;
                            net.minecraft.world.level.ChunkPos pos = spread.potentialStructureChunk(seed, (from.m_123341_() >> 4) + i * spread.spacing(), (from.m_123343_() >> 4) + j * spread.spacing());
                            if (!structure.m_226596_(level.m_9598_(), this, biomeSource, level.m_7726_().m_214994_(), level.m_215082_(), seed, pos, 0, level, structure.m_226559_()::m_203333_).m_73603_()) continue;
                            // The pick is reported at the chunk's minimum corner at y 0, without
                            // the placement's locate offset that Minecraft adds.
                            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(pos.m_45604_(), 0, pos.m_45605_());
                            found = true;
                            if (best == null || at.m_123331_(from) < best.getFirst().m_123331_(from)) best = new com.mojang.datafixers.util.Pair<>(at, holder);
                        }
                    }
                }
            }
        }
        return best;
    }
}
