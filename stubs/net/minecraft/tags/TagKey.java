// Stand-in for Minecraft's TagKey: a named tag holding its members.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds its own members, unlike Minecraft's TagKey, which only pairs a registry and a name.
 */
public class TagKey<T> {
    private final ResourceLocation location;
    private final Set<T> members;

    @SafeVarargs
    public TagKey(ResourceLocation location, T... members) {
        this.location = location;
        this.members = Set.of(members);
    }

    public boolean contains(T value) { return members.contains(value); }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
