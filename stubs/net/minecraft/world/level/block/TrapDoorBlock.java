// Stand-in for Minecraft's TrapDoorBlock: a trapdoor.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrapDoorBlock extends Block {
    /** OPEN */
    public static final BooleanProperty f_57514_ = DoorBlock.f_52727_;

    public TrapDoorBlock(String name) {
        super(name, false);
    }
}
