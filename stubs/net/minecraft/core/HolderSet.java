// Stand-in for Minecraft's HolderSet: a set of registry entries.
package net.minecraft.core;

public interface HolderSet<T> {
    /** contains */
    boolean m_203333_(Holder<T> holder);
    /** direct */
    @SafeVarargs
    static <T> HolderSet<T> m_205809_(Holder<T>... holders) { return java.util.List.of(holders)::contains; }
}
