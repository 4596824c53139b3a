// Stand-in for Minecraft's RegistryAccess: the registries by key; the biome registry holds plains, the flat world's biome, and forest (for /fillbiome); the structures and structure sets are read from the data packs.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class RegistryAccess {
    /** The registries of the stand-in game. */
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    private RegistryAccess() {
        // The biome registry gets only these two entries here, where the game registers every
        // vanilla biome.
        this.<Biome>m_175515_(Registries.f_256952_).register(Biomes.f_48202_.m_135782_(), new Biome());
        this.<Biome>m_175515_(Registries.f_256952_).register(new net.minecraft.resources.ResourceLocation("forest"), new Biome());
        registries.put(Registries.f_256747_, net.minecraft.core.registries.BuiltInRegistries.f_256975_);
        registries.put(Registries.f_268580_, new Registry<net.minecraft.world.damagesource.DamageType>(Registries.f_268580_) {
            /** Damage types come from the data packs on the class path: data/<namespace>/damage_type/<path>.json */
            @Override
            public net.minecraft.world.damagesource.DamageType m_7745_(net.minecraft.resources.ResourceLocation id) {
                net.minecraft.world.damagesource.DamageType known = super.m_7745_(id);
                if (known != null) return known;
                try (java.io.InputStream in = RegistryAccess.class.getResourceAsStream("/data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json")) {
                    if (in == null) return null;
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    // Only message_id is read; the game's damage types also take scaling,
                    // exhaustion, effects and death message type from the file.
                    return register(id, new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString()));
                } catch (java.io.IOException e) {
                    return null;
                }
            }
        });
        readData(Registries.f_256944_, net.minecraft.world.level.levelgen.structure.structures.JigsawStructure::new);
        readData(Registries.f_256998_, json -> net.minecraft.world.level.levelgen.structure.StructureSet.read(json, m_175515_(Registries.f_256944_)));
    }

    /** Reads each data/<namespace>/<registry path>/<path>.json of the class path's folders into the registry, as the game loads its data packs. */
    private <E> void readData(ResourceKey<? extends Registry<? extends E>> key, java.util.function.Function<com.google.gson.JsonObject, E> reader) {
        Registry<E> registry = m_175515_(key);
        try {
            for (java.net.URL url : java.util.Collections.list(RegistryAccess.class.getClassLoader().getResources("data"))) {
                // Data folders inside jars are skipped here; only plain directories on the class
                // path are read.
                if (!url.getProtocol().equals("file")) continue;
                java.nio.file.Path data = java.nio.file.Path.of(url.toURI());
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data)) {
                    for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                        String[] at = data.relativize(file).toString().replace(java.io.File.separatorChar, '/').split("/", 2);
                        String folder = key.m_135782_().m_135815_() + "/";
                        if (at.length < 2 || !at[1].startsWith(folder) || !at[1].endsWith(".json")) continue;
                        try (java.io.Reader in = java.nio.file.Files.newBufferedReader(file)) {
                            registry.register(new net.minecraft.resources.ResourceLocation(at[0], at[1].substring(folder.length(), at[1].length() - 5)),
                                    reader.apply(com.google.gson.JsonParser.parseReader(in).getAsJsonObject()));
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key gets a new empty registry here, where the game's registryOrThrow throws.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
    }
}
