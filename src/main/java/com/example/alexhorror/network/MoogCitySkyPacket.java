/*
 * Carries a sky time and a hold flag to the client and passes them to MoogCityClientEffects there.
 * The long is written before the boolean, and decode reads them back in that same order.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoogCityClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Sets the client's Moog City sky time and whether it is held there. */
public final class MoogCitySkyPacket {
  private final long dayTime;
  private final boolean hold;

  public MoogCitySkyPacket(long dayTime, boolean hold) {
    this.dayTime = dayTime;
    this.hold = hold;
  }

  public static void encode(MoogCitySkyPacket pkt, FriendlyByteBuf buf) {
    buf.writeLong(pkt.dayTime);
    buf.writeBoolean(pkt.hold);
  }

  public static MoogCitySkyPacket decode(FriendlyByteBuf buf) {
    // The constructor arguments are evaluated left to right, so the long is read before the
    // boolean, matching encode.
    return new MoogCitySkyPacket(buf.readLong(), buf.readBoolean());
  }

  public static void handle(MoogCitySkyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // enqueueWork defers the call to the main thread. DistExecutor then runs it only on the
    // client, so a dedicated server never touches the client effects class.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> MoogCityClientEffects.setSky(pkt.dayTime, pkt.hold)
    ));
    context.setPacketHandled(true);
  }
}
