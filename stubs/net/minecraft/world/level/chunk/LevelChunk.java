// Stand-in for Minecraft's LevelChunk: a chunk of a level's block map.
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public Set<BlockPos> m_5928_() {
        return level.blockEntityPositions().stream()
                .filter(p -> p.m_123341_() >> 4 == m_7697_().f_45578_ && p.m_123343_() >> 4 == m_7697_().f_45579_)
                .collect(Collectors.toSet());
    }
}
