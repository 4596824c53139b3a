// Stand-in for Minecraft's StructurePiece: one piece of a structure, by its box.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    private final BoundingBox box;

    public StructurePiece(BoundingBox box) {
        this.box = box;
    }

    /** getBoundingBox */
    public BoundingBox m_73547_() { return box; }
}
