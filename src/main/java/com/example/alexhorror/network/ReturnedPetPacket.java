/*
 * Tells the client that an entity id is a returned pet. On the client's main thread, markReturned
 * looks that id up in the current client level and sets RETURNED_PET_TAG true in the entity's
 * persistent data. If there is no level, or no entity with the id, it only logs a warning and the
 * mark is lost.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.AlexHorrorMod;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: marks an entity as a pet that came back, so the client draws it as one. */
public final class ReturnedPetPacket {
  /**
   * Public so other code can read the same key this packet sets.
   */
  public static final String RETURNED_PET_TAG = "alexhorror_returned_pet";
  private final int entityId;

  public ReturnedPetPacket(int entityId) {
    this.entityId = entityId;
  }

  public static void encode(ReturnedPetPacket pkt, FriendlyByteBuf buf) {
    buf.m_130130_(pkt.entityId);
  }

  public static ReturnedPetPacket decode(FriendlyByteBuf buf) {
    return new ReturnedPetPacket(buf.m_130242_());
  }

  public static void handle(ReturnedPetPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // The DistExecutor guard keeps markReturned, which touches client classes, from running
    // anywhere but the client distribution.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> markReturned(pkt.entityId)));
    context.setPacketHandled(true);
  }

  private static void markReturned(int entityId) {
    Minecraft mc = Minecraft.m_91087_();
    // With no client level loaded, pet is also null, so both cases take the warning path below.
    Entity pet = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
    if (pet == null) {
      AlexHorrorMod.LOGGER.warn("[ReturnedPet] entity {} is not on the client", entityId);
      return;
    }
    // The tag is set only on the client-side entity; nothing here sends it back to the server.
    pet.getPersistentData().m_128379_(RETURNED_PET_TAG, true);
    AlexHorrorMod.LOGGER.info("[ReturnedPet] client marked {} as a returned pet", pet.m_7755_().getString());
  }
}
