// Stand-in for Forge's FMLPaths: the game folder (system property alexhorror.host.gamedir, else ./run) and its config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The folder, created on first use. */
    public Path get() {
        Path game = Paths.get(System.getProperty("alexhorror.host.gamedir", "run")).toAbsolutePath().normalize();
        Path dir = this == GAMEDIR ? game : game.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
