// Stand-in for Minecraft's BedBlock: the block a player sleeps in.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(String name) {
        super(name, false);
    }
}
