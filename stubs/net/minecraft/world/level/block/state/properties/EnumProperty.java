// Stand-in for Minecraft's EnumProperty: a block state property over an enum's values.
package net.minecraft.world.level.block.state.properties;

/**
 * type is ignored here.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name) {
        super(name);
    }

    /** create */
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) { return new EnumProperty<>(name); }
}
