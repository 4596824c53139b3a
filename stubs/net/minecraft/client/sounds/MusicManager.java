// Stand-in for Minecraft's MusicManager: the host plays no background music.
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

public class MusicManager {
    /** isPlayingMusic */
    public boolean m_120187_(Music music) { return false; }
}
