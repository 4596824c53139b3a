package com.example.alexhorror.integration;

import net.minecraftforge.fml.ModList;

/** Whether the Exposure mod is there, so that the camera and photo hooks may be used. */
public final class ExposureIntegrationCompat {
    private ExposureIntegrationCompat() {}

    public static boolean canUseCameraExtraDataHooks() {
        // Checked on each call against the mod id "exposure".
        return ModList.get().isLoaded("exposure");
    }
}
