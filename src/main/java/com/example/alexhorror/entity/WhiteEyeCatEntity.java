package com.example.alexhorror.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A cat with white eyes that does not wander: it sits or stands where it is and stares at the nearest player. */
public class WhiteEyeCatEntity extends Cat {
    public WhiteEyeCatEntity(EntityType<? extends WhiteEyeCatEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0D)
                .m_22268_(Attributes.f_22279_, 0.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // 100.0F is the look distance, and 1.0F means the look is always taken.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 100.0F, 1.0F));
    }
}
