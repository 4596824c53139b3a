// Stand-in for Minecraft's Path: a route to a target (no pathfinding: a straight line that always reaches).
package net.minecraft.world.level.pathfinder;

public class Path {
    private final boolean reached;

    public Path(boolean reached) {
        this.reached = reached;
    }

    /** canReach */
    public boolean m_77403_() { return reached; }
}
