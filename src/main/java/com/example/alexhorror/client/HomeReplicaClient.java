/*
 * Holds one client-wide silent flag. While it is set, every PlaySoundEvent has its sound replaced
 * by null. setSilent makes a single m_120407_ call on m_91106_ only when the flag goes from off to
 * on, and logging out clears the flag.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The dead silence inside the home replica: playing sounds stop and new ones are dropped. */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HomeReplicaClient {
    private static boolean silent;

    private HomeReplicaClient() {
    }

    public static void setSilent(boolean enabled) {
        // Only on the off-to-on edge, so enabling twice in a row does not repeat the call.
        if (enabled && !silent) {
            Minecraft.m_91087_().m_91106_().m_120407_();
        }
        silent = enabled;
        AlexHorrorMod.LOGGER.info("[HomeReplica] client silence={}", enabled);
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        if (silent) {
            // With the sound set to null, the event leaves nothing to play.
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The next session starts with sound; this makes no m_120407_ call.
        silent = false;
    }
}
