/*
 * Registers the mod's fifteen sound events through one deferred register, one per field, each
 * under the id modid:name. The fields resolve only after Forge runs SOUND_EVENTS, which must be
 * attached to the mod event bus.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.AlexHorrorMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * Entries are created when Forge fills the sound registry, not when the class loads.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, AlexHorrorMod.MODID);

    public static final RegistryObject<SoundEvent> ALEX_BEHIND_YOU = register("alex_behind_you");
    public static final RegistryObject<SoundEvent> ALEX_BREATHING = register("alex_breathing");
    public static final RegistryObject<SoundEvent> ALEX_CRYING = register("alex_crying");
    public static final RegistryObject<SoundEvent> ALEX_ECHO_LAUGH = register("alex_echo_laugh");
    public static final RegistryObject<SoundEvent> ALEX_SUDDEN_SUPRISE_BREATH = register("alex_sudden_suprise_breath");
    public static final RegistryObject<SoundEvent> ALEX_THEME_1 = register("alex_theme_1");
    public static final RegistryObject<SoundEvent> ALEX_WATCH_LAUGH = register("alex_watch_laugh");
    public static final RegistryObject<SoundEvent> ALEX_WITH_HEROBRINE = register("alex_with_herobrine");
    public static final RegistryObject<SoundEvent> CAVE2_FROM_FOG = register("cave2_from_fog");
    public static final RegistryObject<SoundEvent> CAVE_AMBIANCE = register("cave_ambiance");
    public static final RegistryObject<SoundEvent> CAVE_DWELLER_CHASE = register("cave_dweller_chase");
    public static final RegistryObject<SoundEvent> GLITCH_EFFECT = register("glitch_effect");
    public static final RegistryObject<SoundEvent> MOOGCITY_CURSED = register("moogcity_cursed");
    public static final RegistryObject<SoundEvent> NULL_CHASE_JUMPSCARE = register("null_chase_jumpscare");
    public static final RegistryObject<SoundEvent> WHAT_WAS_THAT = register("what_was_that");

    private ModSounds() {
    }

    /**
     * The name is both the registry path and the sound id, so it must match its key in the mod's
     * sounds.json; the event's hearing range varies with volume rather than being fixed.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation(AlexHorrorMod.MODID, name)));
    }
}
