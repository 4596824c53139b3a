// Stand-in for Minecraft's ServerChunkCache: the level's generator and its state, and which chunks are in the save and loaded.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState;
    private final RandomState randomState = new RandomState();
    private final ServerLevel level;
    /** The chunks made so far in this world (the game keeps them in its region files), and those loaded since the start. */
    private final Path savedFile;
    private final Set<Long> saved = new HashSet<>();
    private final Set<Long> loaded = new HashSet<>();

    public ServerChunkCache(ServerLevel level, Path regionFolder) {
        this.level = level;
        this.generatorState = new ChunkGeneratorStructureState(level.m_7328_());
        this.savedFile = regionFolder.resolve("chunks.dat");
        try {
            if (Files.exists(savedFile)) for (long chunk : NbtIo.read(savedFile).m_128467_("Chunks")) saved.add(chunk);
        } catch (IOException e) {
            System.err.println("Could not read " + savedFile + ": " + e);
        }
    }

    /** Loads a chunk, once: read from the save, or made the first time it is ever asked for; posts ChunkEvent.Load. */
    public void load(int cx, int cz) {
        long chunk = ChunkPos.m_45589_(cx, cz);
        // Chunks are never unloaded here, so each posts ChunkEvent.Load at most once a run; the
        // game fires it again when an unloaded chunk is loaded back.
        if (!loaded.add(chunk)) return;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(level, level.m_6325_(cx, cz), saved.add(chunk)));
    }

    /** Saves which chunks have been made. */
    public void save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128388_("Chunks", saved.stream().mapToLong(Long::longValue).toArray());
        try {
            Files.createDirectories(savedFile.getParent());
            NbtIo.write(tag, savedFile);
        } catch (IOException e) {
            System.err.println("Could not save " + savedFile + ": " + e);
        }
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
