// Stand-in for Minecraft's Mob: goals are recorded, targets kept; no pathfinding.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    private LivingEntity target;
    private boolean persistent;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_8099_();
    }

    /** registerGoals */
    protected void m_8099_() { }
    /** getTarget */
    public LivingEntity m_5448_() { return target; }
    /** setTarget */
    public void m_6710_(LivingEntity t) { target = t; }
    /** setPersistenceRequired */
    public void m_21530_() { persistent = true; }
    /** isPersistenceRequired */
    public boolean m_21532_() { return persistent; }
    /** setNoAi */
    public void m_21557_(boolean b) { noAi = b; }
    /** isNoAi */
    public boolean m_21525_() { return noAi; }
    /** lookAt */
    public void m_21391_(Entity e, float maxYaw, float maxPitch) {
        double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_(), dy = e.m_20188_() - m_20188_();
        m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90));
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!noAi) f_21345_.tick();
    }
}
