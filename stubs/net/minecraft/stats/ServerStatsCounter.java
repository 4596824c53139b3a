// Stand-in for Minecraft's ServerStatsCounter: a player's statistics, kept in memory.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** getValue */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }

    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
