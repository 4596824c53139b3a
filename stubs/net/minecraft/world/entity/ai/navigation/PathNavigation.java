// Stand-in for Minecraft's PathNavigation: remembers where the mob is going and steps it there in a straight line (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    /**
     * m_6570_ and m_26519_ always succeed here; Minecraft's return null or false when no path is
     * found.
     */
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    /** createPath */
    public Path m_6570_(Entity entity, int accuracy) { return new Path(true); }
    /** moveTo */
    public boolean m_26519_(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }
    /** moveTo */
    public boolean m_5624_(Entity entity, double speed) { return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed); }
    /** isDone */
    public boolean m_26571_() { return target == null; }
    /** stop */
    public void m_26573_() { target = null; }

    /** tick: one step toward the target at the mob's movement speed */
    public void m_7638_() {
        if (target == null) return;
        Vec3 pos = mob.m_20182_();
        Vec3 delta = target.m_82546_(pos);
        double dist = delta.m_82553_();
        double step = 0.5 * speed * mob.m_21133_(Attributes.f_22279_); // blocks a tick, about a vanilla mob's walking pace
        if (step <= 0) return;
        if (dist <= Math.max(step, 0.5)) { mob.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_); target = null; return; }
        Vec3 next = pos.m_82549_(delta.m_82490_(step / dist));
        mob.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
    }
}
