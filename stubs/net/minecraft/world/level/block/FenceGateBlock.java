// Stand-in for Minecraft's FenceGateBlock: a fence gate.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceGateBlock extends Block {
    /** OPEN */
    public static final BooleanProperty f_53341_ = DoorBlock.f_52727_;

    public FenceGateBlock(String name) {
        super(name, false);
    }
}
