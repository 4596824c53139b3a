// Stand-in for Minecraft's SoundManager: the client's sounds, printed when played or stopped.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.dev.Console;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    /** play: Forge's PlaySoundEvent may replace or drop the sound first */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() != null) Console.print("sound", "client plays " + event.getSound());
    }

    /** stop: stops every playing sound */
    public void m_120407_() { Console.print("sound", "client stops all sounds"); }
}
