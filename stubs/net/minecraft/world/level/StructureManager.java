// Stand-in for Minecraft's StructureManager.
package net.minecraft.world.level;

public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** getStructureAt: the start of that structure, stored in a chunk nearby, whose box holds the position */
    public net.minecraft.world.level.levelgen.structure.StructureStart m_220494_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.levelgen.structure.Structure structure) {
        // Only starts within 8 chunks are found, unlike Minecraft's reference lookup.
        for (int cx = (pos.m_123341_() >> 4) - 8; cx <= (pos.m_123341_() >> 4) + 8; cx++)
            for (int cz = (pos.m_123343_() >> 4) - 8; cz <= (pos.m_123343_() >> 4) + 8; cz++) {
                net.minecraft.world.level.levelgen.structure.StructureStart start = level.m_6325_(cx, cz).m_213652_(structure);
                if (start != null && start.m_73603_() && start.m_73601_().m_71051_(pos)) return start;
            }
        return net.minecraft.world.level.levelgen.structure.StructureStart.f_73561_;
    }
}
