// Stand-in for Minecraft's Entity: position, rotation, level and bookkeeping; no physics.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps position, rotation, tags and flags without physics. Water, fire, riding and swimming
 * checks always answer false, and every entity starts on the ground, unlike Minecraft. Eye height
 * is 1.62 for every entity and pose, and dimensions ignore the pose. The setters for head and body
 * rotation, custom name visibility and powder snow do nothing. The head yaw read back is the body
 * yaw.
 */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private int id = IDS.incrementAndGet();
    /** setId */
    public void m_20234_(int id) { this.id = id; }
    private final EntityType<?> type;
    /** level */
    public Level f_19853_;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    /** tickCount */
    public int f_19797_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private boolean removed;
    private CompoundTag persistentData;
    private Component customName;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    /** onGround */
    protected boolean f_19861_ = true;

    /** entityData */
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private final java.util.Set<String> tags = new java.util.LinkedHashSet<>();
    private boolean shiftKeyDown;
    /** noPhysics */
    public boolean f_19794_;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;
    /** hasImpulse */
    public boolean f_19864_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.dimensions = type == null ? new EntityDimensions(0.6f, 1.8f) : type.m_20680_();
        this.f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData */
    protected void m_8097_() { }
    /** onSyncedDataUpdated */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) { }
    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    /** refreshDimensions */
    public void m_6210_() { dimensions = m_6972_(pose); }
    /** getPose */
    public Pose m_20089_() { return pose; }
    /** setPose */
    public void m_20124_(Pose p) { pose = p; }
    /** setShiftKeyDown */
    public void m_20260_(boolean b) { shiftKeyDown = b; }
    /** getTags */
    public java.util.Set<String> m_19880_() { return tags; }
    /** addTag */
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    /** setOnGround */
    public void m_6853_(boolean b) { f_19861_ = b; }
    /** setIsInPowderSnow */
    public void m_146915_(boolean b) { }
    /** getOnPos: the block under the feet */
    public BlockPos m_20097_() { return BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_()); }
    /** getTypeName */
    protected Component m_5677_() { return Component.m_237113_(type == null ? "entity" : type.getName()); }

    public void moveTo(double x, double y, double z, float yaw, float pitch) { m_7678_(x, y, z, yaw, pitch); }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public float getYRot() { return m_146908_(); }
    public Vec3 position() { return m_20182_(); }
    public Vec3 getLookAngle() { return m_20154_(); }
    public void setDeltaMovement(Vec3 v) { m_20256_(v); }
    public void setCustomName(Component c) { m_6593_(c); }
    public void setCustomNameVisible(boolean b) { m_20340_(b); }
    public boolean addTag(String tag) { return m_20049_(tag); }

    /** getId */
    public int m_19879_() { return id; }
    /** getType */
    public EntityType<?> m_6095_() { return type; }
    /** getUUID */
    public UUID m_20148_() { return uuid; }
    /** level */
    public Level m_9236_() { return f_19853_; }
    /** getServer */
    public MinecraftServer m_20194_() { return f_19853_ == null ? null : f_19853_.m_7654_(); }
    /** position */
    public Vec3 m_20182_() { return position; }
    /** getX */
    public double m_20185_() { return position.f_82479_; }
    /** getY */
    public double m_20186_() { return position.f_82480_; }
    /** getZ */
    public double m_20189_() { return position.f_82481_; }
    /** getBlockX */
    public int m_146903_() { return m_20183_().m_123341_(); }
    /** getBlockY */
    public int m_146904_() { return m_20183_().m_123342_(); }
    /** getBlockZ */
    public int m_146907_() { return m_20183_().m_123343_(); }
    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    /** getEyeHeight */
    public float m_20192_() { return 1.62f; }
    /** getEyeY */
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(position.f_82479_, m_20188_(), position.f_82481_); }
    /** getBbWidth */
    public float m_20205_() { return dimensions.f_20377_; }
    /** getBbHeight */
    public float m_20206_() { return dimensions.f_20378_; }
    /** getBoundingBox */
    public AABB m_20191_() {
        double w = m_20205_() / 2;
        return new AABB(position.f_82479_ - w, position.f_82480_, position.f_82481_ - w, position.f_82479_ + w, position.f_82480_ + m_20206_(), position.f_82481_ + w);
    }
    /** setPos */
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }
    /** moveTo */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) { m_6034_(x, y, z); yRot = yaw; xRot = pitch; }
    /** moveTo */
    public void m_20035_(BlockPos p, float yaw, float pitch) { m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, yaw, pitch); }
    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }
    /** getYRot */
    public float m_146908_() { return yRot; }
    /** getXRot */
    public float m_146909_() { return xRot; }
    /** setYRot */
    public void m_146922_(float f) { yRot = f; }
    /** setXRot */
    public void m_146926_(float f) { xRot = f; }
    /** getYHeadRot */
    public float m_6080_() { return yRot; }
    /** setYHeadRot */
    public void m_5616_(float f) { }
    /** setYBodyRot */
    public void m_5618_(float f) { }
    /** getLookAngle */
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    /** getViewVector */
    public Vec3 m_20252_(float partial) { return m_20154_(); }
    /** getDirection */
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(yRot); }
    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }
    /** setDeltaMovement */
    public void m_20256_(Vec3 v) { deltaMovement = v; }
    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    /** distanceTo */
    public float m_20270_(Entity e) { return (float) position.m_82554_(e.position); }
    /** distanceToSqr */
    public double m_20280_(Entity e) { return position.m_82557_(e.position); }
    /** distanceToSqr */
    public double m_20238_(Vec3 v) { return position.m_82557_(v); }
    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }
    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return f_19853_.m_269111_(); }
    /** getRandom */
    public RandomSource m_217043_() { return f_19796_; }
    /** moveTo */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }
    /** moveTo */
    public void m_20219_(Vec3 p) { m_6034_(p.f_82479_, p.f_82480_, p.f_82481_); }
    /**
     * Fire ticks are only stored. Nothing counts them down, and isOnFire stays false even when
     * they are positive, unlike Minecraft, where remaining ticks above zero mean burning.
     */
    private int remainingFireTicks;
    /** setRemainingFireTicks */
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    /** clearFire */
    public void m_20095_() { m_7311_(0); }
    /** isInLava: lava at the feet */
    public boolean m_20077_() { return f_19853_ != null && f_19853_.m_6425_(m_20183_()) == net.minecraft.world.level.material.FluidState.LAVA; }
    /** chunkPosition */
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_146903_() >> 4, m_146907_() >> 4); }
    /** thunderHit: set alight and hurt by the lightning */
    public void m_8038_(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) {
        // Always adds 161 ticks, so 0 becomes 161 and 40 becomes 201. Minecraft instead adds one
        // tick and sets eight seconds of fire only when that brings the count to zero.
        m_7311_(remainingFireTicks + 1 + 160);
        m_6469_(level.m_269111_().m_269548_(), 5.0F);
    }
    /** isAlive */
    public boolean m_6084_() { return !removed; }
    /** isRemoved */
    public boolean m_213877_() { return removed; }
    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /** remove */
    public void m_142687_(RemovalReason reason) {
        if (removed) return;
        removed = true;
        if (f_19853_ != null) f_19853_.removeEntity(this, reason);
    }
    /** tick */
    public void m_8119_() { f_19859_ = yRot; f_19860_ = xRot; f_19797_++; }
    /** getPersistentData */
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    /** getName */
    public Component m_7755_() { return customName != null ? customName : m_5677_(); }
    /** getCustomName */
    public Component m_7770_() { return customName; }
    /** hasCustomName */
    public boolean m_8077_() { return customName != null; }
    /** setCustomName */
    public void m_6593_(Component c) { customName = c; }
    /** setCustomNameVisible */
    public void m_20340_(boolean b) { }
    /** isInvisible */
    public boolean m_20145_() { return invisible; }
    /** setInvisible */
    public void m_6842_(boolean b) { invisible = b; }
    /** setNoGravity */
    public void m_20242_(boolean b) { noGravity = b; }
    /** setSilent */
    public void m_20225_(boolean b) { silent = b; }
    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }
    /** setInvulnerable */
    public void m_20331_(boolean b) { invulnerable = b; }
    /** onGround */
    public boolean m_20096_() { return f_19861_; }
    /** fallDistance */
    public float f_19789_;
    /** resetFallDistance */
    public void m_183634_() { f_19789_ = 0.0F; }
    /** isInWater */
    public boolean m_20069_() { return false; }
    /** isInWaterOrBubble */
    public boolean m_20072_() { return false; }
    /** isOnFire */
    public boolean m_6060_() { return false; }
    /** isPassenger */
    public boolean m_20159_() { return false; }
    /** isVehicle */
    public boolean m_20160_() { return false; }
    private boolean sprinting;
    /** isSprinting */
    public boolean m_20142_() { return sprinting; }
    /** setSprinting */
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    /** isSwimming (no water physics: never) */
    public boolean m_6069_() { return false; }
    /** isVisuallyCrawling: the low pose out of water */
    public boolean m_20143_() { return pose == Pose.SWIMMING && !m_20069_(); }
    /** isSpectator */
    public boolean m_5833_() { return false; }
    /** playSound */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Always uses the neutral category, while Minecraft asks the entity for its own sound
        // source, so monsters and players sound under other categories there.
        if (f_19853_ != null && !silent) f_19853_.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }
    /** hurt */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) { m_7380_(tag); return tag; }
    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) { }
    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) { }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_7755_().getString() + " at " + m_20183_() + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;

        /** shouldDestroy */
        public boolean m_146965_() { return this == KILLED || this == DISCARDED; }
    }
}
