/*
 * Places a sign where lightning struck near a player, checking the per-area sign limit at strike
 * time but placing the sign later from a queued server task. The line is chosen at once, so the
 * placed and logged text always match, and the area limit is charged only if placement succeeds.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A sign left where Alex's lightning struck, facing the player, once the flash is over. */
public final class LightningSign {

    private static final List<String> LINES = List.of("next one wont miss", "that was a warning", "i missed");
    /** The sign stands a moment after the bolt. */
    private static final int DELAY_TICKS = 40;

    private LightningSign() {
    }

    public static void afterStrike(ServerPlayer player, BlockPos strikePos) {
        if (player == null || strikePos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!SignAreaLimit.allows(level, Vec3.m_82512_(strikePos))) {
            return;
        }
        String line = LINES.get(player.m_217043_().m_188503_(LINES.size()));
        // Queued as a TickTask DELAY_TICKS past the server's tick value, so by the time it runs
        // the player may have died or left this level, which the first check inside catches.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + DELAY_TICKS, () -> {
            if (!player.m_6084_() || player.m_9236_() != level) {
                return;
            }
            boolean placed = CaveEntranceSigns.placeStandingSign(level, strikePos, player.m_146892_(), line);
            // Recording only successful placements keeps a failed attempt from using up the area's
            // quota.
            if (placed) {
                SignAreaLimit.record(level, Vec3.m_82512_(strikePos));
            }
            AlexHorrorMod.LOGGER.info("[LightningSign] player={} pos={} line='{}' placed={}",
                    player.m_6302_(), strikePos, line, placed);
        }));
    }
}
