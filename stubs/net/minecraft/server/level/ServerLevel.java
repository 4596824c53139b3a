// Stand-in for Minecraft's ServerLevel: the server's level with its players and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Gives fixed answers where Minecraft's ServerLevel does not. getSeed is always 0 and
 * areEntitiesLoaded is always true. sendParticles draws nothing and returns every player in the
 * level, where the game counts only the players in range.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, java.nio.file.Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.chunkSource = new ServerChunkCache(this, dataFolder.resolveSibling("region"));
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    /** getServer (Mojang name) */
    public MinecraftServer getServer() { return server; }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID id) { return entityByUuid(id); }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return allEntities(); }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** setDayTime */
    public void m_8615_(long time) { dayTime = time; }

    /** The level's clocks as level.dat kept them. */
    public void restoreTime(long game, long day) { gameTime = game; dayTime = day; }

    /** setWeatherParameters */
    public void m_8606_(int clearTime, int rainTime, boolean rain, boolean thunder) {
        // clearTime and rainTime are ignored here, while Minecraft's ServerLevel stores them as
        // the remaining clear and rain durations.
        raining = rain;
        thundering = thunder;
    }

    /** areEntitiesLoaded(chunk): the whole flat world is loaded */
    public boolean m_143319_(long chunk) { return true; }

    /** sendParticles: nothing is drawn here; returns the players it would reach */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return m_6907_().size(); }

    /** getSharedSpawnPos: where the player starts */
    public net.minecraft.core.BlockPos m_220360_() { return new net.minecraft.core.BlockPos(0, GROUND_Y + 1, 0); }

    /** getLevel */
    @Override
    public ServerLevel m_6018_() { return this; }

    /** getSeed */
    public long m_7328_() { return 0L; }

    private final ServerChunkCache chunkSource;
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templateManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }
    /** structureManager */
    public net.minecraft.world.level.StructureManager m_215010_() { return structureManager; }
    /** getStructureManager (templates) */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return templateManager; }
    /** getCurrentDifficultyAt */
    public net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos pos) { return new net.minecraft.world.DifficultyInstance(); }

    @Override
    public void tickLevel() {
        super.tickLevel();
    }
}
