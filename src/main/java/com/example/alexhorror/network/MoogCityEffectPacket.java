/*
 * Sends an on/off flag and a tick count from server to client. On the main thread and only on the
 * client distribution, MoogCityClientEffects.setGrayscale gets both. The count is sent even when
 * the flag is false.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoogCityClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Turns the client's Moog City grayscale on for a lease of ticks, or off. */
public final class MoogCityEffectPacket {
  private final boolean enabled;
  private final int durationTicks;

  public MoogCityEffectPacket(boolean enabled, int durationTicks) {
    this.enabled = enabled;
    this.durationTicks = durationTicks;
  }

  public static void encode(MoogCityEffectPacket pkt, FriendlyByteBuf buf) {
    buf.writeBoolean(pkt.enabled);
    // The duration is written and read by one matching pair of buffer calls. Changing one side
    // without the other misreads everything that follows it.
    buf.m_130130_(pkt.durationTicks);
  }

  public static MoogCityEffectPacket decode(FriendlyByteBuf buf) {
    return new MoogCityEffectPacket(buf.readBoolean(), buf.m_130242_());
  }

  public static void handle(MoogCityEffectPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> MoogCityClientEffects.setGrayscale(pkt.enabled, pkt.durationTicks)
    ));
    context.setPacketHandled(true);
  }
}
