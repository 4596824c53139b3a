// Stand-in for Minecraft's LivingEntity: health, effects and equipment.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    /** the tick count at which each effect wears off */
    private final Map<MobEffect, Integer> effectEnds = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** hurtTime */
    public int f_20916_;

    private final Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new HashMap<>();
    private int lastHurtByMobTimestamp;
    /** yBodyRot */
    public float f_20883_;
    /** yBodyRotO */
    public float f_20884_;
    /** yHeadRot */
    public float f_20885_;
    /** yHeadRotO */
    public float f_20886_;
    /** zza: forward input */
    public float f_20902_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    /** getAttribute: null when the type has no such attribute */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(m_6095_()).m_22250_(a));
    }
    /** getAttributeValue */
    public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance a = m_21051_(attribute);
        return a == null ? attribute.m_22082_() : a.m_22135_();
    }
    @Override
    public float m_6080_() { return f_20885_; }
    @Override
    public void m_5616_(float f) { f_20885_ = f; }
    @Override
    public void m_5618_(float f) { f_20883_ = f; }
    @Override
    public void m_8119_() {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_8119_();
        // Effects only expire at their end tick here and never act on the entity, unlike
        // Minecraft, where each effect ticks.
        effects.keySet().removeIf(e -> effectEnds.getOrDefault(e, Integer.MAX_VALUE) <= f_19797_);
        if (f_20916_ > 0) f_20916_--;
        // The swing always lasts 6 ticks here; in Minecraft Haste and Mining Fatigue change that
        // length.
        if (f_20911_ && ++swingTime >= 6) f_20911_ = false;
        if (m_6084_()) m_8107_();
    }
    /** getLastHurtByMobTimestamp */
    public int m_21213_() { return lastHurtByMobTimestamp; }
    /** swinging: the arm is mid-swing (6 ticks after m_6674_) */
    public boolean f_20911_;
    private int swingTime;
    /** swing */
    public void m_6674_(net.minecraft.world.InteractionHand hand) { f_20911_ = true; swingTime = 0; }
    /** aiStep */
    public void m_8107_() { }
    /** getHurtSound */
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) { return null; }
    /** getDeathSound */
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    /** getSoundVolume */
    protected float m_6121_() { return 1.0f; }
    /** getVoicePitch */
    public float m_6100_() { return 1.0f; }
    /** playHurtSound */
    protected void m_6677_(DamageSource source) {
        net.minecraft.sounds.SoundEvent sound = m_7975_(source);
        if (sound != null) m_5496_(sound, m_6121_(), m_6100_());
    }
    /** canAttack */
    public boolean m_6779_(LivingEntity target) { return target.m_142066_(); }
    /** canBeSeenAsEnemy */
    public boolean m_142066_() { return !m_20147_() && m_6084_(); }
    /** killedEntity */
    public boolean m_214076_(net.minecraft.server.level.ServerLevel level, LivingEntity killed) { return true; }
    /** setLastHurtMob */
    public void m_21335_(Entity target) { }

    /** getHealth */
    public float m_21223_() { return health; }
    /** setHealth */
    public void m_21153_(float h) { health = Math.max(0f, Math.min(h, m_21233_())); }
    /** getMaxHealth */
    public float m_21233_() { return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_); }
    /** knockback: sets the push as the entity's motion (nothing moves it here) */
    public void m_147240_(double strength, double x, double z) {
        // Knockback resistance is not applied and no knockback event is posted, unlike Minecraft
        // with Forge.
        if (strength <= 0) return;
        f_19864_ = true;
        net.minecraft.world.phys.Vec3 v = m_20184_(), d = new net.minecraft.world.phys.Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0 - d.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - d.f_82481_);
    }
    /** isDeadOrDying */
    public boolean m_21224_() { return health <= 0f; }
    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0f; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || !m_6084_()) return false;
        if (source.m_7639_() instanceof LivingEntity) lastHurtByMobTimestamp = f_19797_;
        // No armor, enchantment or invulnerability-time reduction is made here, unlike Minecraft.
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) && hurt.getAmount() > 0f) {
            net.minecraftforge.event.entity.living.LivingDamageEvent damage = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, hurt.getAmount());
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(damage) && damage.getAmount() > 0f) m_21153_(health - damage.getAmount());
        }
        f_20916_ = 10;
        if (health <= 0f && !checkTotemDeathProtection(source)) m_6667_(source);
        else m_6677_(source);
        return true;
    }

    /** a totem in either hand (LivingUseTotemEvent not canceled) is used up and leaves 1 health, no effects */
    private boolean checkTotemDeathProtection(DamageSource source) {
        if ("outOfWorld".equals(source.m_19385_()) || "genericKill".equals(source.m_19385_())) return false;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_150930_(net.minecraft.world.item.Items.f_42747_)
                    || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingUseTotemEvent(this))) continue;
            stack.m_41774_(1);
            m_21153_(1.0f);
            // Minecraft then grants Regeneration, Absorption and Fire Resistance; here nothing is
            // granted.
            effects.clear();
            return true;
        }
        return false;
    }

    /** die: posts LivingDeathEvent, credits the killer, drops the loot and removes a dead non-player */
    public void m_6667_(DamageSource source) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) return;
        if (source.m_7639_() instanceof LivingEntity killer && m_9236_() instanceof net.minecraft.server.level.ServerLevel level) killer.m_214076_(level, this);
        net.minecraft.sounds.SoundEvent sound = m_5592_();
        if (sound != null) m_5496_(sound, m_6121_(), m_6100_());
        if (f_19853_ != null && !f_19853_.f_46443_) m_6668_(source);
        // Removal is at once here, while Minecraft removes a dead entity after a 20-tick death
        // animation.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }

    /** dropAllDeathLoot: a player's inventory becomes item entities; posts LivingDropsEvent, and the drops land unless it is canceled */
    protected void m_6668_(DamageSource source) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        // Other entities drop no loot-table items or equipment here, unlike Minecraft.
        if (this instanceof net.minecraft.world.entity.player.Player player) {
            net.minecraft.world.entity.player.Inventory inventory = player.m_150109_();
            for (int i = 0; i < inventory.m_6643_(); i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (stack.m_41619_()) continue;
                drops.add(new net.minecraft.world.entity.item.ItemEntity(f_19853_, m_20185_(), m_20188_() - 0.3, m_20189_(), stack));
                inventory.m_6836_(i, ItemStack.f_41583_);
            }
        }
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops))) drops.forEach(f_19853_::m_7967_);
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        // A new effect replaces any of its kind outright; Minecraft merges them, keeping the
        // stronger or longer one.
        effects.put(effect.m_19544_(), effect);
        effectEnds.put(effect.m_19544_(), effect.m_19557_() < 0 ? Integer.MAX_VALUE : f_19797_ + effect.m_19557_());
        return true;
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    /** getMainHandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    /** getOffhandItem */
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    private net.minecraft.core.BlockPos sleepingPos;
    /** isSleeping */
    public boolean m_5803_() { return sleepingPos != null; }
    /** getSleepingPos */
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() { return java.util.Optional.ofNullable(sleepingPos); }
    /** startSleeping */
    public void m_5802_(net.minecraft.core.BlockPos bed) { sleepingPos = bed; }
    /** stopSleeping */
    public void m_5796_() { sleepingPos = null; }
    /** isFallFlying */
    public boolean m_21255_() { return false; }
    /** hasLineOfSight */
    public boolean m_142582_(Entity other) {
        // No 128-block distance limit is checked first, unlike Minecraft.
        return other.m_9236_() == m_9236_() && m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(m_146892_(), other.m_146892_(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }
}
