package com.example.alexhorror;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AlexHorrorMod.MODID)
public class AlexHorrorMod {
    public static final String MODID = "alexhorror";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public AlexHorrorMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
    }
}
