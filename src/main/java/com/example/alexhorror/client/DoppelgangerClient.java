/*
 * Puts player copies into this client's level only: each is a RemotePlayer built from a given
 * profile id and name, placed and turned to a yaw, and added under a negative id. The shown list
 * remembers each copy so clear can discard them all from the current level. Logging out only
 * empties the list.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Copies of a player that exist only on this client. */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoppelgangerClient {
    // Client-only entities take ids the server never hands out.
    private static int nextId = -1_000_000;
    /**
     * Each copy added by spawn and not yet cleared or forgotten on logout.
     */
    private static final List<RemotePlayer> shown = new ArrayList<>();

    private DoppelgangerClient() {
    }

    /**
     * Does nothing when mc.f_91073_ is null, and then no id is used up. Ids count down: the first
     * copy gets -1,000,000, the next -1,000,001.
     */
    public static void spawn(UUID profileId, String name, double x, double y, double z, float yRot) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        RemotePlayer copy = new RemotePlayer(mc.f_91073_, new GameProfile(profileId, name));
        // Post-decrement hands out the current id and then moves on, so no id repeats while the
        // class is loaded.
        copy.m_20234_(nextId--);
        // Pitch is fixed at 0; the same yRot is then also handed to m_5616_.
        copy.m_7678_(x, y, z, yRot, 0.0F);
        copy.m_5616_(yRot);
        mc.f_91073_.m_104627_(copy.m_19879_(), copy);
        shown.add(copy);
        AlexHorrorMod.LOGGER.info("[Doppelganger] client shows {} at {} {} {}", name, x, y, z);
    }

    /**
     * Discards each remembered copy from the level when there is one. The list is emptied either
     * way, so with f_91073_ null the copies are only forgotten.
     */
    public static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (RemotePlayer copy : shown) {
            if (mc.f_91073_ != null) {
                mc.f_91073_.m_171642_(copy.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
        if (!shown.isEmpty()) {
            AlexHorrorMod.LOGGER.info("[Doppelganger] client cleared {} copies", shown.size());
        }
        shown.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only forgets the copies; the level is not touched here.
        shown.clear();
    }
}
