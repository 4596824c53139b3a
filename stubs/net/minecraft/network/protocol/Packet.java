// Stand-in for Minecraft's Packet: a vanilla network packet.
package net.minecraft.network.protocol;

/**
 * Declares no methods; Minecraft's Packet declares write and handle.
 */
public interface Packet<T> {
}
