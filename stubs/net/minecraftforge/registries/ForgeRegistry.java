// Stand-in for Forge's ForgeRegistry: a working two-way map of ids and objects.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final Function<V, ResourceLocation> vanillaKey;

    /** vanillaKey names the host's built-in objects, which are not registered one by one. */
    public ForgeRegistry(ResourceLocation name, Function<V, ResourceLocation> vanillaKey) {
        this.name = name;
        this.vanillaKey = vanillaKey;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        }
        byKey.put(key, value);
        keys.put(value, key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation key = keys.get(value);
        // An object never registered here, such as a built-in of the host, gets its key from
        // vanillaKey, while Forge's registry holds such objects as entries; getValue and getKeys
        // do not see it.
        return key != null || value == null ? key : vanillaKey.apply(value);
    }

    @Override
    public synchronized java.util.Set<ResourceLocation> getKeys() {
        return new java.util.LinkedHashSet<>(byKey.keySet());
    }
}
