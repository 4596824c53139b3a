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
    /** Another player's connection leads to their own client, not this host's: what it prints is marked with their name. */
    private final boolean remote;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this(player, false);
    }

    public ServerGamePacketListenerImpl(ServerPlayer player, boolean remote) {
        this.player = player;
        this.remote = remote;
    }

    public boolean remote() { return remote; }

    /** Prints a line of what this connection's player sees or hears. */
    public void print(String kind, String text) {
        Console.print(remote ? kind + " " + player.m_36316_().getName() : kind, text);
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        print("packet", packet.toString());
    }

    /** disconnect */
    public void m_9942_(Component reason) {
        // Only a flag is set in this stub; Minecraft closes the connection.
        disconnected = true;
        print("disconnect", reason.getString());
    }

    public void message(String kind, Component message) {
        sent.add(message);
        print(kind, message.getString());
    }

    public List<Object> sent() { return sent; }

}
