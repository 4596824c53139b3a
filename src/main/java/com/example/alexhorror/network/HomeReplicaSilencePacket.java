/*
 * Sends one boolean from server to client. On the client's main thread it is handed to
 * HomeReplicaClient.setSilent. True asks for silence and a later false ends it. The DistExecutor
 * guard means nothing runs on a dedicated server.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.HomeReplicaClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: silences every sound while the player is in the home replica, or ends the silence. */
public final class HomeReplicaSilencePacket {
  private final boolean silent;

  public HomeReplicaSilencePacket(boolean silent) {
    this.silent = silent;
  }

  public static void encode(HomeReplicaSilencePacket pkt, FriendlyByteBuf buf) {
    buf.writeBoolean(pkt.silent);
  }

  public static HomeReplicaSilencePacket decode(FriendlyByteBuf buf) {
    return new HomeReplicaSilencePacket(buf.readBoolean());
  }

  /**
   * Both starting and ending the silence use this one packet, so the server must send false to
   * undo an earlier true.
   */
  public static void handle(HomeReplicaSilencePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> HomeReplicaClient.setSilent(pkt.silent)
    ));
    context.setPacketHandled(true);
  }
}
