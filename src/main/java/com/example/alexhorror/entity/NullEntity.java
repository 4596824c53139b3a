/*
 * Null picks and chases its own target on top of AlexEntity. On each server AI step, unless a
 * scene holds it still, it looks for a new target when it has none or the old one is dead. It
 * takes the nearest player within 48 blocks, but only if the canAttack override allows it.
 * MeleeAttackGoal then runs the chase at 1.2 times speed, and laughsWhenSeen returns false so it
 * stays silent.
 */
package com.example.alexhorror.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Null: built like Alex, but silent. With its own mind (not held still by a scene) it goes after the
 * nearest player it can attack and hits them.
 */
public class NullEntity extends AlexEntity {
    /**
     * The same 48 blocks is used for the follow range attribute, the search for the nearest player
     * and the look goal's reach.
     */
    private static final double HUNT_RANGE = 48.0D;

    public NullEntity(EntityType<? extends NullEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.35D)
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22277_, HUNT_RANGE);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, (float) HUNT_RANGE, 1.0F));
    }

    @Override
    protected boolean laughsWhenSeen() { return false; }

    @Override
    public void m_8107_() {
        // A new target is picked only when there is none or it is dead, and this happens before
        // the rest of the AI step runs.
        if (!this.m_9236_().f_46443_ && !this.m_21525_() && (this.m_5448_() == null || !this.m_5448_().m_6084_())) {
            Player nearest = this.m_9236_().m_45930_(this, HUNT_RANGE);
            // If the nearest player may not be attacked, the target is cleared; the code does not
            // fall back to the next nearest player.
            this.m_6710_(nearest != null && this.m_6779_(nearest) ? nearest : null);
        }
        super.m_8107_();
    }

    @Override
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity target) {
        // Creative and spectator players are refused before the base rule runs; every other target
        // is judged by the base check.
        return !(target instanceof Player p && (p.m_7500_() || p.m_5833_())) && super.m_6779_(target);
    }
}
