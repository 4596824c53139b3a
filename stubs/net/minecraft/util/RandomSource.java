// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create */
    static RandomSource m_216327_() { return new Simple(new Random()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) { return new Simple(new Random(seed)); }

    Random random();

    /** nextInt(bound) */
    default int m_188503_(int bound) { return random().nextInt(bound); }
    default int nextInt(int bound) { return m_188503_(bound); }
    /** nextInt */
    default int m_188502_() { return random().nextInt(); }
    /** nextIntBetweenInclusive */
    default int m_216339_(int min, int max) { return min + random().nextInt(max - min + 1); }
    /** nextDouble */
    default double m_188500_() { return random().nextDouble(); }
    /** nextFloat */
    default float m_188501_() { return random().nextFloat(); }
    /** nextBoolean */
    default boolean m_188499_() { return random().nextBoolean(); }
    /** nextLong */
    default long m_188505_() { return random().nextLong(); }
    /** nextGaussian */
    default double m_188583_() { return random().nextGaussian(); }
    /** triangle */
    default double m_216328_(double center, double spread) { return center + spread * (m_188500_() - m_188500_()); }

    record Simple(Random random) implements RandomSource {
    }
}
