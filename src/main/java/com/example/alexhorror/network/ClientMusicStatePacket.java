/*
 * Carries one boolean from client to server saying whether vanilla music is playing on the client.
 * On the server's main thread, via enqueueWork, the sending player and the flag are passed to
 * AlexThemeRainController.updateClientMusicState.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.AlexThemeRainController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: whether vanilla music is playing on the client right now. */
public final class ClientMusicStatePacket {
  private final boolean vanillaMusicPlaying;

  public ClientMusicStatePacket(boolean vanillaMusicPlaying) {
    this.vanillaMusicPlaying = vanillaMusicPlaying;
  }

  public static void encode(ClientMusicStatePacket pkt, FriendlyByteBuf buf) {
    buf.writeBoolean(pkt.vanillaMusicPlaying);
  }

  public static ClientMusicStatePacket decode(FriendlyByteBuf buf) {
    return new ClientMusicStatePacket(buf.readBoolean());
  }

  public static void handle(ClientMusicStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // The sender is read here and captured, so the queued work, which runs later on the main
    // thread, acts on the player who sent this packet.
    ServerPlayer sender = context.getSender();
    context.enqueueWork(() -> AlexThemeRainController.updateClientMusicState(sender, pkt.vanillaMusicPlaying));
    context.setPacketHandled(true);
  }
}
