// Stand-in for Minecraft's JigsawStructure: a structure file's one start piece, the first element of its start pool, set on the surface at the chunk's corner.
package net.minecraft.world.level.levelgen.structure.structures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class JigsawStructure extends Structure {
    private final Set<ResourceLocation> biomes = new HashSet<>();
    private final ResourceLocation startTemplate;
    private final int startHeight;
    private final Heightmap.Types projectStartToHeightmap;

    /** A structure file of type minecraft:jigsaw: its biomes (a list of ids), start pool, start height and heightmap. */
    public JigsawStructure(JsonObject json) {
        if (!json.get("type").getAsString().equals("minecraft:jigsaw")) throw new IllegalArgumentException("Unknown structure type " + json.get("type"));
        // Biomes must be a list of ids here; the game also takes a tag string.
        for (JsonElement biome : json.getAsJsonArray("biomes")) biomes.add(new ResourceLocation(biome.getAsString()));
        ResourceLocation pool = new ResourceLocation(json.get("start_pool").getAsString());
        try (InputStream in = JigsawStructure.class.getResourceAsStream("/data/" + pool.m_135827_() + "/worldgen/template_pool/" + pool.m_135815_() + ".json")) {
            if (in == null) throw new IllegalArgumentException("Unknown template pool " + pool);
            // Only the pool's first element is used, and it is never expanded; the game picks a
            // weighted random element and grows jigsaw pieces from it.
            JsonObject first = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
            startTemplate = new ResourceLocation(first.getAsJsonObject("element").get("location").getAsString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only a constant absolute height is read; the game takes any height provider.
        startHeight = json.getAsJsonObject("start_height").get("absolute").getAsInt();
        projectStartToHeightmap = json.has("project_start_to_heightmap") ? Heightmap.Types.valueOf(json.get("project_start_to_heightmap").getAsString()) : null;
    }

    /** biomes */
    @Override
    public HolderSet<Biome> m_226559_() { return holder -> holder.m_203543_().map(key -> biomes.contains(key.m_135782_())).orElse(false); }

    /** generate: the start piece at the chunk's low corner, its lowest layer in the ground's top (as the game's pool pieces sit) when projected; invalid where the flat world's biome, plains, is not the structure's */
    @Override
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource, RandomState random,
            StructureTemplateManager templates, long seed, ChunkPos pos, int references, LevelHeightAccessor level,
            Predicate<Holder<Biome>> validBiome) {
        StructureTemplate template = templates.get(startTemplate);
        // Always tests plains; the game tests the biome where the start would stand.
        if (template == null || !validBiome.test(registries.<Biome>m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_))) return StructureStart.f_73561_;
        BlockPos center = template.boundingBox(new BlockPos(pos.m_45604_(), 0, pos.m_45605_())).m_162394_();
        int y = startHeight + (projectStartToHeightmap == null ? 0
                : generator.m_223235_(center.m_123341_(), center.m_123343_(), projectStartToHeightmap, level, random) - 1);
        BoundingBox box = template.boundingBox(new BlockPos(pos.m_45604_(), y, pos.m_45605_()));
        return new StructureStart(box, template);
    }
}
