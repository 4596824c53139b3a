package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Deformed Alex: a tall, bent Alex who hunts one player. A visible hunt lets her be seen coming; otherwise
 * she stays unseen until she is close. She keeps their trail while she can see them now and then, and
 * loses it when they stay out of her sight long enough or get far away. Called off, she is gone.
 */
public class DeformedAlexEntity extends PathfinderMob {
    /**
     * Serves both as an attribute value and as the trail distance in isOnTheirTrail, so changing
     * it moves both together.
     */
    private static final double TRAIL_RANGE = 64.0D;
    /**
     * unseenTicks grows by one on each update in which she cannot see the prey, so the trail is
     * lost after 200 such updates in a row.
     */
    private static final int LOSE_TRAIL_TICKS = 200;
    private static final double REVEAL_RANGE = 8.0D;

    private @Nullable UUID prey;
    private boolean visibleHunt;
    /**
     * Set to 0 on each new hunt and each time she sees the prey. It is not saved, so it starts
     * again at 0 after a reload.
     */
    private int unseenTicks;

    public DeformedAlexEntity(EntityType<? extends DeformedAlexEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22277_, TRAIL_RANGE);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    /** Hunts the player unseen until close. */
    public void hunt(ServerPlayer player) {
        hunt(player, false);
    }

    /** Hunts the player; a visible hunt lets her be seen coming. */
    public void hunt(ServerPlayer player, boolean visible) {
        this.prey = player.m_20148_();
        this.visibleHunt = visible;
        // A fresh hunt starts with a full trail, whatever the last hunt left behind.
        this.unseenTicks = 0;
        this.m_6710_(player);
        this.m_6842_(!visible);
        AlexHorrorMod.LOGGER.info("[DeformedAlex] hunting {} visible={}", player.m_36316_().getName(), visible);
    }

    /** Still hunting and still on the player's trail. */
    public boolean isOnTheirTrail() {
        Player target = prey();
        return target != null && target.m_6084_() && !target.m_5833_()
                && this.m_20270_(target) <= TRAIL_RANGE && this.unseenTicks < LOSE_TRAIL_TICKS;
    }

    /** Calls the hunt off; she leaves. */
    public void stopHunting() {
        this.prey = null;
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        AlexHorrorMod.LOGGER.info("[DeformedAlex] hunt called off");
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Prey is written only while set, so a save without it reads back as no hunt.
        if (this.prey != null) tag.m_128362_("Prey", this.prey);
        tag.m_128379_("VisibleHunt", this.visibleHunt);
        // The hidden state is saved as it stands, so a hunt that was already revealed stays
        // revealed after a reload.
        tag.m_128379_("Hidden", this.m_20145_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.prey = tag.m_128403_("Prey") ? tag.m_128342_("Prey") : null;
        this.visibleHunt = tag.m_128471_("VisibleHunt");
        this.m_6842_(tag.m_128471_("Hidden"));
    }

    @Nullable
    private Player prey() {
        // Looks the prey up by id in the server level. Gives null on the client, while no id is
        // set, or when no player with that id is found.
        return this.prey != null && this.m_9236_() instanceof ServerLevel level ? level.m_46003_(this.prey) : null;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Only the server keeps the hunt. With no prey there is nothing to do beyond the base
        // update.
        if (this.prey == null || this.m_9236_().f_46443_) return;
        Player target = prey();
        // The target is cleared but the prey id is kept, so the hunt resumes if that player is
        // found again and passes the check.
        if (target == null || !target.m_6084_()) {
            this.m_6710_(null);
            return;
        }
        // Must run before the trail test below, which reads the counter.
        this.unseenTicks = this.m_142582_(target) ? 0 : this.unseenTicks + 1;
        if (isOnTheirTrail()) {
            this.m_6710_(target);
        } else {
            this.m_6710_(null);
            // The prey id is kept, so seeing the prey again within range puts her back on the
            // trail.
            this.m_21573_().m_26573_();
        }
        // Reveals her only once she is within REVEAL_RANGE (8 blocks), and never for a visible
        // hunt. Nothing here hides her again.
        if (!this.visibleHunt && this.m_20145_() && this.m_20270_(target) <= REVEAL_RANGE) this.m_6842_(false);
    }
}
