/*
 * Gives a grounded survival player a single velocity kick toward the first side of their block
 * that is open at head and foot height and stays open for four blocks below. canTrigger and
 * forceTrigger share checkPlayer and findDrop; only forceTrigger changes the player. No state is
 * kept between calls.
 */
package com.example.alexhorror;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Invisible Push - while the player stands at a cliff edge, something unseen shoves them toward the drop.
 */
public final class InvisiblePushController {
    /**
     * findDrop requires the edge column to be open from one to MIN_DROP blocks below the player's
     * foot level.
     */
    private static final int MIN_DROP = 4;
    private static final double PUSH_STRENGTH = 0.9;
    private static final double PUSH_LIFT = 0.25;

    private InvisiblePushController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        return player != null && checkPlayer(player) == null && findDrop(player.m_284548_(), player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        String reason = checkPlayer(player);
        if (reason != null) return ControllerResult.failure(reason);
        Direction drop = findDrop(player.m_284548_(), player);
        if (drop == null) {
            AlexHorrorMod.LOGGER.info("[InvisiblePush] scan_failed player={} reason=NO_CLIFF_EDGE", player.m_6302_());
            return ControllerResult.failure("NO_CLIFF_EDGE");
        }

        // Direction steps are -1, 0 or 1, so a drop in +z gives the velocity (0, 0.25, 0.9). This
        // replaces the player's current motion rather than adding to it.
        player.m_20334_(drop.m_122429_() * PUSH_STRENGTH, PUSH_LIFT, drop.m_122431_() * PUSH_STRENGTH);
        // Setting f_19864_ makes the server send the new velocity to the player's client, which
        // moves the player; without it the push would not take effect.
        player.f_19864_ = true;
        AlexHorrorMod.LOGGER.info("[InvisiblePush] pushed player={} toward={} pos={}", player.m_6302_(), drop, player.m_20183_());
        return ControllerResult.success();
    }

    /**
     * Returns the first failing reason code, or null if the player may be pushed: level type
     * first, then player state, then standing on the ground and not riding.
     */
    private static String checkPlayer(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel)) return "NOT_SERVER_LEVEL";
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) return "INVALID_PLAYER_STATE";
        if (!player.m_20096_() || player.m_20159_()) return "NOT_ON_GROUND";
        return null;
    }

    /** A side of the player, the way they face first, where the next block is open and falls away at least MIN_DROP blocks. */
    private static Direction findDrop(ServerLevel level, ServerPlayer player) {
        // The facing direction is tried first, then the two sides from m_122428_ and m_122427_,
        // then the reverse; the first open one is returned.
        Direction forward = Direction.m_122364_(player.m_146908_());
        BlockPos feet = player.m_20183_();
        for (Direction direction : new Direction[]{forward, forward.m_122428_(), forward.m_122427_(), forward.m_122424_()}) {
            BlockPos edge = feet.m_121945_(direction);
            // Feet at y 64 means the edge must be open at y 64 and 65 and then at 63 down to 60;
            // the first closed block stops that direction.
            boolean open = isOpen(level, edge) && isOpen(level, edge.m_7494_());
            for (int i = 1; open && i <= MIN_DROP; i++) {
                open = isOpen(level, edge.m_6625_(i));
            }
            if (open) return direction;
        }
        return null;
    }

    /**
     * Open means SpawnValidation accepts the block, it has an empty collision shape and it holds
     * no fluid, so water below an edge blocks the push.
     */
    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isSpawnPosValid(level, pos) && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos).m_60819_().m_76178_();
    }
}
