/*
 * Springs a trap on a player standing in a straight, two-high underground tunnel. It spawns a
 * hunter from whichever supported mod is loaded seven blocks behind them. It then fills the tunnel
 * cell three blocks behind, and the cell above it, so a wall stands between player and hunter.
 * canTrigger and forceTrigger pass through the same two gates, hunterId and checkScene.
 * forceTrigger spawns before it seals, so a failed spawn leaves the tunnel open and the trap
 * unmarked. On success it records completion with EventDirector and raises the escalated trapped
 * sign.
 */
package com.example.alexhorror;

import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.sign.EscalatedSigns;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;

/**
 * Strip Mining Trap - the strip mine closes behind the player and a hunter from Cave Dweller or
 * The Anomaly waits beyond the new wall: they have to dig their own way out.
 */
public final class StripMiningTrapController {
    private static final String CAVE_DWELLER_MOD_ID = "cave_dweller";
    private static final String CAVE_DWELLER = "cave_dweller:cave_dweller";
    /**
     * checkScene verifies cells 1 to 8 behind the player, which covers both the seal cell at 3 and
     * the hunter cell at 7, so both land inside tunnel the scan has already checked.
     */
    private static final int MIN_TUNNEL_LENGTH = 8;
    private static final int SEAL_DISTANCE = 3;
    private static final int HUNTER_DISTANCE = 7;

    private StripMiningTrapController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        return player != null && hunterId() != null && checkScene(player) == null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        String hunterId = hunterId();
        // canTrigger also returns false for this case, because hunterId is null whenever neither
        // mod is loaded.
        if (hunterId == null) return ControllerResult.failure("CAVE_DWELLER_OR_ANOMALY_NOT_INSTALLED");
        String reason = checkScene(player);
        if (reason != null) {
            AlexHorrorMod.LOGGER.info("[StripMiningTrap] scan_failed player={} reason={}", player.m_6302_(), reason);
            return ControllerResult.failure(reason);
        }

        ServerLevel level = player.m_284548_();
        // The back direction is derived from the player's facing exactly as in checkScene, so it
        // must stay in step with that scan. For a player facing north, back is south: the hunter
        // goes 7 blocks south of the feet and the seal 3 blocks south.
        Direction back = Direction.m_122364_(player.m_146908_()).m_122424_();
        BlockPos feet = player.m_20183_();
        Entity hunter = OtherModEntities.spawn(level, hunterId, feet.m_5484_(back, HUNTER_DISTANCE), player);
        // Spawning comes first so a failed spawn returns before any block is placed, leaving no
        // wall and no completion mark.
        if (hunter == null) return ControllerResult.failure("SPAWN_FAILED");

        BlockPos seal = feet.m_5484_(back, SEAL_DISTANCE);
        // Two placements, at feet height and one above, close the full height of the two-high
        // tunnel that checkScene required.
        level.m_46597_(seal, Blocks.f_50069_.m_49966_());
        level.m_46597_(seal.m_7494_(), Blocks.f_50069_.m_49966_());
        AlexHorrorMod.LOGGER.info("[StripMiningTrap] sealed player={} seal={} hunter={}", player.m_6302_(), seal, hunterId);
        EventDirector.markStripMiningTrapCompleted(player);
        EscalatedSigns.trapped(player);
        return ControllerResult.success();
    }

    /** The hunter of whichever supported mod is installed, Cave Dweller first; null when neither is. */
    private static String hunterId() {
        if (ModList.get().isLoaded(CAVE_DWELLER_MOD_ID)) return CAVE_DWELLER;
        if (ModList.get().isLoaded(AnomalyBridge.MOD_ID)) return AnomalyBridge.HUNT_SHADOW;
        return null;
    }

    /** Underground in a straight two-high tunnel that runs at least MIN_TUNNEL_LENGTH blocks back the way they came. */
    private static String checkScene(ServerPlayer player) {
        // Checks run cheapest first, and the first failing one supplies the reason that
        // forceTrigger logs and returns.
        if (!(player.m_9236_() instanceof ServerLevel level)) return "NOT_SERVER_LEVEL";
        if (!level.m_46472_().equals(Level.f_46428_)) return "NOT_OVERWORLD";
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_() || player.m_5803_()) return "INVALID_PLAYER_STATE";
        if (!AlexWorldContext.isInCave(player)) return "NOT_UNDERGROUND";

        Direction back = Direction.m_122364_(player.m_146908_()).m_122424_();
        BlockPos feet = player.m_20183_();
        // Each of the 8 cells behind must be open at foot and head height, with a blocked floor
        // below and a blocked ceiling two above. For example, a cave opening to the side at head
        // height is still accepted, but a missing ceiling over cell 5 fails with NOT_STRIP_MINE.
        for (int i = 1; i <= MIN_TUNNEL_LENGTH; i++) {
            BlockPos cell = feet.m_5484_(back, i);
            if (!isOpen(level, cell) || !isOpen(level, cell.m_7494_())
                    || isOpen(level, cell.m_7495_()) || isOpen(level, cell.m_6630_(2))) {
                return "NOT_STRIP_MINE";
            }
        }
        return null;
    }

    /**
     * A position counts as open only when SpawnValidation accepts it and its block's collision
     * shape is empty, so passable blocks without collision count as open.
     */
    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isSpawnPosValid(level, pos) && level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
