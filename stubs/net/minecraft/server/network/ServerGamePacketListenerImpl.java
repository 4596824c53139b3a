// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; records each message and packet sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dev.Console;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();
    private boolean disconnected;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        Console.print("packet", packet.toString());
    }

    /** disconnect */
    public void m_9942_(Component reason) {
        disconnected = true;
        Console.print("disconnect", reason.getString());
    }

    public void message(String kind, Component message) {
        sent.add(message);
        Console.print(kind, message.getString());
    }

    public List<Object> sent() { return sent; }

}
