// Stand-in for Minecraft's LevelRenderer: the level's renderer, here only a mixin's target (nothing is drawn).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
