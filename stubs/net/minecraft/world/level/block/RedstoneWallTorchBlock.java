// Stand-in for Minecraft's RedstoneWallTorchBlock: a redstone torch on a wall, with its facing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class RedstoneWallTorchBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_55740_ = new DirectionProperty("facing");

    public RedstoneWallTorchBlock(String name) {
        super(name, false);
    }
}
