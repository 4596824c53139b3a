// Stand-in for Minecraft's Holder: a registry entry's value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value */
    T m_203334_();
    /** is(TagKey) */
    default boolean m_203656_(net.minecraft.tags.TagKey<T> tag) { return tag.contains(m_203334_()); }
    /** unwrapKey */
    default java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.of(key); }

        @Override
        public T m_203334_() { return value; }

        /**
         * Equal by key and value here; the game's references compare by identity, one per registry
         * entry.
         */
        @Override
        public boolean equals(Object o) { return o instanceof Reference<?> r && r.key.equals(key) && r.value == value; }

        @Override
        public int hashCode() { return key.hashCode(); }
    }
}
