// Stand-in for Minecraft's DyeColor: the dye colours (of sign text, here).
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, BLACK
}
