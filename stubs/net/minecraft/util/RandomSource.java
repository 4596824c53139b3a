// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

/**
 * Backed by java.util.Random, whereas Minecraft's create gives its own legacy generator.
 */
public interface RandomSource {
    /** create */
    static RandomSource m_216327_() { return new Simple(new Random()); }

    Random random();

    /** nextInt(bound) */
    default int m_188503_(int bound) { return random().nextInt(bound); }
    default int nextInt(int bound) { return m_188503_(bound); }
    /** nextDouble */
    default double m_188500_() { return random().nextDouble(); }
    /** nextFloat */
    default float m_188501_() { return random().nextFloat(); }
    /** nextBoolean */
    default boolean m_188499_() { return random().nextBoolean(); }
    /** nextLong */
    default long m_188505_() { return random().nextLong(); }

    record Simple(Random random) implements RandomSource {
    }
}
