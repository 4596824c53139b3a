/*
 * Records each player's last reported first-person flag in a static map keyed by player UUID.
 * handle writes to it and isFirstPerson reads from it, defaulting to true for a player with no
 * report.
 */
package com.example.alexhorror.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: whether the player looks through first person (not F5). */
public final class ClientPerspectivePacket {
  /**
   * The map is concurrent because handle writes straight from the network thread without
   * enqueueWork, while readers may be on another thread.
   */
  private static final Map<UUID, Boolean> FIRST_PERSON = new ConcurrentHashMap<>();
  private final boolean firstPerson;

  public ClientPerspectivePacket(boolean firstPerson) {
    this.firstPerson = firstPerson;
  }

  /** The last perspective the player's client reported; first person until it reports. */
  public static boolean isFirstPerson(ServerPlayer player) {
    return FIRST_PERSON.getOrDefault(player.m_20148_(), true);
  }

  public static void encode(ClientPerspectivePacket pkt, FriendlyByteBuf buf) {
    buf.writeBoolean(pkt.firstPerson);
  }

  public static ClientPerspectivePacket decode(FriendlyByteBuf buf) {
    return new ClientPerspectivePacket(buf.readBoolean());
  }

  public static void handle(ClientPerspectivePacket pkt, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    ServerPlayer sender = context.getSender();
    // A packet with no sender player is ignored instead of writing an entry without a key to
    // attach it to.
    if (sender != null) {
      FIRST_PERSON.put(sender.m_20148_(), pkt.firstPerson);
    }
    context.setPacketHandled(true);
  }
}
