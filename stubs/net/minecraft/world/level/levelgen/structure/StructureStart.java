// Stand-in for Minecraft's StructureStart: a structure's box, and the template its one piece places (none for the structures the host only records).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    /** INVALID_START */
    public static final StructureStart f_73561_ = new StructureStart(new BoundingBox(0, 0, 0, 0, 0, 0));
    private final BoundingBox box;
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template;

    public StructureStart(BoundingBox box) {
        this(box, null);
    }

    /** A start whose piece is the template, placed at the box's low corner. */
    public StructureStart(BoundingBox box, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template) {
        this.box = box;
        this.template = template;
    }

    /** isValid */
    public boolean m_73603_() { return this != f_73561_; }
    /** getBoundingBox */
    public BoundingBox m_73601_() { return box; }
    /** getChunkPos: the chunk of the box's center */
    public ChunkPos m_163625_() { return new ChunkPos(box.m_162394_().m_123341_() >> 4, box.m_162394_().m_123343_() >> 4); }
    /** getPieces: one piece filling the box */
    public java.util.List<StructurePiece> m_73602_() { return m_73603_() ? java.util.List.of(new StructurePiece(box)) : java.util.List.of(); }
    /** placeInChunk: the template's blocks inside the box (the chunk's column) */
    public void m_226850_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk) {
        // The chunk and random arguments are ignored here; the game passes both to each piece it
        // places.
        if (template != null) template.placeInWorld(level.m_6018_(), new net.minecraft.core.BlockPos(this.box.m_162395_(), this.box.m_162396_(), this.box.m_162398_()), box);
    }
}
