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
    private boolean aggressive;

    /** navigation */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation f_21344_;
    /** lookControl */
    protected net.minecraft.world.entity.ai.control.LookControl f_21342_;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21344_ = m_6037_(level);
        this.f_21342_ = new net.minecraft.world.entity.ai.control.LookControl(this);
        // Goals are registered even on a client level here, whereas Minecraft registers them only
        // on the server.
        m_8099_();
    }

    /** createMobAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_()
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 16.0D);
    }
    /** createNavigation */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) { return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level); }
    /** getNavigation */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return f_21344_; }
    /** getLookControl */
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return f_21342_; }
    /** doHurtTarget: attack damage from the ATTACK_DAMAGE attribute */
    public boolean m_7327_(Entity target) {
        // Only the attack-damage attribute counts here; Minecraft also adds enchantment damage,
        // knockback and Fire Aspect.
        boolean hurt = target.m_6469_(m_9236_().m_269111_().m_269333_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
        if (hurt) m_21335_(target);
        return hurt;
    }
    /** getAmbientSound */
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    /** getAmbientSoundInterval */
    public int m_8100_() { return 80; }
    /** playAmbientSound */
    public void m_8032_() {
        net.minecraft.sounds.SoundEvent sound = m_7515_();
        if (sound != null) m_5496_(sound, m_6121_(), m_6100_());
    }
    /** removeWhenFarAway */
    public boolean m_6785_(double distanceSqr) { return true; }
    /** shouldDespawnInPeaceful */
    protected boolean m_6125_() { return false; }

    /** registerGoals */
    protected void m_8099_() { }
    /** getTarget */
    public LivingEntity m_5448_() { return target; }
    /** setTarget */
    public void m_6710_(LivingEntity t) { target = t; }
    /** setPersistenceRequired */
    public void m_21530_() { persistent = true; }
    /** setAggressive */
    public void m_21561_(boolean b) { aggressive = b; }
    /** finalizeSpawn */
    public SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) { return data; }
    public void setNoAi(boolean b) { m_21557_(b); }

    /** setNoAi */
    public void m_21557_(boolean b) { noAi = b; }
    /** isNoAi */
    public boolean m_21525_() { return noAi; }
    /** setDropChance (drops are not simulated) */
    public void m_21409_(EquipmentSlot slot, float chance) { }
    /** lookAt */
    public void m_21391_(Entity e, float maxYaw, float maxPitch) {
        double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_(), dy = e.m_20188_() - m_20188_();
        // maxYaw and maxPitch are ignored and the turn is set at once, while Minecraft limits each
        // turn to them.
        m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90));
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_6084_() && f_19796_.m_188503_(1000) < ambientSoundTime++) { ambientSoundTime = -m_8100_(); m_8032_(); }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (noAi) return;
        f_21346_.tick();
        f_21345_.tick();
        f_21344_.m_7638_();
    }
}
