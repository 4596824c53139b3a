// Stand-in for Minecraft's LookControl: turns the mob's head and body toward a point at once.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** setLookAt */
    public void m_24946_(double x, double y, double z) {
        double dx = x - f_24937_.m_20185_(), dy = y - f_24937_.m_20188_(), dz = z - f_24937_.m_20189_();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        f_24937_.m_146922_(yaw);
        f_24937_.m_5616_(yaw);
        f_24937_.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
