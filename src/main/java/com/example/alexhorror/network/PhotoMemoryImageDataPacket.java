/*
 * Carries a memory UUID and its PNG bytes from server to client. On the client's main thread, and
 * only on the client distribution, they are handed to PhotoMemoryClient.receiveMemoryImage. This
 * is the reply that PhotoMemoryImageRequestPacket's handler sends.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.PhotoMemoryClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: a memory's PNG, shown as its texture. */
public final class PhotoMemoryImageDataPacket {
  private final UUID memoryId;
  private final byte[] pngBytes;

  public PhotoMemoryImageDataPacket(UUID memoryId, byte[] pngBytes) {
    this.memoryId = memoryId;
    this.pngBytes = pngBytes;
  }

  public static void encode(PhotoMemoryImageDataPacket pkt, FriendlyByteBuf buf) {
    buf.m_130077_(pkt.memoryId);
    buf.m_130087_(pkt.pngBytes);
  }

  public static PhotoMemoryImageDataPacket decode(FriendlyByteBuf buf) {
    // Reads with the same MAX_BYTES bound that uploads are decoded with (262144), so any image the
    // server accepted can be read back on the client.
    return new PhotoMemoryImageDataPacket(buf.m_130259_(), buf.m_130101_(PhotoMemoryUploadPacket.MAX_BYTES));
  }

  public static void handle(PhotoMemoryImageDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> PhotoMemoryClient.receiveMemoryImage(pkt.memoryId, pkt.pngBytes)
    ));
    context.setPacketHandled(true);
  }
}
