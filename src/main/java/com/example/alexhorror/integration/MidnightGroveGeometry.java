/*
 * Pure arithmetic for the Midnight Grove, with no server or shared state: it builds the sign text,
 * tests the midnight window, measures view angles, thins and orders treetop positions, and
 * scatters tree spots with a minimum spacing. Each list method sorts or fills its own new list, so
 * the caller's list keeps its order.
 */
package com.example.alexhorror.integration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** The arithmetic Midnight Grove is judged by, isolated so it can be judged without a server. */
final class MidnightGroveGeometry {
    private MidnightGroveGeometry() {}

    static String signText(int x, int y, int z) {
        String row = x + " " + y + " " + z;
        // A sign row holds 15 characters. For example, -12345 64 -67890 is 16 characters, so y is
        // dropped and the row becomes -12345 -67890.
        if (row.length() > 15) {
            row = x + " " + z;
        }

        return "meet us at\n" + row + "\nmidnight";
    }

    static boolean isMidnight(long dayTime) {
        // floorMod keeps negative day times in 0..23999, so -6000 becomes 18000, which lies inside
        // the window.
        long t = Math.floorMod(dayTime, 24_000L);
        return t >= 17_500 && t <= 20_000;
    }

    /** The angle between where someone is looking and where something is. */
    static double angleTo(Vec3 eye, Vec3 look, Vec3 target) {
        Vec3 to = target.m_82546_(eye);
        double len = to.m_82553_() * look.m_82553_();
        // A zero-length vector (target at the eye or no look direction) gives the worst angle, so
        // byFacing sorts it last.
        if (len < 1.0E-9) {
            return 180.0;
        }

        // Rounding can push the ratio just outside -1..1, where acos would return NaN.
        double cos = Math.max(-1.0, Math.min(1.0, to.m_82526_(look) / len));
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * Keeps treetops highest first, dropping any within {@code radius} (horizontal) of one already kept.
     */
    static List<BlockPos> oneTopPerTree(List<BlockPos> tops, int radius) {
        List<BlockPos> sorted = new ArrayList<>(tops);
        // Tallest first, so within each cluster the highest top is the one kept.
        sorted.sort((first, second) -> Integer.compare(second.m_123342_(), first.m_123342_()));

        List<BlockPos> kept = new ArrayList<>();
        long r2 = (long) radius * radius;
        for (BlockPos top : sorted) {
            boolean merged = false;
            for (BlockPos k : kept) {
                long dx = top.m_123341_() - k.m_123341_();
                long dz = top.m_123343_() - k.m_123343_();
                // Inclusive: with radius 3, a top 3 blocks away along x is merged (9 <= 9).
                if (dx * dx + dz * dz <= r2) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                kept.add(top);
            }
        }

        return kept;
    }

    /**
     * Orders treetops by their angle from the look direction, smallest first.
     */
    static List<BlockPos> byFacing(Vec3 eye, Vec3 look, List<BlockPos> tops) {
        List<BlockPos> ordered = new ArrayList<>(tops);
        ordered.sort(Comparator.comparingDouble(top -> angleTo(eye, look, Vec3.m_82512_(top))));
        return ordered;
    }

    /**
     * Orders treetops by horizontal distance from {@code from}, nearest first.
     */
    static List<BlockPos> nearestFirst(Vec3 from, List<BlockPos> tops) {
        List<BlockPos> ordered = new ArrayList<>(tops);
        ordered.sort(Comparator.comparingDouble(top -> {
            double dx = top.m_123341_() + 0.5 - from.f_82479_;
            double dz = top.m_123343_() + 0.5 - from.f_82481_;
            // Squared distance orders the same as true distance; height is ignored.
            return dx * dx + dz * dz;
        }));

        return ordered;
    }

    static List<int[]> treeSpots(Random random, int centerX, int centerZ, int radius, int spacing, int maxTrees) {
        List<int[]> spots = new ArrayList<>();
        long s2 = (long) spacing * spacing;
        // At most 12 tries per wanted tree, so the loop ends even when the spacing cannot be met,
        // and it may return fewer than maxTrees (none when maxTrees is 0).
        for (int attempt = 0; attempt < maxTrees * 12 && spots.size() < maxTrees; ++attempt) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // near the centre.
            double dist = Math.sqrt(random.nextDouble()) * radius;
            int x = centerX + (int) Math.round(Math.cos(angle) * dist);
            int z = centerZ + (int) Math.round(Math.sin(angle) * dist);
            boolean tooClose = false;
            for (int[] s : spots) {
                long dx = x - s[0];
                long dz = z - s[1];
                // Strictly less, so two spots exactly spacing apart are both allowed.
                if (dx * dx + dz * dz < s2) {
                    tooClose = true;
                    break;
                }
            }

            if (!tooClose) {
                spots.add(new int[] {x, z});
            }
        }

        return spots;
    }
}
