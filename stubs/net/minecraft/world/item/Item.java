// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    /** getDescription */
    public Component m_41466_() { return Component.m_237113_(name.replace('_', ' ')); }

    public String name() { return name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
