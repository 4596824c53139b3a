// Stand-in for Minecraft's Rarity: how rare an item stack is.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
