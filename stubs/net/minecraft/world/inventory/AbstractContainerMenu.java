// Stand-in for Minecraft's AbstractContainerMenu: the menu a player has open; there is no client screen to sync here.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** broadcastChanges */
    public void m_38946_() { }
}
