package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Alex. Left to herself she watches the nearest player and laughs once when she is seen (unless her
 * persistent data says "suppress_laugh"). Scenes drive her: cinematic mode hands her over to a controller,
 * a gaze target keeps her facing one player, a scene pose sets her arms, the behind-you mode waits for the
 * player to turn round, and the sky finale hangs her over the player.
 */
public class AlexEntity extends PathfinderMob {

    /** Scripted arm poses, drawn by the client model. */
    public enum ScenePose { NONE, PEEK, ARMS_RAISED, OFFER, COBWEB_REACH, TELEKINESIS, THROWN }

    /**
     * The pose travels as its ordinal, and getScenePose indexes values() with it. Reordering or
     * inserting ScenePose constants changes what existing values mean.
     */
    private static final EntityDataAccessor<Integer> SCENE_POSE = SynchedEntityData.m_135353_(AlexEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DARK = SynchedEntityData.m_135353_(AlexEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SKY_FINALE = SynchedEntityData.m_135353_(AlexEntity.class, EntityDataSerializers.f_135035_);

    private static final String SUPPRESS_LAUGH = "suppress_laugh";
    /**
     * 32 blocks. It is compared against squared distance (32 × 32 = 1024) and is also the
     * look-at-player range.
     */
    private static final double LAUGH_RANGE = 32.0D;
    private static final float PEEK_LEAN_DEGREES = 18.0F;
    /**
     * Minimum cosine between the player's view and the line to her eyes. 0.85 is about 31.8
     * degrees off centre.
     */
    private static final double SEEN_DOT = 0.85D;
    /**
     * 8 seen ticks in a row, 0.4 s at 20 ticks per second. One unseen tick resets the count.
     */
    private static final int BEHIND_YOU_SEEN_TICKS = 8;
    /**
     * 300 ticks is 15 seconds, after which she is removed even if never seen.
     */
    private static final int BEHIND_YOU_MAX_TICKS = 300;

    private boolean cinematic;
    private @Nullable UUID gazeTarget;
    private @Nullable UUID behindYouTarget;
    private int behindYouTicks;
    private int behindYouSeenTicks;
    /**
     * Set on the first laugh and never cleared, so each entity instance laughs at most once.
     */
    private boolean laughed;

    public AlexEntity(EntityType<? extends AlexEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults are no pose, normal variant and no sky finale.
        this.f_19804_.m_135372_(SCENE_POSE, ScenePose.NONE.ordinal());
        this.f_19804_.m_135372_(DARK, false);
        this.f_19804_.m_135372_(SKY_FINALE, false);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win, so floating comes before looking, and looking at a player before
        // looking around at random.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Uses the same 32 blocks as the laugh, so the player she watches is one who could set it
        // off.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, (float) LAUGH_RANGE, 1.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    public void setScenePose(ScenePose pose) { this.f_19804_.m_135381_(SCENE_POSE, pose.ordinal()); }

    public ScenePose getScenePose() { return ScenePose.values()[this.f_19804_.m_135370_(SCENE_POSE)]; }

    public void setDarkVariant(boolean dark) { this.f_19804_.m_135381_(DARK, dark); }

    public boolean isDarkVariant() { return this.f_19804_.m_135370_(DARK); }

    public void setSkyFinale(boolean sky) { this.f_19804_.m_135381_(SKY_FINALE, sky); }

    public boolean isSkyFinale() { return this.f_19804_.m_135370_(SKY_FINALE); }

    /** Crawling is the low pose a body takes in a one-block gap. */
    public boolean isCrawling() { return this.m_20089_() == Pose.SWIMMING; }

    /** Sideways lean in degrees: she leans out when peeking. */
    public float getLean() { return getScenePose() == ScenePose.PEEK ? PEEK_LEAN_DEGREES : 0.0F; }

    /** While on, a controller moves and turns her; her own goals stop. */
    public void setCinematicControlledMode(boolean on) {
        this.cinematic = on;
        // Only switching on does anything extra. Switching off just lets the tick below run her
        // goals again.
        if (on) this.m_21573_().m_26573_();
    }

    /** Keeps her turned to this player every tick; null lets her look where she likes. */
    public void setForcedGazeTarget(@Nullable ServerPlayer player) {
        // Stores the UUID, not the player. The target is looked up each tick, so a player who is
        // not in the level is simply not faced.
        this.gazeTarget = player == null ? null : player.m_20148_();
    }

    /** Stands behind the player without moving until they turn round and see her, then is gone. */
    public void setBehindYouMode(ServerPlayer player) {
        // Both counters are reset, so a second call restarts the 300-tick limit and the seen
        // count.
        this.behindYouTarget = player.m_20148_();
        this.behindYouTicks = 0;
        this.behindYouSeenTicks = 0;
        this.setForcedGazeTarget(player);
        this.m_21557_(true);
        this.m_20331_(true);
        // suppress_laugh stays set in her persistent data, so she stays silent even after this
        // mode ends.
        this.getPersistentData().m_128379_(SUPPRESS_LAUGH, true);
    }

    /** Whether she laughs when first seen; other figures built on her keep quiet. */
    protected boolean laughsWhenSeen() { return true; }

    @Override
    public void m_8107_() {
        // In cinematic mode the inherited step is skipped, so her goals do not run. Gaze and
        // behind-you handling below still do.
        if (!this.cinematic) super.m_8107_();
        // Facing, laughing and removal happen only on the server. Clients stop here.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        Player gaze = this.gazeTarget == null ? null : level.m_46003_(this.gazeTarget);
        if (gaze != null) faceEyesOf(gaze);

        if (this.behindYouTarget != null) {
            tickBehindYou(level);
            // Behind-you mode replaces the laugh check entirely.
            return;
        }

        // She laughs at most once, never during a scene, and never when a subclass or the
        // suppress_laugh flag forbids it.
        if (!this.laughed && !this.cinematic && laughsWhenSeen() && !this.getPersistentData().m_128471_(SUPPRESS_LAUGH)) {
            for (Player player : level.m_6907_()) {
                // Squared distance against 1024 avoids a square root. The first qualifying player
                // wins and the loop stops.
                if (isSeenBy(player) && player.m_20280_(this) <= LAUGH_RANGE * LAUGH_RANGE) {
                    this.laughed = true;
                    this.m_5496_(ModSounds.ALEX_WATCH_LAUGH.get(), 1.0F, 1.0F);
                    AlexHorrorMod.LOGGER.info("[Alex] seen by {}, laughing", player.m_36316_().getName());
                    break;
                }
            }
        }
    }

    private void tickBehindYou(ServerLevel level) {
        Player target = level.m_46003_(this.behindYouTarget);
        this.behindYouTicks++;
        // The counter rises first, so the time limit removes her on tick 301.
        if (target == null || !target.m_6084_() || this.behindYouTicks > BEHIND_YOU_MAX_TICKS) {
            AlexHorrorMod.LOGGER.info("[BehindYou] Alex gone unseen after {} ticks", this.behindYouTicks);
            this.m_146870_();
            return;
        }
        // Only consecutive seen ticks count.
        this.behindYouSeenTicks = isSeenBy(target) ? this.behindYouSeenTicks + 1 : 0;
        if (this.behindYouSeenTicks >= BEHIND_YOU_SEEN_TICKS) {
            AlexHorrorMod.LOGGER.info("[BehindYou] {} turned round and saw Alex", target.m_36316_().getName());
            this.m_146870_();
        }
    }

    /** The player looks toward her with a clear line of sight. */
    protected boolean isSeenBy(Player player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        Vec3 to = this.m_146892_().m_82546_(player.m_146892_());
        // With the eyes at almost the same point the direction is undefined, so this counts as
        // seen and no zero vector is normalised.
        if (to.m_82556_() < 1.0E-6D) return true;
        // The cheap view-cone test runs first; the line-of-sight test only runs if it passes.
        return player.m_20252_(1.0F).m_82541_().m_82526_(to.m_82541_()) >= SEEN_DOT && player.m_142582_(this);
    }

    protected void faceEyesOf(Player player) {
        Vec3 to = player.m_146892_().m_82546_(this.m_146892_());
        double horizontal = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // atan2(-x, z) gives yaw with 0 facing +Z. For a player due east (+X) this gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        // The same yaw goes to all three rotations so none of them lags behind.
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.m_5618_(yaw);
        // Looking up is negative pitch. A player 1 block up and 1 block across gives -45.
        this.m_146926_((float) -Math.toDegrees(Math.atan2(to.f_82480_, horizontal)));
    }
}
