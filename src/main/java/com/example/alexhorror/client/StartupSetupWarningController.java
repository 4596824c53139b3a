/*
 * Opens a startup warning screen over the first title screen of a launch, then writes a marker
 * line to a file in the game's config folder. The marker joins a fixed prefix with a value read
 * from the Minecraft instance; while the file holds that exact line, later launches skip the
 * warning.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StartupSetupWarningController {
    private static final String POPUP_VERSION = "1.3.2";
    private static final String DISABLED_PREFIX = "doNotShowAgain-1.3.2=";
    private static final String WARNING_STATE_FILE = "alexhorror-startup-warning.properties";
    /**
     * Set before the file check, so the check runs at most once per launch even when the warning
     * is not shown.
     */
    private static boolean checkedThisLaunch;
    private StartupSetupWarningController() {
    }
    /** The first title screen of a launch opens the warning over it, unless this user turned it off. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (checkedThisLaunch || !(event.getNewScreen() instanceof TitleScreen)) {
            return;
        }
        checkedThisLaunch = true;
        if (warningsDisabled(Minecraft.m_91087_())) {
            return;
        }
        AlexHorrorMod.LOGGER.info("Showing Alex startup setup warning {}", POPUP_VERSION);
        event.setNewScreen(new StartupSetupWarningScreen(event.getNewScreen()));
        // The marker is written as soon as the warning opens, so it shows only once even if the
        // screen is closed without any choice.
        disableFutureWarnings();
    }
    private static boolean warningsDisabled(Minecraft minecraft) {
        Path stateFile = warningStateFile(minecraft);
        try {
            // A read error is logged and counts as not disabled, so the warning is shown.
            return Files.exists(stateFile)
                && Files.readAllLines(stateFile, StandardCharsets.UTF_8).contains(disabledMarker(minecraft));
        } catch (IOException exception) {
            AlexHorrorMod.LOGGER.warn("Failed to read Alex startup warning preference", exception);
            return false;
        }
    }
    public static void disableFutureWarnings() {
        Minecraft minecraft = Minecraft.m_91087_();
        Path stateFile = warningStateFile(minecraft);
        try {
            Files.createDirectories(stateFile.getParent());
            // writeString replaces the whole file with this single marker line.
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
        // A whole line must equal this marker; a line with another prefix or another value from
        // the game instance does not match.
        return DISABLED_PREFIX + minecraft.m_91094_().m_92545_();
    }
    private static Path warningStateFile(Minecraft minecraft) {
        return minecraft.f_91069_.toPath()
            .resolve("config")
            .resolve(WARNING_STATE_FILE);
    }
}
