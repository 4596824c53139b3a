// Stand-in for Minecraft's RandomSpreadStructurePlacement: one chunk picked in each spacing x spacing cell of chunks, from the world seed and the salt (linear spread).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() { return spacing; }

    /** The chunk picked in the cell that holds this chunk: the game's large-feature seed, then a linear spread. */
    public ChunkPos potentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + salt);
        // Always a linear spread here; the game also offers triangular, averaging two draws.
        int range = spacing - separation;
        int x = random.nextInt(range);
        int z = random.nextInt(range);
        return new ChunkPos(cellX * spacing + x, cellZ * spacing + z);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return potentialStructureChunk(state.levelSeed(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
