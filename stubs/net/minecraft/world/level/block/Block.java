// Stand-in for Minecraft's Block: a named block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Block ids here are handed out in the order states are first asked for, unlike Minecraft, where
 * each state has a fixed registry id.
 */
public class Block {
    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>();
    /** getId(state): a state gets its id when first asked for */
    public static synchronized int m_49956_(BlockState state) { int i = STATE_IDS.indexOf(state); if (i < 0) { STATE_IDS.add(state); i = STATE_IDS.size() - 1; } return i; }
    /** stateById */
    public static synchronized BlockState m_49803_(int id) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_(); }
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

    /** getDescriptionId */
    public String m_7705_() { return "block.minecraft." + name; }

    public String name() { return name; }

    @Override
    public String toString() { return name.indexOf(':') < 0 ? "minecraft:" + name : name; }
}
