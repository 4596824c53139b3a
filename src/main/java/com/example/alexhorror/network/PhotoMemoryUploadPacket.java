/*
 * Carries a client's PNG for a photo-memory capture to the server. There handle stores it in
 * IMAGES, keyed by request id, once PhotoMemoryController.awaitsUpload confirms that the sender
 * has that capture pending. PhotoMemoryController polls image to learn when the upload has
 * arrived, and the same id in the hung photographs' tags leads back to it. encode and decode must
 * write and read the UUID and the byte array in the same order.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.PhotoMemoryController;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: the PNG the client captured for a capture request. The server keeps it as that memory's image. */
public final class PhotoMemoryUploadPacket {
  /**
   * Upper bound passed to the byte-array read in decode: 262144 bytes, which is 256 KiB.
   */
  static final int MAX_BYTES = 262144;
  /**
   * A ConcurrentHashMap keyed by request id, so reads through image and writes from handle need no
   * extra locking; nothing in this class removes entries.
   */
  private static final Map<UUID, byte[]> IMAGES = new ConcurrentHashMap<>();
  private final UUID requestId;
  private final byte[] pngBytes;

  public PhotoMemoryUploadPacket(UUID requestId, byte[] pngBytes) {
    this.requestId = requestId;
    this.pngBytes = pngBytes;
  }

  public static void sendToServer(UUID requestId, byte[] pngBytes) {
    ModNetwork.CHANNEL.sendToServer(new PhotoMemoryUploadPacket(requestId, pngBytes));
  }

  /** The uploaded image of a memory (its capture request id), or null before its upload. */
  @Nullable
  public static byte[] image(UUID memoryId) {
    return IMAGES.get(memoryId);
  }

  public static void encode(PhotoMemoryUploadPacket pkt, FriendlyByteBuf buf) {
    buf.m_130077_(pkt.requestId);
    buf.m_130087_(pkt.pngBytes);
  }

  public static PhotoMemoryUploadPacket decode(FriendlyByteBuf buf) {
    return new PhotoMemoryUploadPacket(buf.m_130259_(), buf.m_130101_(MAX_BYTES));
  }

  public static void handle(PhotoMemoryUploadPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // The sender is read before the work is queued; a null sender stores nothing.
    ServerPlayer sender = context.getSender();
    context.enqueueWork(() -> {
      // Runs as queued work on the server thread. putIfAbsent keeps the first upload for an id, so
      // a repeated packet for the same request neither replaces the image nor logs again.
      if (sender != null && PhotoMemoryController.awaitsUpload(sender.m_20148_(), pkt.requestId)
          && IMAGES.putIfAbsent(pkt.requestId, pkt.pngBytes) == null) {
        AlexHorrorMod.LOGGER.info("[PhotoMemory] stored capture id={} bytes={} from={}",
            pkt.requestId, pkt.pngBytes.length, sender.m_6302_());
      }
    });
    // Marked handled at once; the queued check and store happen later.
    context.setPacketHandled(true);
  }
}
