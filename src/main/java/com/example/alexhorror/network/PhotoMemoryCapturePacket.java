/*
 * Asks the client to take a picture from the entity with the given int id, tagged with a request
 * UUID. The client receives both through PhotoMemoryClient.requestCapture on its main thread, and
 * only on the client distribution. The image that comes back is stored under the request id of
 * PhotoMemoryUploadPacket, and PhotoMemoryImageRequestPacket looks images up by that same UUID.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.PhotoMemoryClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: take a picture through the observer's eyes and upload it under the request id. */
public final class PhotoMemoryCapturePacket {
  private final int observerEntityId;
  /**
   * The UUID that links this request to its later upload and to later image requests.
   */
  private final UUID captureRequestId;

  public PhotoMemoryCapturePacket(int observerEntityId, UUID captureRequestId) {
    this.observerEntityId = observerEntityId;
    this.captureRequestId = captureRequestId;
  }

  public static void encode(PhotoMemoryCapturePacket pkt, FriendlyByteBuf buf) {
    // Written as the int id first and then the UUID, the same order decode reads them back in.
    buf.m_130130_(pkt.observerEntityId);
    buf.m_130077_(pkt.captureRequestId);
  }

  public static PhotoMemoryCapturePacket decode(FriendlyByteBuf buf) {
    return new PhotoMemoryCapturePacket(buf.m_130242_(), buf.m_130259_());
  }

  public static void handle(PhotoMemoryCapturePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> PhotoMemoryClient.requestCapture(pkt.observerEntityId, pkt.captureRequestId)
    ));
    context.setPacketHandled(true);
  }
}
