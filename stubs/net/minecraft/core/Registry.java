// Stand-in for Minecraft's Registry: a registry's entries by id.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }

    /** get */
    public T m_7745_(ResourceLocation id) { return entries.get(id); }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> id) {
        T value = entries.get(id.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + id);
        return new Holder.Reference<>(id, value);
    }
}
