// Stand-in for Minecraft's MinecraftServer: the integrated server of the stand-in host (levels, players, ticks, scheduled tasks).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final List<TickTask> tasks = new ArrayList<>();
    private final Path worldFolder;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        // Starts with the overworld only; Minecraft also creates the nether and the end.
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, worldFolder.resolve("data")));
        try {
            if (java.nio.file.Files.exists(worldFolder.resolve("level.dat"))) {
                // Reads Time and DayTime at the top level, unlike Minecraft's level.dat, which
                // keeps them under a Data compound in a compressed file.
                net.minecraft.nbt.CompoundTag t = net.minecraft.nbt.NbtIo.read(worldFolder.resolve("level.dat"));
                m_129783_().restoreTime(t.m_128454_("Time"), t.m_128454_("DayTime"));
            }
        } catch (java.io.IOException e) {
            System.err.println("Could not read level.dat: " + e);
        }
    }

    public Path worldFolder() { return worldFolder; }

    /** The host adds another mod's dimension (its saved data under dimensions/<namespace>/<path>). */
    public void addLevel(ResourceKey<Level> key) {
        levels.put(key, new ServerLevel(this, key, worldFolder.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_()).resolve("data")));
    }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return playerList; }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    /** getTickCount */
    public int m_129921_() { return tickCount; }
    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11314_().size(); }
    /** isDedicatedServer */
    public boolean m_6982_() { return false; }
    /** tell: schedules a task for its tick */
    public void m_6937_(TickTask task) { synchronized (tasks) { tasks.add(task); } }
    /** execute */
    public void execute(Runnable r) { m_6937_(new TickTask(tickCount, r)); }
    /** isSameThread */
    public boolean m_18695_() { return true; }

    /** One server tick: levels and their entities, then due tasks. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickLevel();
        List<TickTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> { if (t.m_136197_() <= tickCount) { due.add(t); return true; } return false; });
        }
        due.forEach(TickTask::run);
    }

    /** Saves every level's saved data and which chunks it has made. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
            level.m_7726_().save();
        }
        // Writes only the two times; Minecraft's level.dat also holds the world's settings and
        // spawn under Data.
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128356_("Time", m_129783_().m_46467_());
        t.m_128356_("DayTime", m_129783_().m_46468_());
        try {
            java.nio.file.Files.createDirectories(worldFolder);
            net.minecraft.nbt.NbtIo.write(t, worldFolder.resolve("level.dat"));
        } catch (java.io.IOException e) {
            System.err.println("Could not save level.dat: " + e);
        }
    }
}
