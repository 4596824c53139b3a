// Stand-in for Minecraft's NBT Tag: a value of a saved-data tree, written in the NBT binary format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** write */
    void m_6434_(DataOutput out) throws IOException;
}
