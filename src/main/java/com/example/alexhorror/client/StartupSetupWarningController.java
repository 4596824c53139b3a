package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class StartupSetupWarningController {
    private static final String POPUP_VERSION = "1.3.2";
    private static final String DISABLED_PREFIX = "doNotShowAgain-1.3.2=";
    private static final String WARNING_STATE_FILE = "alexhorror-startup-warning.properties";
    private StartupSetupWarningController() {
    }
    public static void disableFutureWarnings() {
        Minecraft minecraft = Minecraft.m_91087_();
        Path stateFile = warningStateFile(minecraft);
        try {
            Files.createDirectories(stateFile.getParent());
            Files.writeString(
                stateFile,
                disabledMarker(minecraft) + System.lineSeparator(),
                StandardCharsets.UTF_8
            );
        } catch (IOException exception) {
            AlexHorrorMod.LOGGER.warn("Failed to persist Alex startup warning preference", exception);
        }
    }
    private static String disabledMarker(Minecraft minecraft) {
        return DISABLED_PREFIX + minecraft.m_91094_().m_92545_();
    }
    private static Path warningStateFile(Minecraft minecraft) {
        return minecraft.f_91069_.toPath()
            .resolve("config")
            .resolve(WARNING_STATE_FILE);
    }
}
