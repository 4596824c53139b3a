// Stand-in for Minecraft's ChunkGeneratorStructureState: the level seed the structure placements read.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    public long levelSeed() { return levelSeed; }
}
