// Stand-in for Minecraft's Goal: an AI goal (recorded; run by the selector without pathfinding).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** canUse */
    public abstract boolean m_8036_();
    /** canContinueToUse */
    public boolean m_8045_() { return m_8036_(); }
    /** start */
    public void m_8056_() { }
    /** stop */
    public void m_8041_() { }
    /** tick */
    public void m_8037_() { }
}
