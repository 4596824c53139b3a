/*
 * Mod entry point: its constructor registers the common disc-loot config, hands the entity and
 * sound registers to the mod event bus, and sets up networking.
 */
package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AlexHorrorMod.MODID)
public class AlexHorrorMod {
    public static final String MODID = "alexhorror";
    /**
     * Shared logger named after the mod id; the controllers here write their log lines to it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public AlexHorrorMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DiscLootConfig.SPEC);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        ModNetwork.register();
    }
}
