/*
 * Carries no data: encode writes nothing and decode just builds a new instance. On receipt, work
 * is queued to the main thread, and DoppelgangerClient.clear runs only on the client distribution.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.DoppelgangerClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: removes every doppelganger the client shows. */
public final class DoppelgangerClearPacket {
  public DoppelgangerClearPacket() {
  }

  public static void encode(DoppelgangerClearPacket pkt, FriendlyByteBuf buf) {
  }

  public static DoppelgangerClearPacket decode(FriendlyByteBuf buf) {
    return new DoppelgangerClearPacket();
  }

  public static void handle(DoppelgangerClearPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // unsafeRunWhenOn limits the call to the client distribution, so a dedicated server never
    // reaches the client class.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> DoppelgangerClient::clear));
    context.setPacketHandled(true);
  }
}
