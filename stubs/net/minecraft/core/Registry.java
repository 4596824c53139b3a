// Stand-in for Minecraft's Registry: a registry's entries by id.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public T register(ResourceLocation id, T value) {
        // A second value for the same id replaces the first here, where the game's registry
        // throws.
        entries.put(id, value);
        return value;
    }

    /** getOptional */
    public java.util.Optional<T> m_6612_(ResourceLocation id) { return java.util.Optional.ofNullable(m_7745_(id)); }

    /** get */
    public T m_7745_(ResourceLocation id) { return entries.get(id); }

    /** Its entries, as the game's registries iterate. */
    @Override
    public java.util.Iterator<T> iterator() { return entries.values().iterator(); }

    /** getKey */
    public ResourceLocation m_7981_(T value) {
        for (Map.Entry<ResourceLocation, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }

    /** wrapAsHolder */
    public Holder<T> m_263177_(T value) { return new Holder.Reference<>(ResourceKey.m_135785_(key, m_7981_(value)), value); }

    /** getHolder */
    public java.util.Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> id) {
        // Each call makes a new reference; the game keeps one per entry.
        T value = m_7745_(id.m_135782_());
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(new Holder.Reference<>(id, value));
    }

    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> id) {
        T value = m_7745_(id.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + id);
        return new Holder.Reference<>(id, value);
    }
}
