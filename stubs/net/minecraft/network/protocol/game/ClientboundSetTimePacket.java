// Stand-in for Minecraft's ClientboundSetTimePacket: tells a client the game time and day time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<Object> {
    private final long gameTime;
    private final long dayTime;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.gameTime = gameTime;
        // A frozen day time of 0 stays 0 here and prints as not frozen; Minecraft sends -1 then.
        this.dayTime = doDaylightCycle ? dayTime : -dayTime;
    }

    @Override
    public String toString() { return "set time " + gameTime + " day " + Math.abs(dayTime) + (dayTime < 0 ? " (frozen)" : ""); }
}
