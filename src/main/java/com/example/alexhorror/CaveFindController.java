/*
 * Spawns one CaveFindAlexEntity near a player and keeps a per-level saved record of it, so no
 * second one appears while it waits. trigger aims 4.5 blocks ahead of where the player faces,
 * while spawnAtAnchor starts from a given block. Both search for a standable cell and pass it to
 * spawnAtBlock, which refuses if a record is live, places the entity turned away from the player
 * and records its UUID, block and spawn time. hasWaitingAlex, keepOrRetire and forget read and
 * clear that shared Waiting record.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class CaveFindController {
    /**
     * Distance in blocks along the flattened facing vector where trigger aims the spawn.
     */
    private static final double SPAWN_DISTANCE = 4.5D;
    /**
     * Largest ring that spawnAtAnchor tries; radius 4 means up to 80 extra columns (8+16+24+32).
     */
    private static final int ANCHOR_FALLBACK_RADIUS = 4;
    /**
     * Key under which the Waiting record is stored in the level's saved data, giving one record
     * per level.
     */
    private static final String DATA_NAME = "alexhorror_cave_find_waiting";

    private CaveFindController() {
    }

    /**
     * Returns INVALID_PLAYER or INVALID_SPAWN itself, otherwise whatever spawnAtBlock reports.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        ServerLevel level = player.m_284548_();
        Vec3 forward = getFlatFacing(player.m_146908_());
        // Example: a facing yaw of 90 gives forward (-1,0,0), so the target lies 4.5 blocks toward
        // negative X.
        Vec3 spawnPos = player.m_20182_().m_82549_(forward.m_82490_(SPAWN_DISTANCE));
        BlockPos targetXZ = BlockPos.m_274561_(spawnPos.f_82479_, player.m_20186_(), spawnPos.f_82481_);
        BlockPos spawnBlock = findGroundedSpawn(level, targetXZ);
        if (spawnBlock == null) {
            // This fallback tests only the single surface cell of the same column, for when the
            // scan around targetXZ's Y found nothing.
            spawnBlock = findSurfaceGroundedSpawn(level, targetXZ);
        }
        if (spawnBlock == null) {
            AlexHorrorMod.LOGGER.info("[CaveFind] trigger failed player={} reason=INVALID_SPAWN target={}",
                    player.m_36316_().getName(),
                    formatPos(targetXZ));
            return ControllerResult.failure("INVALID_SPAWN");
        }
        return spawnAtBlock(level, player, spawnBlock);
    }

    public static ControllerResult spawnAtAnchor(ServerPlayer player, BlockPos anchor) {
        if (player == null || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (anchor == null) {
            return ControllerResult.failure("INVALID_ANCHOR");
        }

        ServerLevel level = player.m_284548_();
        // Tries the anchor column first, then widening rings around it; unlike trigger there is no
        // surface fallback.
        BlockPos spawnBlock = findGroundedSpawn(level, anchor);
        if (spawnBlock == null) {
            spawnBlock = findNearbyGroundedSpawn(level, anchor, ANCHOR_FALLBACK_RADIUS);
        }
        if (spawnBlock == null) {
            AlexHorrorMod.LOGGER.info("[CaveFind] spawnAtAnchor failed player={} reason=INVALID_SPAWN anchor={}",
                    player.m_36316_().getName(),
                    formatPos(anchor));
            return ControllerResult.failure("INVALID_SPAWN");
        }
        return spawnAtBlock(level, player, spawnBlock);
    }

    private static ControllerResult spawnAtBlock(ServerLevel level, ServerPlayer player, BlockPos spawnBlock) {
        // hasWaitingAlex may clear a stale record here, so a vanished or long-unloaded entity does
        // not block a new spawn.
        if (hasWaitingAlex(level)) {
            AlexHorrorMod.LOGGER.info("[CaveFind] spawn refused player={} reason=ALREADY_WAITING at={}",
                    player.m_36316_().getName(),
                    formatPos(waiting(level).pos));
            return ControllerResult.failure("ALREADY_WAITING");
        }

        CaveFindAlexEntity alex = ModEntities.CAVE_FIND_ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // yawTo gives the heading from the block centre toward the point player.m_146892_()
        // returns; adding 180 turns the entity the opposite way. Example: a result of 0 becomes
        // 180, which wrapYaw leaves as is.
        float lockedYaw = wrapYaw(yawTo(Vec3.m_82512_(spawnBlock), player.m_146892_()) + 180.0F);
        alex.m_7678_(
                spawnBlock.m_123341_() + 0.5D,
                spawnBlock.m_123342_(),
                spawnBlock.m_123343_() + 0.5D,
                lockedYaw,
                0.0F
        );
        alex.setLockedYaw(lockedYaw);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20242_(false);
        alex.m_20225_(true);
        alex.m_146915_(false);
        alex.m_20260_(true);
        // All flags and the pose are set before the entity is added, so it enters the level
        // already configured.
        alex.m_20124_(Pose.CROUCHING);

        if (!level.m_7967_(alex)) {
            AlexHorrorMod.LOGGER.info("[CaveFind] addFreshEntity failed player={} spawn={} yaw={}",
                    player.m_36316_().getName(),
                    formatPos(spawnBlock),
                    String.format("%.2f", lockedYaw));
            return ControllerResult.failure("ADD_FAILED");
        }

        // The record is written only after a successful add, so an ADD_FAILED attempt leaves
        // nothing that would block the next spawn.
        waiting(level).set(alex.m_20148_(), spawnBlock, level.m_46467_());
        AlexHorrorMod.LOGGER.info("[CaveFind] spawned player={} spawn={} yaw={}",
                player.m_36316_().getName(),
                formatPos(spawnBlock),
                String.format("%.2f", lockedYaw));
        return ControllerResult.success();
    }

    /**
     * Only the horizontal difference matters, since the Y of both points is ignored; the radian
     * result of Mth.m_14136_ is converted to degrees.
     */
    private static float yawTo(final Vec3 from, final Vec3 to) {
        final double dx = to.f_82479_ - from.f_82479_;
        final double dz = to.f_82481_ - from.f_82481_;
        return (float) (Mth.m_14136_(-dx, dz) * (180.0D / Math.PI));
    }

    private static Vec3 getFlatFacing(final float yawDegrees) {
        final float yawRad = (float) Math.toRadians(yawDegrees);
        // Y is forced to 0, so pitch never tilts the offset, and the vector is normalised before
        // trigger scales it.
        return new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
    }

    /**
     * Java's % keeps the sign of the dividend, hence both corrections. Example: 270 becomes -90
     * and -270 becomes 90, while exactly 180 or -180 is returned unchanged.
     */
    private static float wrapYaw(final float yaw) {
        float wrapped = yaw % 360.0F;
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        if (wrapped > 180.0F) {
            wrapped -= 360.0F;
        }
        return wrapped;
    }

    private static BlockPos findGroundedSpawn(ServerLevel level, BlockPos targetXZ) {
        final int x = targetXZ.m_123341_();
        final int z = targetXZ.m_123343_();
        // The search runs from 8 above to 12 below the target Y, clamped by two level bounds, and
        // scanning top-down returns the highest valid cell. Example: Y 64 scans 72 down to 52. If
        // the clamps cross, the loop never runs and null is returned.
        final int maxY = Math.min(level.m_151558_() - 2, targetXZ.m_123342_() + 8);
        final int minY = Math.max(level.m_141937_() + 1, targetXZ.m_123342_() - 12);

        for (int y = maxY; y >= minY; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (isGroundedSpawnValid(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static BlockPos findSurfaceGroundedSpawn(ServerLevel level, BlockPos targetXZ) {
        final int x = targetXZ.m_123341_();
        final int z = targetXZ.m_123343_();
        // A single candidate at the column's heightmap top, with leaves ignored by the
        // MOTION_BLOCKING_NO_LEAVES type.
        final int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos candidate = new BlockPos(x, topY, z);
        return isGroundedSpawnValid(level, candidate) ? candidate : null;
    }

    private static BlockPos findNearbyGroundedSpawn(ServerLevel level, BlockPos center, int radius) {
        // Rings grow outward from radius 1, so the nearest ring with any valid column wins; within
        // a ring dx runs from -r to r with dz inner. Each column reuses center's Y for its
        // vertical scan.
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only visit the outer ring of the current square
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos candidateXZ = center.m_7918_(dx, 0, dz);
                    BlockPos grounded = findGroundedSpawn(level, candidateXZ);
                    if (grounded != null) {
                        return grounded;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isGroundedSpawnValid(ServerLevel level, BlockPos pos) {
        // The shared SpawnValidation check runs first, and the checks below add floor, body and
        // head conditions on top of it.
        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) {
            return false;
        }

        BlockState floor = level.m_8055_(pos.m_7495_());
        // The block beneath is rejected if m_60795_ holds for it or if its shape from m_60812_ is
        // empty per m_83281_.
        if (floor.m_60795_() || floor.m_60812_(level, pos.m_7495_()).m_83281_()) {
            return false;
        }

        BlockState body = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        // Each of the two cells passes if either m_60795_ or m_247087_ holds for its state.
        boolean bodyClear = body.m_60795_() || body.m_247087_();
        boolean headClear = head.m_60795_() || head.m_247087_();
        return bodyClear && headClear;
    }

    /**
     * Plain "x,y,z" text for log lines, e.g. "10,64,-3".
     */
    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Clears the record as a side effect when its chunk is loaded but the lookup by the stored id
     * returns null, or when the chunk is unloaded and at least 12000 ticks have passed. Example:
     * since 1000 and time 13000 clears it.
     */
    public static boolean hasWaitingAlex(ServerLevel level) {
        Waiting w = waiting(level);
        if (w.id == null) {
            return false;
        }
        boolean loaded = level.m_143319_(ChunkPos.m_151388_(w.pos));
        if (loaded && level.m_8791_(w.id) == null) {
            w.set(null, null, 0L);
            return false;
        }
        // An unloaded waiting entry expires after 12000 ticks
        if (!loaded && level.m_46467_() - w.since >= 12000L) {
            w.set(null, null, 0L);
            return false;
        }
        return true;
    }

    /**
     * An entity takes the slot when none is recorded or the record was stale, storing its own id,
     * position and spawnedAt; otherwise true only for the recorded entity.
     */
    public static boolean keepOrRetire(ServerLevel level, CaveFindAlexEntity alex) {
        Waiting w = waiting(level);
        if (w.id == null || !hasWaitingAlex(level)) {
            w.set(alex.m_20148_(), alex.m_20183_(), alex.spawnedAt());
            return true;
        }
        return w.id.equals(alex.m_20148_());
    }

    /**
     * Clears the record only for the matching id, so a call for some other entity leaves the
     * current one in place.
     */
    public static void forget(ServerLevel level, UUID alexId) {
        Waiting w = waiting(level);
        if (alexId.equals(w.id)) {
            w.set(null, null, 0L);
        }
    }

    /**
     * Fetches this level's record under DATA_NAME, built by Waiting::load from stored data or by
     * Waiting::new when none exists.
     */
    private static Waiting waiting(ServerLevel level) {
        return level.m_8895_().m_164861_(Waiting::load, Waiting::new, DATA_NAME);
    }

    /**
     * Single-slot persistent record; every call to set here passes id and pos both null or both
     * set, which m_7176_ relies on when writing pos.
     */
    private static final class Waiting extends SavedData {
        @Nullable UUID id;
        @Nullable BlockPos pos;
        long since;

        /**
         * The only mutator used outside load, and it calls m_77762_ after each change.
         */
        void set(@Nullable UUID id, @Nullable BlockPos pos, long since) {
            this.id = id;
            this.pos = pos;
            this.since = since;
            this.m_77762_();
        }

        static Waiting load(CompoundTag tag) {
            Waiting w = new Waiting();
            // Fields stay null, null and 0 when no id was saved, matching a cleared record; pos
            // comes back from one packed long.
            if (tag.m_128403_("id")) {
                w.id = tag.m_128342_("id");
                w.pos = BlockPos.m_122022_(tag.m_128454_("pos"));
                w.since = tag.m_128454_("since");
            }
            return w;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Nothing is written for a cleared slot, so loading it yields an empty record.
            if (id != null) {
                tag.m_128362_("id", id);
                tag.m_128356_("pos", pos.m_121878_());
                tag.m_128356_("since", since);
            }
            return tag;
        }
    }
}
