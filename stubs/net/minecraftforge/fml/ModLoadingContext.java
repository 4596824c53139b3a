// Stand-in for Forge's ModLoadingContext: registers a mod's config, loading it at once from the config folder.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private final String activeModId = "alexhorror";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        add(new ModConfig(type, spec, activeModId));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        add(new ModConfig(type, spec, activeModId, fileName));
    }

    private void add(ModConfig config) {
        config.load();
        configs.add(config);
    }

    /** The configs registered so far, for saving later. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
