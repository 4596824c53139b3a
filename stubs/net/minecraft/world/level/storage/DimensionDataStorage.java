// Stand-in for Minecraft's DimensionDataStorage: saved data by name, kept in files of the world folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** computeIfAbsent */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData have = cache.get(name);
        if (have != null) return (T) have;
        T data = null;
        Path file = folder.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                // The stored tag is loaded as is; the game first upgrades it through the data
                // fixer.
                data = load.apply(NbtIo.read(file).m_128469_("data"));
            } catch (IOException e) {
                System.err.println("Could not read " + file + ": " + e);
            }
        }
        if (data == null) data = create.get();
        cache.put(name, data);
        return data;
    }

    /** save: writes each dirty entry */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_()) continue;
            try {
                Files.createDirectories(folder);
                CompoundTag root = new CompoundTag();
                root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
                NbtIo.write(root, folder.resolve(e.getKey() + ".dat"));
                e.getValue().m_77760_(false);
            } catch (IOException ex) {
                System.err.println("Could not save " + e.getKey() + ": " + ex);
            }
        }
    }
}
