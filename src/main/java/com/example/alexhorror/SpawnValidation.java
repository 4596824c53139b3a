package com.example.alexhorror;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Shared checks for where scare entities may be placed. A spawn position is the block an entity's feet stand in. */
public final class SpawnValidation {
    /** Which blocks count as a floor when searching for ground. */
    public enum FloorRule {
        /** A solid, dry block that is not replaceable (not grass, snow layers, flowers...). */
        NON_REPLACEABLE
    }

    private SpawnValidation() {
    }

    /** Inside the level's build height. */
    public static boolean isWithinWorldBounds(ServerLevel level, BlockPos pos) {
        return pos != null && !level.m_151570_(pos);
    }

    /** A position that may be read and used: inside the build height and loaded. */
    public static boolean isSpawnPosValid(ServerLevel level, BlockPos pos) {
        return isWithinWorldBounds(level, pos) && level.m_46749_(pos);
    }

    /** Valid for the feet and for the head above them. */
    public static boolean isSpawnPosValidWithHeadroom(ServerLevel level, BlockPos pos) {
        return isSpawnPosValid(level, pos) && isSpawnPosValid(level, pos.m_7494_());
    }

    /** A solid, dry floor below, and open, dry space for the feet and the head. */
    public static boolean isStandableSpawnPos(ServerLevel level, BlockPos pos) {
        // Floor, feet and head must all be valid before any of their states are read.
        if (!isSpawnPosValidWithHeadroom(level, pos) || !isSpawnPosValid(level, pos.m_7495_())) {
            return false;
        }
        BlockState floor = level.m_8055_(pos.m_7495_());
        if (floor.m_60795_() || floor.m_60812_(level, pos.m_7495_()).m_83281_() || !floor.m_60819_().m_76178_()) {
            return false;
        }
        return isOpen(level.m_8055_(pos)) && isOpen(level.m_8055_(pos.m_7494_()));
    }

    /**
     * Searches from {@code start} down {@code maxDown} blocks, then up {@code maxUp} blocks, for a floor
     * matching the rule with open space for feet and head above; returns the feet position, or null.
     */
    @Nullable
    public static BlockPos findGroundLevel(ServerLevel level, BlockPos start, int maxDown, int maxUp, FloorRule rule) {
        // An invalid start returns null without searching.
        if (!isSpawnPosValid(level, start)) {
            return null;
        }
        // The downward pass includes start itself as a floor. With maxDown 4 it tests start, then
        // 1, 2 and 3 blocks below.
        for (int i = 0; i < maxDown; i++) {
            BlockPos floor = start.m_6625_(i);
            if (!isSpawnPosValid(level, floor)) {
                // Meeting an invalid position ends the whole search, including the upward pass.
                return null;
            }
            if (isGround(level, floor, rule)) {
                return floor.m_7494_();
            }
        }
        // Starts at 1 because start was already tested. With maxUp 3 it tests 1 and 2 blocks above
        // start.
        for (int i = 1; i < maxUp; i++) {
            BlockPos floor = start.m_6630_(i);
            if (!isSpawnPosValid(level, floor)) {
                return null;
            }
            if (isGround(level, floor, rule)) {
                return floor.m_7494_();
            }
        }
        return null;
    }

    private static boolean isGround(ServerLevel level, BlockPos floor, FloorRule rule) {
        BlockPos feet = floor.m_7494_();
        // Feet and head must be valid before their states are read.
        if (!isSpawnPosValidWithHeadroom(level, feet)) {
            return false;
        }
        BlockState state = level.m_8055_(floor);
        boolean floorOk = switch (rule) {
            case NON_REPLACEABLE -> !state.m_60795_() && !state.m_247087_()
                    && !state.m_60812_(level, floor).m_83281_() && state.m_60819_().m_76178_();
        };
        return floorOk && isOpen(level.m_8055_(feet)) && isOpen(level.m_8055_(feet.m_7494_()));
    }

    private static boolean isOpen(BlockState state) {
        return (state.m_60795_() || state.m_247087_()) && state.m_60819_().m_76178_();
    }
}
