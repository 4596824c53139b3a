// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Its setChanged does nothing, whereas Minecraft's marks the holding chunk unsaved once a level is
 * set.
 */
public abstract class BlockEntity {
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private final BlockState state;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos;
        this.state = state;
    }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }
    /** getLevel */
    public Level m_58904_() { return f_58857_; }
    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }
    /** load: a block entity reads back what saveAdditional wrote */
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) { }
    /** saveAdditional */
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) { }
    /** saveWithoutMetadata */
    public net.minecraft.nbt.CompoundTag m_187480_() { net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); m_183515_(tag); return tag; }
    /** setChanged */
    public void m_6596_() { }
}
