/*
 * Herobrine stands still and turns to watch players. His movement speed is 0.0 and his only goal
 * is a LookAtPlayerGoal with a 32-block reach and probability 1.0, so he keeps facing a player for
 * as long as one is in range.
 */
package com.example.alexhorror.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Herobrine: a still figure that stands where a scene puts him and watches the nearest player. */
public class HerobrineEntity extends PathfinderMob {
    public HerobrineEntity(EntityType<? extends HerobrineEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    /**
     * 40 health; the 0.0 speed keeps him where the scene placed him.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.0D);
    }

    @Override
    protected void m_8099_() {
        // This is his only goal; with no FloatGoal he has nothing that keeps him afloat in water.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 32.0F, 1.0F));
    }
}
