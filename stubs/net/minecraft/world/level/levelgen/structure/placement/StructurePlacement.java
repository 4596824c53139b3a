// Stand-in for Minecraft's StructurePlacement: which chunks a structure set places its structures in.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /** isStructureChunk: the chunks the placement picks (no frequency reduction or exclusion zone here) */
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return isPlacementChunk(state, chunkX, chunkZ); }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
