// Stand-in for Minecraft's StructurePlacement: no chunk is a structure chunk here.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class StructurePlacement {
    /** isStructureChunk */
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return false; }
}
