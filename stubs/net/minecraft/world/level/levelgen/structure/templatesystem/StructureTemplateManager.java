// Stand-in for Minecraft's StructureTemplateManager: the structure templates of the data packs, data/<namespace>/structures/<path>.nbt on the class path.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    /** getOrCreate: the template read from its file, once; null where there is none */
    public StructureTemplate get(ResourceLocation id) {
        return templates.computeIfAbsent(id, key -> {
            try (InputStream in = StructureTemplateManager.class.getResourceAsStream("/data/" + key.m_135827_() + "/structures/" + key.m_135815_() + ".nbt")) {
                // For a missing file the game's getOrCreate gives a new empty template, not null.
                return in == null ? null : new StructureTemplate(NbtIo.read(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
