// Stand-in for Minecraft's ClientboundSoundPacket: tells a client to play a sound at a spot.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<Object> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x, y, z;
    private final float volume, pitch;

    /**
     * Drops the seed, which Minecraft's packet sends for picking sound variants.
     */
    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return String.format("sound %s (%s) at %.1f %.1f %.1f volume %s pitch %s", sound.m_203334_(), source.name().toLowerCase(), x, y, z, volume, pitch);
    }
}
