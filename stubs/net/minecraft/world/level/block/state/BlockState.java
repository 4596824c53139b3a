// Stand-in for Minecraft's BlockState: a block with property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) { this(block, new LinkedHashMap<>()); }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() { return block; }
    /** is(TagKey) */
    public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) { return tag.contains(block); }
    /** is(Block) */
    public boolean m_60713_(Block b) { return block == b; }
    /** getFluidState */
    public net.minecraft.world.level.material.FluidState m_60819_() {
        // Any water or lava block gives the full fluid whatever its level value, while Minecraft's
        // fluid state follows the level.
        return block == Blocks.f_49990_ ? net.minecraft.world.level.material.FluidState.WATER
                : block == Blocks.f_49991_ ? net.minecraft.world.level.material.FluidState.LAVA : net.minecraft.world.level.material.FluidState.EMPTY;
    }
    /** getCollisionShape: a full cube for solid blocks */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        return block.isSolid() ? net.minecraft.world.phys.shapes.VoxelShape.BLOCK : net.minecraft.world.phys.shapes.VoxelShape.EMPTY;
    }
    /** isAir */
    /** canOcclude: the full solid blocks */
    public boolean m_60815_() { return block.isSolid(); }
    /** hasBlockEntity */
    public boolean m_155947_() { return block instanceof net.minecraft.world.level.block.EntityBlock; }
    public boolean m_60795_() { return block == Blocks.f_50016_ || block == Blocks.f_50627_ || block == Blocks.f_50626_; }
    /** getSoundType (Forge): named after the block */
    public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) { return new net.minecraft.world.level.block.SoundType(block.name()); }
    /** getSoundType */
    public net.minecraft.world.level.block.SoundType m_60827_() { return getSoundType(null, null, null); }
    /** getDestroySpeed: -1 for the unbreakable blocks, 0 for air */
    public float m_60800_(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        // Every other breakable block gives 1.5, and the end gateway can be broken here. In
        // Minecraft hardness varies by block, and the gateway gives -1.
        return block == Blocks.f_50752_ || block == Blocks.f_50142_ || block == Blocks.f_50257_ ? -1.0F : m_60795_() ? 0.0F : 1.5F;
    }
    /** isSolid (the legacy "solid" flag) */
    public boolean m_280296_() { return block.isSolid(); }
    /** isFaceSturdy */
    public boolean m_60783_(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) { return block.isSolid(); }
    /** isSolid */
    public boolean m_280555_() { return block.isSolid(); }
    /** isRedstoneConductor: the full solid blocks */
    public boolean m_60804_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return block.isSolid(); }
    /** canSurvive: a standing sign needs a solid block below it; other blocks stand anywhere */
    public boolean m_60710_(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        // Other blocks always survive here, whereas Minecraft applies its own rule for each block.
        return !(block instanceof net.minecraft.world.level.block.StandingSignBlock) || level.m_8055_(pos.m_7495_()).m_280296_();
    }
    /** canBeReplaced */
    public boolean m_247087_() { return !block.isSolid(); }
    /** hasProperty */
    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }
    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) {
        // Any property is added here, even one the block lacks; Minecraft throws in that case.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(p, v);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
