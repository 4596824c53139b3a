/*
 * She moves on the server only while nobody is watching. On each AI step she finds the nearest
 * player within 48 blocks and stops her path if there is none, if that player is in creative or
 * spectator mode, or if any watching player sees her. Otherwise she walks toward that player and
 * strikes when close, at most once every 20 ticks.
 */
package com.example.alexhorror.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An Alex who only moves while nobody is looking at her, coming for the nearest player. */
public class WeepingAngelAlexEntity extends PathfinderMob {
    private static final double RANGE = 48.0D;
    /**
     * 0.5 is the cosine of 60 degrees. She counts as watched when she lies within 60 degrees of a
     * player's view direction and that player's sight check on her passes.
     */
    private static final double WATCHED_DOT = 0.5D;

    public WeepingAngelAlexEntity(EntityType<? extends WeepingAngelAlexEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.4D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22277_, RANGE);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!(this.m_9236_() instanceof ServerLevel level) || this.m_21525_()) return;
        Player prey = level.m_45930_(this, RANGE);
        // A watching player freezes her even if it is someone other than her prey.
        if (prey == null || prey.m_7500_() || prey.m_5833_() || isWatched(level)) {
            this.m_21573_().m_26573_();
            return;
        }
        this.m_21573_().m_5624_(prey, 1.0D);
        // The strike is tried only on ticks that are a multiple of 20, and only while the distance
        // check against 2.0 passes.
        if (this.f_19797_ % 20 == 0 && this.m_20280_(prey) <= 2.0D) this.m_7327_(prey);
    }

    private boolean isWatched(ServerLevel level) {
        for (Player player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) continue;
            // This is the direction from the player's eyes to hers. It is normalized so that its
            // dot product with the normalized view vector is the cosine of the angle between them:
            // 1.0 when she is dead ahead, 0 when she is square to the side.
            Vec3 to = this.m_146892_().m_82546_(player.m_146892_()).m_82541_();
            if (player.m_20252_(1.0F).m_82541_().m_82526_(to) >= WATCHED_DOT && player.m_142582_(this)) return true;
        }
        return false;
    }
}
