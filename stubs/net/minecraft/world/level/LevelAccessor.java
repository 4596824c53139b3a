// Stand-in for Minecraft's LevelAccessor.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelHeightAccessor {
    /** registryAccess */
    net.minecraft.core.RegistryAccess m_9598_();

    /** getBlockState */
    net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos);

    /** getBiome */
    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos);
}
