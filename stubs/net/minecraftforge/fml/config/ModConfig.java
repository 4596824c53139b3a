// Stand-in for Forge's ModConfig: one registered config file of a mod, loaded from and saved to the config folder.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        // Always under the config folder; Forge keeps SERVER configs in each world's serverconfig
        // folder.
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /** Reads the file (written with defaults when absent) and hands it to the spec, which fills in defaults and saves. */
    public void load() {
        configData = CommentedFileConfig.builder(getFullPath(), TomlFormat.instance()).sync().preserveInsertionOrder().build();
        configData.load();
        spec.setConfig(configData);
    }

    public void save() {
        if (configData != null) {
            configData.save();
        }
    }
}
