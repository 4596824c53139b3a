/*
 * Sends a one-byte mode to the client, which either warms up the theme finale or switches it on or
 * off.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.ThemeFinaleClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Drives the theme finale on the client. {@link #WARM} warms it up;
 *  {@link #ON}/{@link #OFF} toggle it. */
public final class ThemeFinalePacket {
  /**
   * These three values must stay within a signed byte, because encode writes the mode as a single
   * byte.
   */
  public static final int OFF = 0;
  public static final int WARM = 1;
  public static final int ON = 2;
  private final int mode;

  public ThemeFinalePacket(int mode) {
    this.mode = mode;
  }

  public static void encode(ThemeFinalePacket pkt, FriendlyByteBuf buf) {
    // Only the low eight bits of mode reach the wire. The constants 0, 1 and 2 survive unchanged.
    buf.writeByte(pkt.mode);
  }

  public static ThemeFinalePacket decode(FriendlyByteBuf buf) {
    return new ThemeFinalePacket(buf.readByte());
  }

  public static void handle(ThemeFinalePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> {
          // Any mode that is not WARM or ON, including 0 and unknown values such as 5, reaches
          // setActive(false). For example, mode 2 gives setActive(true).
          if (pkt.mode == WARM) {
            ThemeFinaleClient.warm();
          } else {
            ThemeFinaleClient.setActive(pkt.mode == ON);
          }
        }
    ));
    context.setPacketHandled(true);
  }
}
