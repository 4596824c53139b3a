/*
 * Tells the client whether the moon-eyes sky is on. Two booleans choose among turning it on,
 * ending it through a glitch, or switching it straight off.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.MoonEyesSkyRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Turns the moon-eyes sky on, or ends it, optionally after a glitch. */
public final class MoonEyesStatePacket {
  private final boolean active;
  private final boolean glitch;

  /**
   * The glitch flag only matters when active is false. With both flags true, the sky is simply
   * turned on.
   */
  public MoonEyesStatePacket(boolean active, boolean glitch) {
    this.active = active;
    this.glitch = glitch;
  }

  public static void encode(MoonEyesStatePacket pkt, FriendlyByteBuf buf) {
    buf.writeBoolean(pkt.active);
    buf.writeBoolean(pkt.glitch);
  }

  public static MoonEyesStatePacket decode(FriendlyByteBuf buf) {
    // Both booleans are read in the same order encode writes them: active first, then glitch.
    return new MoonEyesStatePacket(buf.readBoolean(), buf.readBoolean());
  }

  public static void handle(MoonEyesStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> {
      // active=false with glitch=true calls endAfterGlitch. active=false with glitch=false
      // switches the sky off at once.
      if (pkt.active) {
        MoonEyesSkyRenderer.setActive(true);
      } else if (pkt.glitch) {
        MoonEyesSkyRenderer.endAfterGlitch();
      } else {
        MoonEyesSkyRenderer.setActive(false);
      }
    });
    context.setPacketHandled(true);
  }
}
