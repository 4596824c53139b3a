// Stand-in for Minecraft's SoundEvents: the vanilla sounds the code names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {
    }

    /**
     * Makes each event directly and registers nothing. Minecraft's SoundEvents puts every event in
     * the sound event registry, and its Holder.Reference comes from that registry rather than
     * being built by hand.
     */
    private static SoundEvent of(String id) { return SoundEvent.m_262824_(new ResourceLocation(id)); }

    /** AMBIENT_CAVE */
    public static final net.minecraft.core.Holder.Reference<SoundEvent> f_11689_ = new net.minecraft.core.Holder.Reference<>(
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.resources.ResourceKey.m_135788_(new ResourceLocation("sound_event")), new ResourceLocation("ambient.cave")), of("ambient.cave"));
    /** ENDER_DRAGON_GROWL */
    public static final SoundEvent f_11892_ = of("entity.ender_dragon.growl");
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = of("entity.generic.explode");
    /** GENERIC_EXTINGUISH_FIRE */
    public static final SoundEvent f_11914_ = of("entity.generic.extinguish_fire");
    /** LAVA_AMBIENT */
    public static final SoundEvent f_12030_ = of("block.lava.ambient");
    /** LAVA_POP */
    public static final SoundEvent f_12032_ = of("block.lava.pop");
    /** WARDEN_EMERGE */
    public static final SoundEvent f_215781_ = of("entity.warden.emerge");

    /** CAT_AMBIENT */
    public static final SoundEvent f_11785_ = of("entity.cat.ambient");
    /** CAT_DEATH */
    public static final SoundEvent f_11787_ = of("entity.cat.death");
    /** CAT_HISS */
    public static final SoundEvent f_11789_ = of("entity.cat.hiss");
    /** CAT_HURT */
    public static final SoundEvent f_11791_ = of("entity.cat.hurt");
    /** HORSE_AMBIENT */
    public static final SoundEvent f_11971_ = of("entity.horse.ambient");
    /** HORSE_ANGRY */
    public static final SoundEvent f_11972_ = of("entity.horse.angry");
    /** HORSE_DEATH */
    public static final SoundEvent f_11975_ = of("entity.horse.death");
    /** HORSE_HURT */
    public static final SoundEvent f_11978_ = of("entity.horse.hurt");
    /** LIGHTNING_BOLT_IMPACT */
    public static final SoundEvent f_12089_ = of("entity.lightning_bolt.impact");
    /** LIGHTNING_BOLT_THUNDER */
    public static final SoundEvent f_12090_ = of("entity.lightning_bolt.thunder");
    /** STONE_STEP */
    public static final SoundEvent f_12450_ = of("block.stone.step");
    /** WOLF_DEATH */
    public static final SoundEvent f_12618_ = of("entity.wolf.death");
    /** WOLF_GROWL */
    public static final SoundEvent f_12619_ = of("entity.wolf.growl");
    /** WOLF_HURT */
    public static final SoundEvent f_12621_ = of("entity.wolf.hurt");
    /** WOLF_AMBIENT */
    public static final SoundEvent f_12625_ = of("entity.wolf.ambient");
    /** ZOMBIE_ATTACK_WOODEN_DOOR */
    public static final SoundEvent f_12640_ = of("entity.zombie.attack_wooden_door");
}
