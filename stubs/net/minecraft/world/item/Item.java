// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/**
 * Every item stacks to 64 here, pickaxes included; Minecraft's tools stack to 1.
 */
public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }

    public ItemStack getDefaultInstance() { return m_7968_(); }

    /** getDescription */
    public Component m_41466_() { return Component.m_237113_(name.replace('_', ' ')); }

    /** getMaxStackSize */
    public int m_41459_() { return 64; }

    public String name() { return name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
