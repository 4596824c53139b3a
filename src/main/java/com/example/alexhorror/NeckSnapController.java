/*
 * Turns a living, awake survival player 180 degrees in place and deals 6 points of generic damage,
 * refusing when health is 6 or less.
 */
package com.example.alexhorror;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Neck Snap - the player's head is wrenched around to face the other way and they take three
 * hearts of damage.
 */
public final class NeckSnapController {
    private static final float DAMAGE = 6.0F;

    private NeckSnapController() {
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) {
            return ControllerResult.failure("INVALID_PLAYER_STATE");
        }
        // Health must exceed DAMAGE, so the 6 points alone cannot bring it to zero.
        if (player.m_21223_() <= DAMAGE) return ControllerResult.failure("HEALTH_TOO_LOW");

        // Wrapping keeps yaw within -180..180: 170 plus 180 is 350, which wraps to -10.
        float yaw = Mth.m_14177_(player.m_146908_() + 180.0F);
        // Teleporting to the current position with the new yaw and unchanged pitch is what turns
        // the player's view.
        player.m_8999_(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, player.m_146909_());
        player.m_6469_(level.m_269111_().m_269264_(), DAMAGE);
        AlexHorrorMod.LOGGER.info("[NeckSnap] snapped player={} yaw={} damage={} health={}",
                player.m_6302_(), String.format("%.1f", yaw), DAMAGE, player.m_21223_());
        return ControllerResult.success();
    }
}
