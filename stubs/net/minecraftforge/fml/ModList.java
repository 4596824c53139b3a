// Stand-in for Forge's ModList: this mod is loaded, plus any mod id named in the system property alexhorror.host.mods.
package net.minecraftforge.fml;

import java.util.Arrays;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return "alexhorror".equals(modId) || Arrays.stream(System.getProperty("alexhorror.host.mods", "").split(","))
                .map(String::trim).anyMatch(modId::equals);
    }
}
