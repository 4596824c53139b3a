// Stand-in for Minecraft's BaseFireBlock: fire.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Always plain fire, even on soul soil, unlike Minecraft.
 */
public class BaseFireBlock extends Block {
    public BaseFireBlock(String name) {
        super(name, false);
    }

    /** getState: the fire for that spot */
    public static BlockState m_49245_(LevelAccessor level, BlockPos pos) { return Blocks.f_50083_.m_49966_(); }
}
