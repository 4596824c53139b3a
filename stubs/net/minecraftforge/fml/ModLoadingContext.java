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

    private final java.util.Map<Class<?>, java.util.function.Supplier<?>> extensions = new java.util.HashMap<>();

    /** Offers an extension (such as the config screen factory) at a Forge extension point. */
    public <T> void registerExtensionPoint(Class<? extends T> point, java.util.function.Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** The mod's extension at a point, as Forge's ModContainer.getCustomExtension gives it. */
    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable(extensions.get(point)).map(s -> point.cast(s.get()));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        add(new ModConfig(type, spec, activeModId));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        add(new ModConfig(type, spec, activeModId, fileName));
    }

    private void add(ModConfig config) {
        // Loads the file at once, unlike Forge, which loads registered configs later during mod
        // loading.
        config.load();
        configs.add(config);
    }

    /** The configs registered so far, for saving later. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
