/*
 * Drives a hostile pathfinding mob whose animal look (skin and collar color) is synced to clients
 * and sets its hitbox, sounds and display name. On the server, m_8107_ runs a three-state machine
 * held in mode. CHASE keeps the current target until it dies, passes 48 blocks, stops being
 * attackable or stays unseen too long. Otherwise the mob scans for visible players every 10 ticks,
 * and in GUARD it walks back to and watches the spot where it killed a player. hunt and player
 * damage both enter CHASE through chase, while loseTarget falls back to GUARD if a guard spot
 * exists, else WANDER.
 */
package com.example.alexhorror.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A humanoid wearing an animal look ({@link HumanoidPetLook}). It wanders,
 * chases players it can see ({@link #hunt} sends it after one directly), and
 * after killing a player guards the spot where they fell.
 */
public class HumanoidPetEntity extends PathfinderMob implements WhiteEyesRevealState {

    /**
     * Damage type key "alexhorror:humanoid_pet", resolved through the level's registry access each
     * time m_7327_ lands a hit.
     */
    public static final ResourceKey<DamageType> PUNCH = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("alexhorror", "humanoid_pet"));

    static final double SPRINT_SPEED = 0.357;
    static final double NOTICE_RANGE = 16;
    /** Distance beyond which it abandons a chase. */
    static final double GIVE_UP_RANGE = 48;
    /**
     * Consecutive ticks without line of sight a chase tolerates; the check uses ++ before >, so
     * the chase ends on the 101st unseen tick.
     */
    static final int LOSE_SIGHT_TICKS = 100;

    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.m_135353_(HumanoidPetEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> COLLAR = SynchedEntityData.m_135353_(HumanoidPetEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WHITE_EYES = SynchedEntityData.m_135353_(HumanoidPetEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Ticks the white-eyes flag stays on after player damage, counted down in m_8107_; 40 ticks is
     * about two seconds at the normal 20 ticks per second.
     */
    static final int WHITE_EYES_TICKS = 40;

    /** What it is doing on its own this tick-cycle. */
    public enum Mode { CHASE, GUARD, WANDER }

    /**
     * Only the server updates this, in m_8107_, chase, loseTarget and the kill hook, and it is not
     * synced, so client-side reads see WANDER unless set there.
     */
    private Mode mode = Mode.WANDER;
    private @Nullable BlockPos guardSpot;
    private @Nullable UUID cameFor;
    /**
     * Reset to 0 whenever a chase starts or the target is seen again, so only an unbroken run of
     * unseen ticks counts toward LOSE_SIGHT_TICKS.
     */
    private int unseenTicks;
    private int whiteEyesTicks;

    public HumanoidPetEntity(EntityType<? extends HumanoidPetEntity> type, Level level) {
        super(type, level);
        ((GroundPathNavigation) this.m_21573_()).m_7008_(true);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The attack value here is not read by m_7327_, which rolls its own 1 or 2 damage; the 48
        // follow range matches GIVE_UP_RANGE.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 16)
                .m_22268_(Attributes.f_22279_, SPRINT_SPEED)
                .m_22268_(Attributes.f_22281_, 1)
                .m_22268_(Attributes.f_22277_, 48);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SKIN, "wolf");
        // Defaults also stand for any save missing the Skin or Collar keys, since m_7378_ only
        // overwrites keys it finds.
        this.f_19804_.m_135372_(COLLAR, 14);
        this.f_19804_.m_135372_(WHITE_EYES, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // No target-selector goals are added, so this melee goal only acts on targets set by chase
        // or hunt.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.6) {
            @Override
            public boolean m_8036_() {
                // Gating on WANDER keeps the mob from strolling off while chasing or guarding.
                return HumanoidPetEntity.this.mode == Mode.WANDER && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /** Hitbox used for the wolf look. */
    private static final EntityDimensions DOG_SIZE =
            EntityDimensions.m_20395_(0.7F, 2.05F);

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Only the wolf look gets its own size; every other look keeps the default.
        return "wolf".equals(skin()) ? DOG_SIZE : super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Re-running the size calculation when the skin changes lets the hitbox follow the look on
        // whichever side receives the new value.
        if (SKIN.equals(key)) m_6210_();
    }

    public void setLook(HumanoidPetLook look) {
        this.f_19804_.m_135381_(SKIN, look.skin());
        this.f_19804_.m_135381_(COLLAR, look.collar());
        // A null or blank name leaves any existing custom name untouched; a real name is applied
        // but kept hidden from the nameplate.
        if (look.name() != null && !look.name().isBlank()) {
            m_6593_(Component.m_237113_(look.name()));
            m_20340_(false);
        }
    }

    public String skin() { return this.f_19804_.m_135370_(SKIN); }
    public int collarColor() { return this.f_19804_.m_135370_(COLLAR); }

    /** The player this was sent after, if any. */
    public @Nullable UUID cameFor() { return cameFor; }

    /** Sends it after the given player and remembers who that was. */
    public void hunt(Player player) {
        this.cameFor = player.m_20148_();
        chase(player);
    }

    /**
     * Resets unseenTicks so a new chase is not cut short by sight losses from an earlier one.
     */
    private void chase(LivingEntity target) {
        this.mode = Mode.CHASE;
        this.unseenTicks = 0;
        this.m_6710_(target);
    }

    @Override
    public boolean hasWhiteEyesRevealed() {
        return this.f_19804_.m_135370_(WHITE_EYES);        
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Everything below is server-only state; clients get white eyes through synced data
        // instead.
        if (this.m_9236_().f_46443_) return;

        // Decrement happens only while positive; when it reaches exactly 0 the synced flag is
        // cleared, so 40 hurts-free ticks after a hit the eyes turn off.
        if (this.whiteEyesTicks > 0 && --this.whiteEyesTicks == 0) this.f_19804_.m_135381_(WHITE_EYES, false);

        LivingEntity target = this.m_5448_();
        if (this.mode == Mode.CHASE) {
            // Any of these ends the chase at once, without waiting on the unseen counter.
            if (target == null || !target.m_6084_() || this.m_20270_(target) > GIVE_UP_RANGE || !m_6779_(target)) {
                loseTarget();
            } else if (this.m_142582_(target)) {
                this.unseenTicks = 0;
            } else if (++this.unseenTicks > LOSE_SIGHT_TICKS) {
                loseTarget();
            }
            // Returning here skips both the player scan and guard movement while chasing.
            return;
        }

        // Not chasing: every 10 ticks, look for a visible player to chase.
        if (this.f_19797_ % 10 == 0) {
            // The predicate repeats the attackability and sight checks, so creative or spectator
            // players and players behind walls are never picked; this scan also runs in GUARD,
            // letting a guard switch to a chase.
            Player seen = this.m_9236_().m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    NOTICE_RANGE, p -> p instanceof Player pl && this.m_6779_(pl) && this.m_142582_(pl));
            if (seen != null) { chase(seen); return; }
        }

        if (this.mode == Mode.GUARD && this.guardSpot != null) {
            // The comparison is against a squared distance, so 2.5 means roughly 1.6 blocks from
            // the spot's center before it walks back.
            if (this.guardSpot.m_203193_(this.m_20182_()) > 2.5) {
                // A new path is only issued once the current one is done, so it is not restarted
                // every tick.
                if (this.m_21573_().m_26571_())
                    this.m_21573_().m_26519_(this.guardSpot.m_123341_() + 0.5, this.guardSpot.m_123342_(),
                            this.guardSpot.m_123343_() + 0.5, 0.6);
            } else {
                this.m_21563_().m_24946_(this.guardSpot.m_123341_() + 0.5,
                        this.guardSpot.m_123342_(), this.guardSpot.m_123343_() + 0.5);
            }
        }
    }

    private void loseTarget() {
        this.m_6710_(null);
        this.m_21573_().m_26573_();
        // Example: after killing a player and then losing a later chase, guardSpot is set, so the
        // mob resumes guarding instead of wandering.
        this.mode = this.guardSpot != null ? Mode.GUARD : Mode.WANDER;
    }

    /** Killing a player makes it guard the spot where that player fell. */
    @Override
    public boolean m_214076_(ServerLevel level, LivingEntity killed) {
        if (killed instanceof Player) {
            // The kill position replaces any earlier guard spot, so only the latest kill is
            // guarded.
            this.guardSpot = killed.m_20183_();
            this.m_6710_(null);
            this.mode = Mode.GUARD;
        }
        return super.m_214076_(level, killed);
    }

    /** Creative and spectator players are never valid targets. */
    public boolean m_6779_(LivingEntity target) {
        // Other entities fall through to the vanilla enemy check.
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return target.m_142066_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        var source = new DamageSource(
                this.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PUNCH),
                this);
        // nextInt(2) yields 0 or 1, so each punch deals 1 or 2 damage.
        float damage = 1.0F + this.f_19796_.m_188503_(2);
        boolean hurt = target.m_6469_(source, damage);
        if (hurt) m_21335_(target);
        return hurt;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Hurt by a player: reveal white eyes for a while and chase them if they can be attacked.
        if (hurt && !this.m_9236_().f_46443_ && source.m_7639_() instanceof Player p) {
            this.whiteEyesTicks = WHITE_EYES_TICKS;
            this.f_19804_.m_135381_(WHITE_EYES, true);
            // A mob that died from this hit does not start chasing.
            if (this.m_6084_() && m_6779_(p)) chase(p);
        }
        return hurt;
    }

    // Sounds follow the kind of animal the look shows.
    private String kind() { return new HumanoidPetLook(skin(), collarColor(), null).kind(); }

    @Override
    protected SoundEvent m_7515_() {
        boolean chasing = this.mode == Mode.CHASE;
        return switch (kind()) {
            case "cat" -> chasing ? SoundEvents.f_11789_ : SoundEvents.f_11785_;
            case "horse" -> chasing ? SoundEvents.f_11972_ : SoundEvents.f_11971_;
            default -> chasing ? SoundEvents.f_12619_ : SoundEvents.f_12625_;
        };
    }

    @Override
    public int m_8100_() {
        // Ambient sounds come four times as often while chasing: every 40 ticks instead of 160.
        return this.mode == Mode.CHASE ? 40 : 160;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return switch (kind()) {
            case "cat" -> SoundEvents.f_11791_;
            case "horse" -> SoundEvents.f_11978_;
            default -> SoundEvents.f_12621_;
        };
    }

    @Override
    protected SoundEvent m_5592_() {
        return switch (kind()) {
            case "cat" -> SoundEvents.f_11787_;
            case "horse" -> SoundEvents.f_11975_;
            default -> SoundEvents.f_12618_;
        };
    }

    @Override
    public float m_6100_() {
        // Randomly either very low or very high pitched.
        return this.f_19796_.m_188499_() ? 0.45F + this.f_19796_.m_188501_() * 0.15F
                : 1.6F + this.f_19796_.m_188501_() * 0.3F;
    }

    @Override
    protected void m_6677_(DamageSource source) {
        // The same hurt sound plays twice at once: a low 0.5 to 0.6 pitch at full volume and a
        // high 1.7 to 1.9 pitch at 70 percent volume.
        var sound = m_7975_(source);
        this.m_5496_(sound, this.m_6121_(), 0.5F + this.f_19796_.m_188501_() * 0.1F);
        this.m_5496_(sound, this.m_6121_() * 0.7F, 1.7F + this.f_19796_.m_188501_() * 0.2F);
    }

    /** Named after the vanilla animal its look shows. */
    @Override
    protected Component m_5677_() {
        // Builds a translation key such as entity.minecraft.cat from the look's kind.
        return Component.m_237115_("entity.minecraft." + kind());
    }

    /** Never despawns for being far from players. */
    @Override
    public boolean m_6785_(double distance) { return false; }

    /** Not removed on peaceful difficulty. */
    @Override
    protected boolean m_6125_() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Skin", skin());
        tag.m_128405_("Collar", collarColor());
        // Mode is written but m_7378_ does not read it back.
        tag.m_128359_("Mode", this.mode.name());
        if (this.guardSpot != null) tag.m_128365_("GuardSpot", NbtUtils.m_129224_(this.guardSpot));
        if (this.cameFor != null) tag.m_128362_("CameFor", this.cameFor);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Skin")) this.f_19804_.m_135381_(SKIN, tag.m_128461_("Skin"));
        if (tag.m_128441_("Collar")) this.f_19804_.m_135381_(COLLAR, tag.m_128451_("Collar"));
        this.guardSpot = tag.m_128441_("GuardSpot") ? NbtUtils.m_129239_(tag.m_128469_("GuardSpot")) : null;
        this.cameFor = tag.m_128403_("CameFor") ? tag.m_128342_("CameFor") : null;
        // Mode comes from the guard spot alone, so a mob saved mid-chase reloads guarding or
        // wandering with no target.
        this.mode = this.guardSpot != null ? Mode.GUARD : Mode.WANDER;
    }
}
