// Stand-in for Minecraft's DoorBlock: a door.
package net.minecraft.world.level.block;

/**
 * Default state lacks open, unlike Minecraft.
 */
public class DoorBlock extends Block {
    /** OPEN */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52727_ = net.minecraft.world.level.block.state.properties.BooleanProperty.m_61465_("open");
    public DoorBlock(String name) {
        super(name, false);
    }
}
