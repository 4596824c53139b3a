/*
 * Sends a single tick count from server to client. On the client's main thread, and only on the
 * client distribution, it starts MoonEyesScreenFlicker with that duration. No stop is sent, so the
 * flicker's length is decided entirely by this count.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoonEyesScreenFlicker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts the moon-eyes screen flicker on the client for a number of ticks. */
public final class MoonEyesFlickerPacket {
  private final int durationTicks;

  public MoonEyesFlickerPacket(int durationTicks) {
    this.durationTicks = durationTicks;
  }

  public static void encode(MoonEyesFlickerPacket pkt, FriendlyByteBuf buf) {
    // Paired with the read in decode. The two calls must stay the same kind of int encoding or the
    // count arrives wrong.
    buf.m_130130_(pkt.durationTicks);
  }

  public static MoonEyesFlickerPacket decode(FriendlyByteBuf buf) {
    return new MoonEyesFlickerPacket(buf.m_130242_());
  }

  public static void handle(MoonEyesFlickerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> MoonEyesScreenFlicker.start(pkt.durationTicks)
    ));
    context.setPacketHandled(true);
  }
}
