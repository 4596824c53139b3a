// Stand-in for Minecraft's SpawnEggItem: the egg of one entity type.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(String name) {
        super(name);
    }
}
