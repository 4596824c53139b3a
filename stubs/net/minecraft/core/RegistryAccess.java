// Stand-in for Minecraft's RegistryAccess: the registries by key; the biome registry holds plains, the flat world's biome, and forest (for /fillbiome).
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
                    return register(id, new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString()));
                } catch (java.io.IOException e) {
                    return null;
                }
            }
        });
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
    }
}
