// Stand-in for Minecraft's Block: a named block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState;
    private final boolean solid;

    public Block(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    public boolean isSolid() { return solid; }

    public String name() { return name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
