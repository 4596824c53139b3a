// Stand-in for Minecraft's ChunkAccess: a chunk's structure starts and references.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Holds no block sections or heightmaps; only structure starts, references and the unsaved flag
 * are kept.
 */
public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, Set<Long>> references = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() { return pos; }
    /** getStartForStructure */
    public StructureStart m_213652_(Structure structure) { return starts.get(structure); }
    /** getAllStarts */
    public Map<Structure, StructureStart> m_6633_() { return java.util.Collections.unmodifiableMap(starts); }
    /** setStartForStructure */
    public void m_213792_(Structure structure, StructureStart start) { starts.put(structure, start); unsaved = true; }
    /** addReferenceForStructure */
    public void m_213843_(Structure structure, long reference) { references.computeIfAbsent(structure, s -> new HashSet<>()).add(reference); unsaved = true; }
    /** setUnsaved */
    public void m_8092_(boolean value) { unsaved = value; }
    /** getBlockEntitiesPos */
    public abstract Set<BlockPos> m_5928_();
}
