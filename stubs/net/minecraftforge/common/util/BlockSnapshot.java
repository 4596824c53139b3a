// Stand-in for Forge's BlockSnapshot: a block as it was at a position, with its block entity's data.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;
    private final CompoundTag tag;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replaced, CompoundTag tag) {
        this.level = level;
        this.pos = pos;
        this.replaced = replaced;
        this.tag = tag;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getReplacedBlock() { return replaced; }

    public CompoundTag getTag() { return tag; }
}
