// Stand-in for Minecraft's Music: a kind of background music.
package net.minecraft.sounds;

public class Music {
}
