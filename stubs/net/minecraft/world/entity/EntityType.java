// Stand-in for Minecraft's EntityType: a kind of entity with its factory.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F).m_20712_("lightning_bolt");
    /** ITEM */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    /** ENDER_DRAGON (never spawns here) */
    public static final EntityType<Mob> f_20565_ = new EntityType<Mob>(null, MobCategory.MONSTER).named("ender_dragon");
    /** WITHER (never spawns here) */
    public static final EntityType<Mob> f_20496_ = new EntityType<Mob>(null, MobCategory.MONSTER).named("wither");
    /** WARDEN (never spawns here) */
    public static final EntityType<Mob> f_217015_ = new EntityType<Mob>(null, MobCategory.MONSTER).named("warden");
    /** COW */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ =
            Builder.m_20704_(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F).m_20712_("minecraft:cow");
    /** ITEM_FRAME */
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> f_20462_ =
            new EntityType<net.minecraft.world.entity.decoration.ItemFrame>(null, MobCategory.MISC).named("minecraft:item_frame");
    /** IRON_GOLEM */
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> f_20460_ =
            Builder.m_20704_(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F).m_20712_("minecraft:iron_golem");
    /**
     * A null factory makes create return null, so the dragon, wither, warden and item frame types
     * here can't be created, unlike Minecraft.
     */
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private String name = "entity";
    /**
     * Types made without the builder keep this 0.6 by 1.8 size, unlike their own sizes in
     * Minecraft, such as the item frame's 0.5 by 0.5.
     */
    private EntityDimensions dimensions = new EntityDimensions(0.6f, 1.8f);

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    /** create */
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }
    /** create (Mojang name) */
    public T create(Level level) { return m_20615_(level); }
    /** getDimensions */
    public EntityDimensions m_20680_() { return dimensions; }
    /** getKey */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) { return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type); }

    public MobCategory m_20674_() { return category; }

    /** getDescription */
    public net.minecraft.network.chat.Component m_20676_() { return net.minecraft.network.chat.Component.m_237113_(name.substring(name.indexOf(':') + 1).replace('_', ' ')); }

    public String getName() { return name; }

    public EntityType<T> named(String id) { name = id; return this; }

    @Override
    public String toString() { return name; }

    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        /** sized */
        public Builder<T> m_20699_(float w, float h) { dimensions = new EntityDimensions(w, h); return this; }
        /** clientTrackingRange */
        public Builder<T> m_20702_(int r) { return this; }
        /** build */
        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(factory, category).named(id);
            type.dimensions = dimensions;
            return type;
        }
    }
}
