// Stand-in for Minecraft's GoalSelector: keeps goals by priority and runs those that can run.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    /** getAvailableGoals */
    public Set<WrappedGoal> m_148105_() { return goals; }

    public List<Goal> goals() { return goals.stream().sorted(Comparator.comparingInt(WrappedGoal::m_26012_)).map(WrappedGoal::m_26015_).toList(); }

    /**
     * Every usable goal runs together; vanilla lets only one goal hold each control flag, by
     * priority.
     */
    public void tick() {
        List<WrappedGoal> byPriority = new ArrayList<>(goals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal e : byPriority) {
            if (!goals.contains(e)) continue;
            if (!e.m_7620_() && e.m_8036_()) e.m_8056_();
            else if (e.m_7620_() && !e.m_8045_()) e.m_8041_();
            if (e.m_7620_()) e.m_8037_();
        }
    }
}
