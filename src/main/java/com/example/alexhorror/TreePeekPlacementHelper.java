package com.example.alexhorror;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds naturally grown vanilla trees near a player, and a spot behind one of them for Alex to peek from. */
public final class TreePeekPlacementHelper {
    /**
     * Trunk and ground checks compare block identity against this set, so a log type not listed
     * here never counts as part of a tree.
     */
    private static final Set<Block> VANILLA_LOGS = Set.of(Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_,
            Blocks.f_50002_, Blocks.f_50003_, Blocks.f_50004_);
    /**
     * Leaves count towards a canopy and also disqualify a log resting on them, so a log lying in a
     * canopy is not taken for a tree base.
     */
    private static final Set<Block> VANILLA_LEAVES = Set.of(Blocks.f_50050_, Blocks.f_50051_, Blocks.f_50052_,
            Blocks.f_50053_, Blocks.f_50054_, Blocks.f_50055_);
    private static final int MIN_TRUNK_LOGS = 3;
    /**
     * The trunk scan stops at 32 logs, so a taller column is judged by the leaves around its 32nd
     * log.
     */
    private static final int MAX_TRUNK_LOGS = 32;
    /**
     * The leaf search covers a 5 x 5 area on four layers, from one below the top log to two above
     * it: 100 cells.
     */
    private static final int LEAF_RADIUS = 2;

    // A peek tree stands 10 to 28 blocks away, so the player sees her without being on top of her.
    private static final int PEEK_MIN_DISTANCE = 10;
    private static final int PEEK_MAX_DISTANCE = 28;
    private static final int PEEK_VERTICAL_RANGE = 6;
    private static final int PEEK_MIN_LEAVES = 6;
    /**
     * This cap applies before the 10-block minimum is checked, so trees closer than 10 blocks
     * still take places among these 64.
     */
    private static final int PEEK_MAX_TREES = 64;
    /** How far her centre sits to the side of the trunk's axis: a shoulder and half her head show. */
    private static final double PEEK_SIDE_OFFSET = 0.4;

    private TreePeekPlacementHelper() {
    }

    /**
     * Bases (lowest log) of vanilla trees whose column lies within {@code radius} of {@code center} and whose base
     * lies within {@code verticalRange} of its height, nearest first, at most {@code maxResults}. A tree is a trunk of
     * at least three vanilla logs on non-log ground with at least {@code minLeaves} vanilla leaves around its top.
     */
    public static List<BlockPos> findNearbyVanillaTreeBases(ServerLevel level, BlockPos center, int radius, int maxResults,
            int verticalRange, int minLeaves) {
        List<BlockPos> bases = new ArrayList<>();
        // Only columns with dx² + dz² ≤ radius² are scanned. With radius 28 that means dx² + dz² ≤
        // 784, and each column is tested at 2 * verticalRange + 1 heights.
        int radiusSqr = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSqr) {
                    continue;
                }
                for (int dy = -verticalRange; dy <= verticalRange; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (isTreeBase(level, pos, minLeaves)) {
                        bases.add(pos);
                    }
                }
            }
        }
        // Only horizontal distance is used here. List.sort is stable, so bases in the same column
        // keep their scan order, lowest first.
        bases.sort(Comparator.comparingDouble(pos -> horizontalDistSqr(pos, center)));
        // A negative maxResults gives an empty list. The sublist is copied so the result does not
        // keep the larger list alive.
        return bases.size() > maxResults ? new ArrayList<>(bases.subList(0, Math.max(0, maxResults))) : bases;
    }

    /** How many of the trees have another tree within {@code maxGap} blocks (horizontally). */
    public static int countClusteredTrees(List<BlockPos> treeBases, int maxGap) {
        // Squared in long, so a large gap cannot overflow int.
        long maxGapSqr = (long) maxGap * maxGap;
        int clustered = 0;
        for (BlockPos tree : treeBases) {
            for (BlockPos other : treeBases) {
                // This compares references. Two equal BlockPos objects in the list therefore count
                // as each other's neighbour at distance 0.
                if (other != tree && horizontalDistSqr(tree, other) <= maxGapSqr) {
                    clustered++;
                    break;
                }
            }
        }
        return clustered;
    }

    /** Where Alex stands to peek round a nearby tree at the player, or null when no tree fits. */
    @Nullable
    public static Vec3 findSinglePeekSpawn(ServerLevel level, ServerPlayer player) {
        List<Vec3> spots = peekSpots(level, player);
        // Each fitting tree is equally likely, chosen with the player's own random source.
        return spots.isEmpty() ? null : spots.get(player.m_217043_().m_188503_(spots.size()));
    }

    public static boolean hasNearbyPeekTrees(ServerLevel level, ServerPlayer player) {
        return !peekSpots(level, player).isEmpty();
    }

    /** For each tree in range: the spot right behind its trunk as the player sees it, moved to one side of the trunk. */
    private static List<Vec3> peekSpots(ServerLevel level, ServerPlayer player) {
        List<Vec3> spots = new ArrayList<>();
        Vec3 eye = player.m_146892_();
        for (BlockPos base : findNearbyVanillaTreeBases(level, player.m_20183_(), PEEK_MAX_DISTANCE, PEEK_MAX_TREES,
                PEEK_VERTICAL_RANGE, PEEK_MIN_LEAVES)) {
            // The minimum is measured from the player's block position, while the direction below
            // is taken from the eyes.
            if (horizontalDistSqr(base, player.m_20183_()) < PEEK_MIN_DISTANCE * PEEK_MIN_DISTANCE) {
                continue;
            }
            Vec3 trunk = Vec3.m_82539_(base);
            Vec3 away = new Vec3(trunk.f_82479_ - eye.f_82479_, 0, trunk.f_82481_ - eye.f_82481_).m_82541_();
            // One block beyond the trunk centre on the far side from the player's eyes, then moved
            // up or down to standable ground.
            BlockPos feet = standableNear(level, BlockPos.m_274446_(trunk.m_82549_(away)));
            if (feet == null) {
                continue;
            }
            Vec3 behind = Vec3.m_82539_(feet);
            if (!hiddenByTrunk(level, player, eye, behind)) {
                continue;
            }
            // The side depends on the parity of x + z, so a given tree always puts her on the same
            // side.
            double side = ((base.m_123341_() + base.m_123343_()) & 1) == 0 ? PEEK_SIDE_OFFSET : -PEEK_SIDE_OFFSET;
            // (-z, x) of the away vector is perpendicular to it on the ground plane. Example: away
            // (1, 0, 0) with side 0.4 gives an offset of (0, 0, 0.4).
            spots.add(behind.m_82520_(-away.f_82481_ * side, 0, away.f_82479_ * side));
        }
        return spots;
    }

    @Nullable
    private static BlockPos standableNear(ServerLevel level, BlockPos pos) {
        // Tries one above, then level, then one below, so the highest standable spot wins.
        for (int dy = 1; dy >= -1; dy--) {
            BlockPos feet = pos.m_6630_(dy);
            if (SpawnValidation.isStandableSpawnPos(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /** The line from the player's eyes to her body centre is blocked, so only what leans past the trunk shows. */
    private static boolean hiddenByTrunk(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 feet) {
        Vec3 body = feet.m_82520_(0, 1.0, 0);
        // COLLIDER counts any block with collision, not only the trunk. Any hit on the way to her
        // centre counts as hidden.
        return level.m_45547_(new ClipContext(eye, body, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .m_6662_() != HitResult.Type.MISS;
    }

    private static boolean isTreeBase(ServerLevel level, BlockPos pos, int minLeaves) {
        if (!SpawnValidation.isSpawnPosValid(level, pos) || !isLog(level, pos)) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        // A log on a log is mid-trunk, and a log on leaves sits in a canopy; neither is a base.
        if (isLog(level, below) || level.m_8055_(below).m_60795_() || VANILLA_LEAVES.contains(level.m_8055_(below).m_60734_())) {
            return false;
        }
        int logs = 1;
        // Counts consecutive logs upward, starting with pos itself as 1.
        while (logs < MAX_TRUNK_LOGS && isLog(level, pos.m_6630_(logs))) {
            logs++;
        }
        // The top log is pos + (logs - 1). Example: three logs means the leaf search centres two
        // blocks above the base.
        return logs >= MIN_TRUNK_LOGS && countLeavesAround(level, pos.m_6630_(logs - 1), minLeaves) >= minLeaves;
    }

    private static int countLeavesAround(ServerLevel level, BlockPos top, int enough) {
        int leaves = 0;
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -LEAF_RADIUS; dx <= LEAF_RADIUS; dx++) {
                for (int dz = -LEAF_RADIUS; dz <= LEAF_RADIUS; dz++) {
                    // Counting stops once {@code enough} is reached, so the result never exceeds
                    // it and callers compare it with >=.
                    if (VANILLA_LEAVES.contains(level.m_8055_(top.m_7918_(dx, dy, dz)).m_60734_()) && ++leaves >= enough) {
                        return leaves;
                    }
                }
            }
        }
        return leaves;
    }

    private static boolean isLog(ServerLevel level, BlockPos pos) {
        return VANILLA_LOGS.contains(level.m_8055_(pos).m_60734_());
    }

    private static long horizontalDistSqr(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
