/*
 * Registers the mod's eleven entity types through one deferred register and supplies each one's
 * attribute set. Each field goes through register, which builds a type from its factory, mob
 * category and hitbox size, with a client tracking range of 10, under the id modid:name. The
 * RegistryObject fields resolve only after Forge has run ENTITY_TYPES. onAttributes then hands
 * Forge a built attribute set for every one of the eleven.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.example.alexhorror.entity.HerobrineEntity;
import com.example.alexhorror.entity.HumanoidPetEntity;
import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.entity.StaringChickenEntity;
import com.example.alexhorror.entity.WeepingAngelAlexEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The MOD bus is needed because EntityAttributeCreationEvent is posted there.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntities {
    /**
     * Takes effect only once attached to the mod event bus; the names below become ids under
     * AlexHorrorMod.MODID.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, AlexHorrorMod.MODID);

    public static final RegistryObject<EntityType<AlexEntity>> ALEX =
            register("alex", AlexEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final RegistryObject<EntityType<CaveFindAlexEntity>> CAVE_FIND_ALEX =
            register("cave_find_alex", CaveFindAlexEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    /**
     * This type has a taller hitbox than the other humanoid types: 2.4 blocks instead of 1.8.
     */
    public static final RegistryObject<EntityType<DeformedAlexEntity>> DEFORMED_ALEX =
            register("deformed_alex", DeformedAlexEntity::new, MobCategory.MONSTER, 0.6F, 2.4F);
    public static final RegistryObject<EntityType<FakePlayerEntity>> FAKE_PLAYER =
            register("fake_player", FakePlayerEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final RegistryObject<EntityType<FakePlayerMinerEntity>> FAKE_PLAYER_MINER =
            register("fake_player_miner", FakePlayerMinerEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final RegistryObject<EntityType<HerobrineEntity>> HEROBRINE =
            register("herobrine", HerobrineEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    /**
     * This is the type ReturnedPets spawns for a pet that comes back.
     */
    public static final RegistryObject<EntityType<HumanoidPetEntity>> HUMANOID_PET =
            register("humanoid_pet", HumanoidPetEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NullEntity>> NULL =
            register("null", NullEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    /**
     * The two CREATURE types, this one and WHITE_EYE_CAT, use small animal hitboxes (0.4 by 0.7
     * and 0.6 by 0.7); the rest are MONSTER.
     */
    public static final RegistryObject<EntityType<StaringChickenEntity>> STARING_CHICKEN =
            register("staring_chicken", StaringChickenEntity::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final RegistryObject<EntityType<WhiteEyeCatEntity>> WHITE_EYE_CAT =
            register("white_eye_cat", WhiteEyeCatEntity::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final RegistryObject<EntityType<WeepingAngelAlexEntity>> WEEPING_ANGEL_ALEX =
            register("weeping_angel_alex", WeepingAngelAlexEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);

    private ModEntities() {
    }

    /**
     * Width and height give the hitbox in blocks. The supplier runs when Forge fills the registry,
     * not when the field is set, so the builder and its id string are made then.
     */
    private static <T extends Entity> RegistryObject<EntityType<T>> register(String name, EntityType.EntityFactory<T> factory,
                                                                           MobCategory category, float width, float height) {
        // The tracking range is counted in chunks; build takes the full id string, modid:name.
        return ENTITY_TYPES.register(name, () -> EntityType.Builder.m_20704_(factory, category)
                .m_20699_(width, height)
                .m_20702_(10)
                .m_20712_(AlexHorrorMod.MODID + ":" + name));
    }

    /**
     * Every living type registered above must also be put here, since a living entity type without
     * registered attributes cannot be spawned.
     */
    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // get() resolves here because registry filling comes before this event; each
        // createAttributes builder is finished with a build call.
        event.put(ALEX.get(), AlexEntity.createAttributes().m_22265_());
        event.put(CAVE_FIND_ALEX.get(), CaveFindAlexEntity.createAttributes().m_22265_());
        event.put(DEFORMED_ALEX.get(), DeformedAlexEntity.createAttributes().m_22265_());
        event.put(FAKE_PLAYER.get(), FakePlayerEntity.createAttributes().m_22265_());
        event.put(FAKE_PLAYER_MINER.get(), FakePlayerMinerEntity.createAttributes().m_22265_());
        event.put(HEROBRINE.get(), HerobrineEntity.createAttributes().m_22265_());
        event.put(HUMANOID_PET.get(), HumanoidPetEntity.createAttributes().m_22265_());
        event.put(NULL.get(), NullEntity.createAttributes().m_22265_());
        event.put(STARING_CHICKEN.get(), StaringChickenEntity.createAttributes().m_22265_());
        event.put(WHITE_EYE_CAT.get(), WhiteEyeCatEntity.createAttributes().m_22265_());
        event.put(WEEPING_ANGEL_ALEX.get(), WeepingAngelAlexEntity.createAttributes().m_22265_());
    }
}
