// Stand-in for Minecraft's BoundingBox: an inclusive block box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public BoundingBox(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    /** encapsulatingPositions */
    public static java.util.Optional<BoundingBox> m_162378_(Iterable<BlockPos> positions) {
        BoundingBox box = null;
        for (BlockPos p : positions) { if (box == null) box = new BoundingBox(p); else box.m_162386_(new BoundingBox(p)); }
        return java.util.Optional.ofNullable(box);
    }
    /** encapsulatingBoxes */
    public static java.util.Optional<BoundingBox> m_162388_(Iterable<BoundingBox> boxes) {
        BoundingBox box = null;
        for (BoundingBox b : boxes) { if (box == null) box = new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); else box.m_162386_(b); }
        return java.util.Optional.ofNullable(box);
    }
    /** encapsulate: grows this box to hold the other */
    public BoundingBox m_162386_(BoundingBox o) {
        minX = Math.min(minX, o.minX); minY = Math.min(minY, o.minY); minZ = Math.min(minZ, o.minZ);
        maxX = Math.max(maxX, o.maxX); maxY = Math.max(maxY, o.maxY); maxZ = Math.max(maxZ, o.maxZ);
        return this;
    }
    /** inflatedBy */
    public BoundingBox m_191961_(int d) { return new BoundingBox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d); }
    /** minY */
    public int m_162396_() { return minY; }
    /** maxY */
    public int m_162400_() { return maxY; }
    /** minX */
    public int m_162395_() { return minX; }
    /** minZ */
    public int m_162398_() { return minZ; }
    /** maxX */
    public int m_162399_() { return maxX; }
    /** maxZ */
    public int m_162401_() { return maxZ; }
    /** getCenter */
    public BlockPos m_162394_() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }
    /** isInside */
    public boolean m_71051_(Vec3i p) {
        return p.m_123341_() >= minX && p.m_123341_() <= maxX && p.m_123342_() >= minY && p.m_123342_() <= maxY
                && p.m_123343_() >= minZ && p.m_123343_() <= maxZ;
    }

    @Override
    public String toString() { return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
