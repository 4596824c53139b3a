/*
 * The client asks for a memory by UUID. On the server's main thread, the handler looks the bytes
 * up in the store of PhotoMemoryUploadPacket. If they are found and the sender is known, it sends
 * a PhotoMemoryImageDataPacket to that player only.
 */
package com.example.alexhorror.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client to server: asks for a memory's image; the server answers with its data when it has it. */
public final class PhotoMemoryImageRequestPacket {
  private final UUID memoryId;

  public PhotoMemoryImageRequestPacket(UUID memoryId) {
    this.memoryId = memoryId;
  }

  public static void encode(PhotoMemoryImageRequestPacket pkt, FriendlyByteBuf buf) {
    buf.m_130077_(pkt.memoryId);
  }

  public static PhotoMemoryImageRequestPacket decode(FriendlyByteBuf buf) {
    return new PhotoMemoryImageRequestPacket(buf.m_130259_());
  }

  public static void handle(PhotoMemoryImageRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // Read before queuing and captured, so the reply goes to the player who asked.
    ServerPlayer sender = context.getSender();
    context.enqueueWork(() -> {
      byte[] png = PhotoMemoryUploadPacket.image(pkt.memoryId);
      // An unknown memory id or a missing sender is dropped silently; no reply or error goes back.
      if (sender != null && png != null) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
            new PhotoMemoryImageDataPacket(pkt.memoryId, png));
      }
    });
    context.setPacketHandled(true);
  }
}
