// Stand-in for Minecraft's RandomLookAroundGoal: now and then turns its head to a random side.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private int lookTime;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() { return mob.m_217043_().m_188501_() < 0.02F; }

    @Override
    public boolean m_8045_() { return lookTime >= 0; }

    @Override
    public void m_8056_() {
        lookTime = 20 + mob.m_217043_().m_188503_(20);
        double angle = Math.PI * 2 * mob.m_217043_().m_188500_();
        mob.m_21563_().m_24946_(mob.m_20185_() + Math.cos(angle), mob.m_20188_(), mob.m_20189_() + Math.sin(angle));
    }

    /**
     * Only counts down; vanilla also re-aims at the chosen direction every tick.
     */
    @Override
    public void m_8037_() { lookTime--; }
}
