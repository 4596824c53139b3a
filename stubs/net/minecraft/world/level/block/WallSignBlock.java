// Stand-in for Minecraft's WallSignBlock: a sign on a wall, with its facing, that holds a SignBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallSignBlock extends Block implements EntityBlock {
    /** FACING */
    public static final DirectionProperty f_58064_ = new DirectionProperty("facing");

    public WallSignBlock(String name) {
        super(name, false);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }
}
