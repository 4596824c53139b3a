// Stand-in for Minecraft's ServerChunkCache: the level's generator and its state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();
    private final RandomState randomState = new RandomState();
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the whole flat world is loaded */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int cx, int cz) { return level.m_6325_(cx, cz); }

    /** getGenerator */
    public ChunkGenerator m_8481_() { return generator; }
    /** getGeneratorState */
    public ChunkGeneratorStructureState m_255415_() { return generatorState; }
    /** randomState */
    public RandomState m_214994_() { return randomState; }
}
