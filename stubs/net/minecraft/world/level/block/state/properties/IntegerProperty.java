// Stand-in for Minecraft's IntegerProperty: a block state property over a range of integers.
package net.minecraft.world.level.block.state.properties;

/**
 * min and max are ignored here.
 */
public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name) {
        super(name);
    }

    /** create */
    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name); }
}
