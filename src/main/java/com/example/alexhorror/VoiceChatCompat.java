package com.example.alexhorror;

import net.minecraftforge.fml.ModList;

/** Whether Simple Voice Chat is installed; voice events only run with it. */
public final class VoiceChatCompat {
    private static final String VOICECHAT_MOD_ID = "voicechat";

    private VoiceChatCompat() {
    }

    public static boolean isVoiceChatInstalled() {
        // Checks the mod id only. The voice API can still be unset, and callers check that
        // separately.
        return ModList.get().isLoaded(VOICECHAT_MOD_ID);
    }
}
