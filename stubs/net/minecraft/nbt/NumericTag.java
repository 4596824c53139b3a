// Stand-in for Minecraft's NumericTag: a number tag (byte, int, long, float, double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    /** getAsNumber */
    public abstract Number m_8103_();

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        Number n = m_8103_();
        switch (m_7060_()) {
            case 1 -> out.writeByte(n.byteValue());
            case 3 -> out.writeInt(n.intValue());
            case 4 -> out.writeLong(n.longValue());
            case 5 -> out.writeFloat(n.floatValue());
            default -> out.writeDouble(n.doubleValue());
        }
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }

    @Override
    public String toString() {
        return m_8103_() + switch (m_7060_()) { case 1 -> "b"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
    }
}
