/*
 * Sets up the mod's single Forge network channel and binds every packet class to it with its
 * encoder, decoder and handler. The channel reports protocol version "3" and, on both sides,
 * accepts a remote peer only when its version string equals "3", so changing the constant cuts off
 * peers that still use the old value. register assigns each packet a numeric id from the order of
 * its call, so client and server must run the same list in the same order.
 */
package com.example.alexhorror.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {
  /**
   * Raising this value makes every peer still reporting "3" incompatible, because both acceptance
   * checks below compare against it exactly.
   */
  private static final String PROTOCOL_VERSION = "3";
  public static final SimpleChannel CHANNEL =
      NetworkRegistry.newSimpleChannel(
          ResourceLocation.fromNamespaceAndPath("alexhorror", "main"),
          () -> PROTOCOL_VERSION,
          version -> PROTOCOL_VERSION.equals(version),
          version -> PROTOCOL_VERSION.equals(version)
      );

  public static void register() {
    // Ids start at 0 and rise by one per call, so the sixteen packets get 0 through 15. Inserting
    // a line in the middle renumbers every packet after it, and removing one does the same. Only
    // appending at the end keeps the existing ids.
    int id = 0;
    // A packet class must be registered here before it can be sent through CHANNEL. Its encode and
    // decode must read and write the same fields in the same order.
    CHANNEL.registerMessage(id++, ClientPerspectivePacket.class, ClientPerspectivePacket::encode, ClientPerspectivePacket::decode, ClientPerspectivePacket::handle);
    CHANNEL.registerMessage(id++, ClientMusicStatePacket.class, ClientMusicStatePacket::encode, ClientMusicStatePacket::decode, ClientMusicStatePacket::handle);
    CHANNEL.registerMessage(id++, DoppelgangerSpawnPacket.class, DoppelgangerSpawnPacket::encode, DoppelgangerSpawnPacket::decode, DoppelgangerSpawnPacket::handle);
    CHANNEL.registerMessage(id++, DoppelgangerClearPacket.class, DoppelgangerClearPacket::encode, DoppelgangerClearPacket::decode, DoppelgangerClearPacket::handle);
    CHANNEL.registerMessage(id++, MoonEyesStatePacket.class, MoonEyesStatePacket::encode, MoonEyesStatePacket::decode, MoonEyesStatePacket::handle);
    CHANNEL.registerMessage(id++, MoonEyesFlickerPacket.class, MoonEyesFlickerPacket::encode, MoonEyesFlickerPacket::decode, MoonEyesFlickerPacket::handle);
    CHANNEL.registerMessage(id++, MoogCityEffectPacket.class, MoogCityEffectPacket::encode, MoogCityEffectPacket::decode, MoogCityEffectPacket::handle);
    CHANNEL.registerMessage(id++, HomeReplicaSilencePacket.class, HomeReplicaSilencePacket::encode, HomeReplicaSilencePacket::decode, HomeReplicaSilencePacket::handle);
    CHANNEL.registerMessage(id++, PhotoMemoryCapturePacket.class, PhotoMemoryCapturePacket::encode, PhotoMemoryCapturePacket::decode, PhotoMemoryCapturePacket::handle);
    CHANNEL.registerMessage(id++, PhotoMemoryUploadPacket.class, PhotoMemoryUploadPacket::encode, PhotoMemoryUploadPacket::decode, PhotoMemoryUploadPacket::handle);
    CHANNEL.registerMessage(id++, PhotoMemoryImageRequestPacket.class, PhotoMemoryImageRequestPacket::encode, PhotoMemoryImageRequestPacket::decode, PhotoMemoryImageRequestPacket::handle);
    CHANNEL.registerMessage(id++, PhotoMemoryImageDataPacket.class, PhotoMemoryImageDataPacket::encode, PhotoMemoryImageDataPacket::decode, PhotoMemoryImageDataPacket::handle);
    CHANNEL.registerMessage(id++, ReturnedPetPacket.class, ReturnedPetPacket::encode, ReturnedPetPacket::decode, ReturnedPetPacket::handle);
    CHANNEL.registerMessage(id++, ThrownStructurePacket.class, ThrownStructurePacket::encode, ThrownStructurePacket::decode, ThrownStructurePacket::handle);
    CHANNEL.registerMessage(id++, MoogCitySkyPacket.class, MoogCitySkyPacket::encode, MoogCitySkyPacket::decode, MoogCitySkyPacket::handle);
    CHANNEL.registerMessage(id++, ThemeFinalePacket.class, ThemeFinalePacket::encode, ThemeFinalePacket::decode, ThemeFinalePacket::handle);
  }
}
