// Stand-in for Minecraft's StairBlock: a facing stair.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StairBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_56841_ = new DirectionProperty("facing");

    public StairBlock(String name) {
        super(name, true);
    }
}
