/*
 * Sends a profile UUID, a name, a position and a yaw from server to client. There, on the main
 * thread and only on the client distribution, they are handed to DoppelgangerClient.spawn. The
 * buffer holds bare values with no field tags, so encode and decode must keep exactly the same
 * order.
 */
package com.example.alexhorror.network;

import com.example.alexhorror.client.DoppelgangerClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: a copy of a player (profile and name) that only this client sees, standing at a spot. */
public final class DoppelgangerSpawnPacket {
  private final UUID profileId;
  private final String name;
  private final double x;
  private final double y;
  private final double z;
  private final float yRot;

  public DoppelgangerSpawnPacket(UUID profileId, String name, double x, double y, double z, float yRot) {
    this.profileId = profileId;
    this.name = name;
    this.x = x;
    this.y = y;
    this.z = z;
    this.yRot = yRot;
  }

  /**
   * Order on the wire is profile id, name, x, y, z, yaw. Adding a field means changing both
   * methods at the same position.
   */
  public static void encode(DoppelgangerSpawnPacket pkt, FriendlyByteBuf buf) {
    buf.m_130077_(pkt.profileId);
    buf.m_130070_(pkt.name);
    buf.writeDouble(pkt.x);
    buf.writeDouble(pkt.y);
    buf.writeDouble(pkt.z);
    buf.writeFloat(pkt.yRot);
  }

  public static DoppelgangerSpawnPacket decode(FriendlyByteBuf buf) {
    return new DoppelgangerSpawnPacket(buf.m_130259_(), buf.m_130136_(16), buf.readDouble(), buf.readDouble(),
        buf.readDouble(), buf.readFloat());
  }

  public static void handle(DoppelgangerSpawnPacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT,
        () -> () -> DoppelgangerClient.spawn(pkt.profileId, pkt.name, pkt.x, pkt.y, pkt.z, pkt.yRot)
    ));
    context.setPacketHandled(true);
  }
}
