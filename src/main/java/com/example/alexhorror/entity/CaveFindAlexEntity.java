/*
 * Places a motionless, damage-ignoring crouching figure that stands up once a nearby player looks
 * at it, then vanishes and spawns an entity of the type registered as cave_dweller:cave_dweller
 * behind that player, followed by a delayed chase sound. The per-call logic in m_8107_ records the
 * spawn time in persistent data, removes a figure left unseen for WAIT_TICKS, and asks
 * CaveFindController once whether to keep this instance. The stand request is a synced boolean, so
 * both sides switch pose, but only the server stores the target, runs the ambush and discards the
 * entity. Chase sounds live in two static lists shared by all instances: triggerCaveDwellerAmbush
 * queues a pending entry, onServerTick plays it after the delay and moves it to the active list,
 * and the death and logout handlers purge a player's entries and send stop packets.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.CaveFindController;
import com.example.alexhorror.SpawnValidation;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CaveFindAlexEntity extends PathfinderMob {
    // Synced data
    private static final EntityDataAccessor<Float> DATA_LOCKED_YAW =
            SynchedEntityData.m_135353_(CaveFindAlexEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Only requestStandUp sets this flag and nothing in this class clears it, so standing up is
     * one-way; while it stays false the figure crouches.
     */
    private static final EntityDataAccessor<Boolean> DATA_STAND_UP =
            SynchedEntityData.m_135353_(CaveFindAlexEntity.class, EntityDataSerializers.f_135035_);

    // Logic tuning
    private static final double STAND_TRIGGER_DISTANCE = 7.0D;
    /**
     * Squared so findValidStandViewer can compare it with the squared player distance without
     * taking a root.
     */
    private static final double STAND_TRIGGER_DISTANCE_SQR = STAND_TRIGGER_DISTANCE * STAND_TRIGGER_DISTANCE; // 49.0
    private static final float STAND_TRIGGER_VIEW_ANGLE_DEGREES = 75.0F;
    /**
     * cos(75°) is about 0.259; a player's unit look vector dotted with the unit direction to the
     * figure must reach this, so the figure must lie within 75° of where the player looks.
     */
    private static final double STAND_TRIGGER_VIEW_DOT_THRESHOLD = Math.cos(Math.toRadians(STAND_TRIGGER_VIEW_ANGLE_DEGREES));
    /**
     * Compared with cave_find_stand_ticks, which starts at 1 on the first standing call, so the
     * server removes the figure on the 60th standing call.
     */
    private static final int DESPAWN_AFTER_STAND_TICKS = 60; // 3 секунды
    private static final float CROUCH_HEAD_PITCH = 40.0F;
    private static final float STAND_HEAD_PITCH = 14.0F; // можно менять (меньше => выше)
    private static final int HEAD_RAISE_TICKS = 24; // плавный подъем

    // NBT
    private static final String NBT_TARGET_PLAYER = "cave_find_target_player";
    /**
     * Set before the target is resolved, so the ambush is attempted at most once per figure even
     * if no target is found.
     */
    private static final String NBT_POST_TRIGGERED = "cave_find_post_triggered";
    /**
     * Game time of the first server-side call, used with WAIT_TICKS; later calls keep the first
     * value.
     */
    private static final String NBT_SPAWNED_AT = "cave_find_spawned_at";
    /**
     * With a spawn time of 1000, an unseen figure that never stood is removed on the first server
     * call at game time 13000 or later.
     */
    public static final long WAIT_TICKS = 12000L;
    /**
     * Squared at use: a player counts as seeing the figure only within 48 blocks (2304 squared),
     * with line of sight and the 75° view cone.
     */
    private static final double LEAVE_UNSEEN_DISTANCE = 48.0D;
    /**
     * Resolved through the Forge entity registry at ambush time; if no such type is registered the
     * ambush is logged and skipped.
     */
    private static final ResourceLocation CAVE_DWELLER_ID = new ResourceLocation("cave_dweller", "cave_dweller");
    /**
     * Used only for stop packets while the play packet uses ModSounds.CAVE_DWELLER_CHASE, so both
     * must name the same sound for stopping to silence it.
     */
    private static final ResourceLocation CAVE_DWELLER_CHASE_SOUND_ID = new ResourceLocation("alexhorror", "cave_dweller_chase");
    private static final int CHASE_SOUND_DELAY_TICKS = 60; // 3 sec
    /**
     * Each attempt samples one column and tests seven heights, so at most 196 positions are
     * checked per ambush.
     */
    private static final int MAX_BEHIND_SPAWN_ATTEMPTS = 28;
    private static final double MIN_BEHIND_SPAWN_DISTANCE = 4.0D;
    private static final double MAX_BEHIND_SPAWN_DISTANCE = 10.0D;
    private static final double MAX_BEHIND_SPAWN_SIDE_OFFSET = 2.5D;
    /**
     * A dot of -0.7 or less between the look vector and the direction to the spot means it lies at
     * least about 134° away from where the player looks.
     */
    private static final double BEHIND_DOT_MAX = -0.7D;
    /**
     * Not saved, so the controller check in m_8107_ runs again on the first server call after
     * every load of this instance.
     */
    private boolean recordChecked;
    /**
     * Static and shared by every figure: entries are keyed by UUIDs, added by
     * triggerCaveDwellerAmbush and consumed by onServerTick, onPlayerDeath and onPlayerLogout.
     */
    private static final List<PendingChaseSound> PENDING_CHASE_SOUNDS = new ArrayList<>();
    private static final List<ActiveChaseSound> ACTIVE_CHASE_SOUNDS = new ArrayList<>();

    public CaveFindAlexEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21557_(true);
        this.m_20242_(false);
        this.m_20225_(true);
    }

    /**
     * Both accessors are given their defaults here (yaw 0, not standing) after super, so later
     * reads and writes of them have a registered value.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LOCKED_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_STAND_UP, false);
    }

    @Override
    protected void m_8099_() {
        // Imobility = no goals.
    }

    /**
     * The yaw goes into synced data so the client sees it, and is applied to three rotations at
     * once; m_8107_ reapplies the stored value on every call so the facing cannot drift.
     */
    public void setLockedYaw(float yaw) {
        this.f_19804_.m_135381_(DATA_LOCKED_YAW, yaw);
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.m_5618_(yaw);
    }

    public float getLockedYaw() {
        return this.f_19804_.m_135370_(DATA_LOCKED_YAW);
    }

    public void requestStandUp() {
        this.f_19804_.m_135381_(DATA_STAND_UP, true);
    }

    /**
     * Public read of the private flag so rendering code can choose the crouched or standing look.
     */
    public boolean isStandUpRequestedForRender() {
        return isStandUpRequested();
    }

    private boolean isStandUpRequested() {
        return this.f_19804_.m_135370_(DATA_STAND_UP);
    }

    @Override
    public void m_8107_() {
        // The inherited logic runs first; everything below then overrides motion, rotation, pose
        // and pitch.
        super.m_8107_();

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Only the server writes the spawn time, so on the client spawnedAt reads an unset
            // value.
            if (!this.getPersistentData().m_128441_(NBT_SPAWNED_AT)) {
                this.getPersistentData().m_128356_(NBT_SPAWNED_AT, serverLevel.m_46467_());
            }
            // A figure that has already been asked to stand is never removed by this timeout, only
            // by the stand sequence below.
            if (!isStandUpRequested() && serverLevel.m_46467_() - spawnedAt() >= WAIT_TICKS && !isSeenByAnyone()) {
                AlexHorrorMod.LOGGER.info("[CaveFind] crying Alex left unfound at={}", formatPos(this.m_20183_()));
                this.m_146870_();
                return;
            }
            if (!recordChecked) {
                recordChecked = true;
                // A false result marks this figure as a duplicate; it is removed before any pose
                // or trigger logic runs.
                if (!CaveFindController.keepOrRetire(serverLevel, this)) {
                    AlexHorrorMod.LOGGER.info("[CaveFind] duplicate crying Alex removed at={}", formatPos(this.m_20183_()));
                    this.m_146870_();
                    return;
                }
            }
        }

        float lockedYaw = getLockedYaw();

        // Absolute immobility in world.
        this.m_20334_(0.0D, 0.0D, 0.0D);
        this.m_21573_().m_26573_();
        this.m_146922_(lockedYaw);
        this.m_5616_(lockedYaw);
        this.m_5618_(lockedYaw);

        // Count waiting ticks.
        int ticks = this.getPersistentData().m_128451_("cave_find_ticks") + 1;
        this.getPersistentData().m_128405_("cave_find_ticks", ticks);

        // Триггер разрешён на обеих сторонах.
        if (!isStandUpRequested()) {
            // The first qualifying player in the level's player list wins; the trigger runs on
            // both sides so the client can switch pose without waiting for sync.
            Player viewer = findValidStandViewer();
            if (viewer != null) {
                // Only the server stores the target's UUID, which triggerPostDisappearAmbush later
                // resolves to pick who is ambushed.
                if (!this.m_9236_().f_46443_ && viewer instanceof ServerPlayer sp) {
                    this.getPersistentData().m_128362_(NBT_TARGET_PLAYER, sp.m_20148_());
                }
                requestStandUp();
            }
        }

        // Stay crouched until triggered, then plain stand.
        boolean crouching = !isStandUpRequested();
        // Pose is recomputed on every call from the synced flag, so both sides agree once the flag
        // reaches the client.
        this.m_20260_(crouching);
        this.m_20124_(crouching ? Pose.CROUCHING : Pose.STANDING);

        // Голова: плавно меняем угол взгляда только после триггера.
        // Before: crouch pitch. After: постепенно выпрямляемся с затухающей вертикальной осцилляцией.
        float pitch;
        if (!crouching) {
            // Stored in persistent data, so a reload mid-rise continues from the saved count
            // rather than restarting the head raise.
            int standTicks = this.getPersistentData().m_128451_("cave_find_stand_ticks") + 1;
            this.getPersistentData().m_128405_("cave_find_stand_ticks", standTicks);
            // Линейный подъем за HEAD_RAISE_TICKS тиков.
            float t = Mth.m_14036_(standTicks / (float) HEAD_RAISE_TICKS, 0.0F, 1.0F);
            // Example: at standTicks 12, t is 0.5 and the pitch is 40 + 0.5 × (14 − 40) = 27
            // before wobble; from standTicks 24 on it stays at 14.
            pitch = Mth.m_14179_(t, CROUCH_HEAD_PITCH, STAND_HEAD_PITCH);

            // Две волны с разной частотой.
            float wobbleA = (float) Math.sin(standTicks * 0.68F) * 0.55F;
            // The two sines together stay within ±0.9 degrees, scaled further by fade below.
            float wobbleB = (float) Math.sin(standTicks * 0.23F + 1.1F) * 0.35F;
            float wobble = wobbleA + wobbleB;

            // Амплитуда wobble затухает до нуля к концу подъема.
            float fade = 1.0F - t;
            // Once t reaches 1 the fade is 0, so the pitch settles exactly at STAND_HEAD_PITCH
            // with no residual wobble.
            pitch += wobble * fade;

            // После 3 секунд исчезает и запускает засаду.
            if (!this.m_9236_().f_46443_ && standTicks >= DESPAWN_AFTER_STAND_TICKS) {
                // The ambush is fired from the figure's own block position, which also serves as
                // the fallback spawn spot.
                triggerPostDisappearAmbush(this.m_20183_());
                this.m_146870_();
            }
        } else {
            pitch = CROUCH_HEAD_PITCH;
        }
        this.m_146926_(pitch);
    }

    public long spawnedAt() {
        return this.getPersistentData().m_128454_(NBT_SPAWNED_AT);
    }

    /**
     * Unlike findValidStandViewer, this uses the 48-block range and returns true on the first
     * player passing all three checks; dead players and those failing m_5833_ are skipped.
     */
    private boolean isSeenByAnyone() {
        for (Player player : this.m_9236_().m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) continue;
            if (player.m_20280_(this) <= LEAVE_UNSEEN_DISTANCE * LEAVE_UNSEEN_DISTANCE && player.m_142582_(this) && isInViewCone(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first living player within 7 blocks who passes m_142582_ for this figure and has
     * it in the view cone, or null when none does.
     */
    private Player findValidStandViewer() {
        for (Player player : this.m_9236_().m_6907_()) {
            if (player == null || !player.m_6084_() || player.m_5833_()) continue;
            // Игрок должен быть достаточно близко, чтобы "поймать" момент вставания.
            if (player.m_20280_(this) > STAND_TRIGGER_DISTANCE_SQR) continue;
            if (!player.m_142582_(this)) continue;
            if (!isInViewCone(player)) continue;
            return player;
        }
        return null;
    }

    private boolean isInViewCone(Player player) {
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        // Aims at 60% of the figure's height from the player's eye position, so looking at its
        // upper body counts.
        Vec3 toEntity = this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.6D, 0.0D).m_82546_(player.m_146892_());
        // A near-zero vector would normalise badly, so a player standing at that point counts as
        // looking at the figure.
        if (toEntity.m_82556_() <= 1.0E-6D) return true;
        double dot = look.m_82526_(toEntity.m_82541_());
        // Example: a figure 60° off the look line gives dot 0.5 and passes; one 80° off gives
        // about 0.17 and fails.
        return dot >= STAND_TRIGGER_VIEW_DOT_THRESHOLD;
    }

    @Override
    public void m_142687_(RemovalReason removalReason) {
        // When the removal reason passes m_146965_ on the server, the controller forgets this
        // figure's UUID before the inherited removal runs.
        if (removalReason.m_146965_() && this.m_9236_() instanceof ServerLevel serverLevel) {
            CaveFindController.forget(serverLevel, this.m_20148_());
        }
        super.m_142687_(removalReason);
    }

    private void triggerPostDisappearAmbush(BlockPos ownPos) {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        if (this.getPersistentData().m_128471_(NBT_POST_TRIGGERED)) return;
        this.getPersistentData().m_128379_(NBT_POST_TRIGGERED, true);

        // Target order: the stored viewer from the online player list, else the nearest player
        // within 15 blocks; the result must be alive and in this same level.
        ServerPlayer targetPlayer = null;
        if (this.getPersistentData().m_128403_(NBT_TARGET_PLAYER)) {
            UUID targetId = this.getPersistentData().m_128342_(NBT_TARGET_PLAYER);
            targetPlayer = level.m_7654_().m_6846_().m_11259_(targetId);
        }
        if (targetPlayer == null) {
            Player nearest = level.m_45930_(this, 15.0D);
            if (nearest instanceof ServerPlayer sp) {
                targetPlayer = sp;
            }
        }
        if (targetPlayer == null || !targetPlayer.m_6084_() || targetPlayer.m_9236_() != level) return;
        triggerCaveDwellerAmbush(targetPlayer, ownPos);
    }

    /**
     * Looks up the entity type, finds a spot behind the player or uses the fallback, spawns the
     * entity facing the player's eyes and queues its chase sound; each failure is logged and ends
     * the ambush with nothing queued.
     */
    private static void triggerCaveDwellerAmbush(ServerPlayer player, BlockPos fallback) {
        if (player == null || !player.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        EntityType<?> caveDwellerType = ForgeRegistries.ENTITY_TYPES.getValue(CAVE_DWELLER_ID);
        if (caveDwellerType == null) {
            AlexHorrorMod.LOGGER.info("[CaveFind] CaveDweller entity type missing id={}", CAVE_DWELLER_ID);
            return;
        }
        BlockPos spawnPos = findHiddenSpawnPos(level, player);
        // The fallback is used only when the behind-the-player search found nothing and the
        // fallback passes the same validity test.
        if (spawnPos == null && isSpawnPosValid(level, fallback)) {
            spawnPos = fallback;
        }
        if (spawnPos == null) {
            AlexHorrorMod.LOGGER.info("[CaveFind] CaveDweller no_hidden_spawn player={} pos={}",
                    player.m_36316_().getName(), formatPos(player.m_20183_()));
            return;
        }
        Entity caveDweller = caveDwellerType.m_20615_(level);
        if (caveDweller == null) {
            AlexHorrorMod.LOGGER.info("[CaveFind] CaveDweller create_failed id={}", CAVE_DWELLER_ID);
            return;
        }
        float yaw = yawTo(Vec3.m_82512_(spawnPos), player.m_146892_());
        // Centres the entity on the block in x and z, puts it on the block's bottom face and
        // levels its pitch.
        caveDweller.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, yaw, 0.0F);
        if (!level.m_7967_(caveDweller)) {
            AlexHorrorMod.LOGGER.info("[CaveFind] CaveDweller add_failed player={} spawn={}",
                    player.m_36316_().getName(), formatPos(spawnPos));
            return;
        }
        // The delay is measured in the player's level game time; onServerTick compares against the
        // same clock.
        long playAtTick = level.m_46467_() + CHASE_SOUND_DELAY_TICKS;
        PENDING_CHASE_SOUNDS.add(new PendingChaseSound(player.m_20148_(), caveDweller.m_20148_(), playAtTick));
        AlexHorrorMod.LOGGER.info("[CaveFind] CaveDweller spawned player={} spawn={} soundDelayTicks={}",
                player.m_36316_().getName(), formatPos(spawnPos), CHASE_SOUND_DELAY_TICKS);
    }

    /**
     * Samples random spots 4 to 10 blocks behind the player with up to 2.5 blocks of sideways
     * offset, and returns the first one that is both standable and outside the player's view, or
     * null after all attempts.
     */
    private static BlockPos findHiddenSpawnPos(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-6D) {
            float yawRad = (float) Math.toRadians(player.m_146908_());
            // Used when the player looks almost straight up or down; the horizontal facing is
            // rebuilt from yaw, so yaw 90 gives (-1, 0, 0).
            flatLook = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad));
        }
        Vec3 behindDir = flatLook.m_82541_().m_82490_(-1.0D);
        // Perpendicular to behindDir in the horizontal plane; since the side offset is symmetric,
        // which side it points to does not matter.
        Vec3 rightDir = new Vec3(-behindDir.f_82481_, 0.0D, behindDir.f_82479_);
        int baseY = Mth.m_14107_(player.m_20186_());
        for (int i = 0; i < MAX_BEHIND_SPAWN_ATTEMPTS; i++) {
            double distance = ThreadLocalRandom.current().nextDouble(MIN_BEHIND_SPAWN_DISTANCE, MAX_BEHIND_SPAWN_DISTANCE);
            double sideOffset = ThreadLocalRandom.current().nextDouble(-MAX_BEHIND_SPAWN_SIDE_OFFSET, MAX_BEHIND_SPAWN_SIDE_OFFSET);
            Vec3 base = player.m_20182_()
                    .m_82549_(behindDir.m_82490_(distance))
                    .m_82549_(rightDir.m_82490_(sideOffset));
            int x = Mth.m_14107_(base.f_82479_);
            int z = Mth.m_14107_(base.f_82481_);
            // Heights run from 2 below to 4 above the player's feet block, so lower spots are
            // preferred within a column.
            for (int dy = -2; dy <= 4; dy++) {
                BlockPos candidate = new BlockPos(x, baseY + dy, z);
                if (!isSpawnPosValid(level, candidate)) continue;
                if (!isBehindView(player, candidate)) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * A spot needs the SpawnValidation headroom check, a floor block passing both state checks
     * below it, and body and head blocks that each pass one of two state checks.
     */
    private static boolean isSpawnPosValid(ServerLevel level, BlockPos pos) {
        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) return false;
        BlockPos below = pos.m_7495_();
        BlockState floor = level.m_8055_(below);
        if (floor.m_60795_() || floor.m_60812_(level, below).m_83281_()) return false;
        BlockState body = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        boolean bodyClear = body.m_60795_() || body.m_247087_();
        boolean headClear = head.m_60795_() || head.m_247087_();
        return bodyClear && headClear;
    }

    /**
     * Measured from the player's eye to the block centre; a spot directly behind gives dot −1 and
     * passes, one straight to the side gives 0 and fails.
     */
    private static boolean isBehindView(ServerPlayer player, BlockPos pos) {
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        Vec3 toSpawn = Vec3.m_82512_(pos).m_82546_(player.m_146892_());
        // A spot at the eye itself has no direction and is rejected.
        if (toSpawn.m_82556_() < 1.0E-6D) return false;
        double dot = look.m_82526_(toSpawn.m_82541_());
        return dot <= BEHIND_DOT_MAX;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // The angle from m_14136_ of −dx and dz is converted from radians to degrees for m_7678_.
        return (float) (Mth.m_14136_(-dx, dz) * (180.0D / Math.PI));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works once per server tick in the END phase and returns early when both lists are empty.
        if (event.phase != TickEvent.Phase.END) return;
        if (PENDING_CHASE_SOUNDS.isEmpty() && ACTIVE_CHASE_SOUNDS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<PendingChaseSound> it = PENDING_CHASE_SOUNDS.iterator();
        while (it.hasNext()) {
            PendingChaseSound pending = it.next();
            // An offline player's entry is dropped without a stop packet, since there is no
            // connection to send one to.
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId);
            if (player == null) {
                it.remove();
                continue;
            }
            if (!player.m_6084_()) {
                stopChaseSoundFor(player);
                it.remove();
                continue;
            }
            ServerLevel level = player.m_284548_();
            // Entries not yet due stay in the list and are checked again next tick.
            if (level.m_46467_() < pending.playAtTick) continue;

            // The source is looked up in the player's current level, so after a level change it is
            // not found and the entry is stopped and dropped.
            Entity source = level.m_8791_(pending.entityId);
            if (source != null && source.m_6084_()) {
                Vec3 soundPos = source.m_20182_();
                // The sound is sent only to the target player, at the entity's position, in the
                // hostile category with volume 1.8 and pitch 1.0.
                player.f_8906_.m_9829_(new ClientboundSoundPacket(
                        BuiltInRegistries.f_256894_.m_263177_(ModSounds.CAVE_DWELLER_CHASE.get()),
                        SoundSource.HOSTILE,
                        soundPos.f_82479_,
                        soundPos.f_82480_,
                        soundPos.f_82481_,
                        1.8F,
                        1.0F,
                        player.m_9236_().f_46441_.m_188505_()
                ));
                // Moved to the active list so the sound can be stopped later when the player or
                // the source stops being alive.
                ACTIVE_CHASE_SOUNDS.add(new ActiveChaseSound(pending.playerId, pending.entityId));
                it.remove();
            } else {
                stopChaseSoundFor(player);
                it.remove();
            }
        }

        Iterator<ActiveChaseSound> activeIt = ACTIVE_CHASE_SOUNDS.iterator();
        while (activeIt.hasNext()) {
            ActiveChaseSound active = activeIt.next();
            ServerPlayer player = server.m_6846_().m_11259_(active.playerId);
            if (player == null) {
                activeIt.remove();
                continue;
            }
            ServerLevel level = player.m_284548_();
            Entity source = level.m_8791_(active.entityId);
            // An active sound is stopped and forgotten as soon as the player dies or the source
            // entity is gone or no longer alive.
            if (!player.m_6084_() || source == null || !source.m_6084_()) {
                stopChaseSoundFor(player);
                activeIt.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearChaseSoundFor(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearChaseSoundFor(player);
        }
    }

    /**
     * Purges both lists for this player and sends a stop, covering sounds that are queued as well
     * as ones already playing.
     */
    private static void clearChaseSoundFor(ServerPlayer player) {
        if (player == null) return;
        UUID playerId = player.m_20148_();
        PENDING_CHASE_SOUNDS.removeIf(pending -> pending.playerId.equals(playerId));
        ACTIVE_CHASE_SOUNDS.removeIf(active -> active.playerId.equals(playerId));
        stopChaseSoundFor(player);
    }

    private static void stopChaseSoundFor(ServerPlayer player) {
        if (player == null) return;
        // Stops only hostile-category sounds with the chase id, and only for this one player.
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(CAVE_DWELLER_CHASE_SOUND_ID, SoundSource.HOSTILE));
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(CAVE_DWELLER_CHASE_SOUND_ID, SoundSource.HOSTILE));
    }

    /**
     * Formats a block position as "x,y,z" for the log messages.
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Carries UUIDs rather than entity references, so a queued sound does not keep the player or
     * entity alive; playAtTick is in game time.
     */
    private static final class PendingChaseSound {
        private final UUID playerId;
        private final UUID entityId;
        private final long playAtTick;

        private PendingChaseSound(UUID playerId, UUID entityId, long playAtTick) {
            this.playerId = playerId;
            this.entityId = entityId;
            this.playAtTick = playAtTick;
        }
    }

    /**
     * Pairs a player with the entity whose sound is playing, so onServerTick can stop it when
     * either one goes away.
     */
    private static final class ActiveChaseSound {
        private final UUID playerId;
        private final UUID entityId;

        private ActiveChaseSound(UUID playerId, UUID entityId) {
            this.playerId = playerId;
            this.entityId = entityId;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }

    /**
     * Starts from the base mob attribute set and overrides two attributes, one to 20 and one to 0.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D);
    }
}
