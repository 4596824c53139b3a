/*
 * Places a standing sign near a player, starting two blocks from the player's position, and fills
 * in its text one tick later. spawnBehindPlayer delegates to spawnBehindAt, which checks height,
 * loads chunks, picks a spot with findSuitableSignPosition, runs the caller's Finalizer, sets the
 * block and schedules updateSignText as a TickTask. applySignText chooses a colour layout by
 * matching the finalized text, and a successful write registers the sign with
 * SignObservationTracker. The three nested interfaces let callers supply the finalizing, spawn
 * notification and logging behaviour.
 */
package com.example.alexhorror.sign;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class SignPlacement {
    /**
     * Turns the requested event into the one actually placed. It runs only after a valid spot is
     * found, so early failures never invoke it.
     */
    interface Finalizer {
        SignController.SignEvent finalize(ServerPlayer player, SignController.SignEvent signEvent);
    }

    interface SpawnObserver {
        void onSpawned(ServerPlayer player, SignController.SignEvent signEvent);
    }

    interface DebugLogger {
        void log(String message, Object... args);
    }

    private SignPlacement() {
    }

    static boolean spawnBehindPlayer(
            ServerLevel level,
            ServerPlayer player,
            SignController.SignEvent signEvent,
            Finalizer finalizer,
            SpawnObserver spawnObserver,
            DebugLogger debugLogger
    ) {
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        // Uses the player's current block position and the direction from m_6350_().
        return spawnBehindAt(level, player, player.m_20183_(), player.m_6350_(), signEvent, finalizer, spawnObserver, debugLogger);
    }

    static boolean spawnBehindAt(
            ServerLevel level,
            ServerPlayer player,
            BlockPos playerPos,
            Direction direction,
            SignController.SignEvent signEvent,
            Finalizer finalizer,
            SpawnObserver spawnObserver,
            DebugLogger debugLogger
    ) {
        // Rejects heights outside -64..320 before any chunk is loaded. isValidSignPosition later
        // uses 319 as its upper limit.
        if (playerPos.m_123342_() < -64 || playerPos.m_123342_() > 320) {
            return false;
        }

        // Chunk loading failures are caught and reported as a false return rather than thrown.
        if (!level.m_46749_(playerPos)) {
            try {
                level.m_46865_(playerPos);
            } catch (Exception e) {
                return false;
            }
        }

        // The starting spot is offset two blocks along direction.m_122424_().
        BlockPos behind = playerPos.m_5484_(direction.m_122424_(), 2);
        if (!level.m_46749_(behind)) {
            try {
                level.m_46865_(behind);
            } catch (Exception e) {
                return false;
            }
        }

        BlockPos signPos = findSuitableSignPosition(level, behind);
        if (signPos == null) {
            return false;
        }

        // The finalized event, not the original, drives the text, the spawn observer, the log line
        // and the look-behind follow-up.
        SignController.SignEvent finalEvent = finalizer.finalize(player, signEvent);
        Registry<Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
        // Prefers the ecologics flowering_azalea_sign when it is registered. Blocks.f_50016_
        // serves only as the not-found marker and is replaced with Blocks.f_50095_.
        Block signBlock = blockRegistry
                .m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", "flowering_azalea_sign"))
                .orElse(Blocks.f_50016_);
        if (signBlock == Blocks.f_50016_) {
            signBlock = Blocks.f_50095_;
        }

        try {
            // The direction's angle is divided by 22.5, rounded, and masked into the 16
            // standing-sign rotations. For example, 180 gives 8.5, which becomes 8, and 350 gives
            // 16, which masks to 0.
            int rotation = (int)((direction.m_122435_() / 22.5F) + 0.5F);
        rotation = rotation & 15;
        BlockState signState = signBlock.m_49966_()
                .m_61124_(StandingSignBlock.f_56987_, rotation);

        // The chosen spot is checked again immediately before the block is written.
        if (!isValidSignPosition(level, signPos)) {
            debugLogger.log("sign_spawn_aborted_invalid_position pos={}", signPos);
            return false;
        }

        level.m_7731_(signPos, signState, 3);
        level.m_186460_(signPos, signState.m_60734_(), 1);

        // The text is written on the next server tick, when updateSignText looks up the sign's
        // block entity. Anything thrown there is logged and not propagated.
        level.m_7654_().m_6937_(new TickTask(
            level.m_7654_().m_129921_() + 1,
            () -> {
                try {
                    updateSignText(level, player, signPos, signState, finalEvent, debugLogger);
                } catch (Throwable t) {
                    debugLogger.log("sign_text_failed err={}", t.toString());
                }
            }
        ));
        // The observer is told only about chat responses with non-blank text, and it runs before
        // the scheduled text write has happened.
        if (player != null && finalEvent.type == SignController.SignType.CHAT_RESPONSE
            && finalEvent.text1 != null && !finalEvent.text1.isBlank()) {
            spawnObserver.onSpawned(player, finalEvent);
        }

        debugLogger.log("spawned sign player={} type={} text='{}'",
            player == null ? "unknown" : player.m_36316_().getName(),
            finalEvent.type,
            truncateMessage(finalEvent.text1 == null ? "" : finalEvent.text1, 80));
        if (player != null) {
            SignLookBehindFollowUp.registerIfPrompt(level, player, finalEvent, signPos);
        }
        return true;
        } catch (Exception e) {
            debugLogger.log("sign_spawn_failed err={}", e.toString());
            return false;
        }
    }

    private static void updateSignText(
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            BlockState signState,
            SignController.SignEvent signEvent,
            DebugLogger debugLogger
    ) {
        // If the block entity is missing, the text is not applied and the sign is not registered
        // for observation.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity signEntity)) {
            debugLogger.log("missing_sign_entity pos={}", pos);
            return;
        }
        boolean applied = applySignText(level, pos, signState, signEntity, signEvent, debugLogger);
        if (applied && player != null) {
            SignObservationTracker.registerRenderedSign(level, player, pos, signEvent, signEntity);
        }
    }

    private static boolean applySignText(
            ServerLevel level,
            BlockPos pos,
            BlockState signState,
            SignBlockEntity signEntity,
            SignController.SignEvent signEvent,
            DebugLogger debugLogger
    ) {
        // The checks run in order and the first match wins. For example, "help i died" matches the
        // "died" rule and gets a red token rather than the pink help line. Wrapped layouts use 15
        // characters per line and at most 4 lines.
        if ("The anomaly is here.".equals(signEvent.text1)) {
            SignTextWriter.setLinesWithColoredTokenAndSync(level, pos, signState, signEntity,
                    SignTextLayout.wrapLines(signEvent.text1, 15, 4), "anomaly", 0xAA0000);
            return true;
        }
        if ("He's not nice...".equals(signEvent.text1)) {
            SignTextWriter.setTwoColorLineAndSync(level, pos, signState, signEntity,
                    "He's", 0xAA0000, " not nice...", 0x000000);
            return true;
        }
        // " die " needs spaces on both sides, so "dies" or a trailing "die" does not match it.
        if (signEvent.text1.contains("died") || signEvent.text1.contains(" die ")) {
            List<String> lines = SignTextLayout.wrapLines(signEvent.text1, 15, 4);
            SignTextWriter.setLinesWithColoredTokenAndSync(level, pos, signState, signEntity, lines,
                    signEvent.text1.contains("died") ? "died" : "die", 0xFF0000);
            return true;
        }
        if (signEvent.text1.startsWith("help ")) {
            SignTextWriter.setColoredSingleLineAndSync(level, pos, signState, signEntity, signEvent.text1, 0xFF69B4);
            return true;
        }
        if ("dont turn around".equals(signEvent.text1) || "look behind you".equals(signEvent.text1)) {
            SignTextWriter.setColoredSingleLineAndSync(level, pos, signState, signEntity, signEvent.text1, 0xFF0000);
            return true;
        }

        // The fallback joins text2 directly onto text1 with no separator before wrapping.
        String fullText = signEvent.text1 + (signEvent.text2 != null ? signEvent.text2 : "");
        List<String> lines = SignTextLayout.wrapLines(fullText, 15, 4);
        SignTextWriter.setPlainLinesWithGlowAndSync(level, pos, signState, signEntity, lines);
        debugLogger.log("sign_text_applied pos={} text='{}'", pos, truncateMessage(fullText, 100));
        return true;
    }

    /**
     * Search order is the preferred spot, then its 8 same-level neighbours (dx outer, dz inner,
     * each from -1 to 1), then one block above, then one below. Returns null if none are valid.
     */
    private static BlockPos findSuitableSignPosition(ServerLevel level, BlockPos preferred) {
        if (isValidSignPosition(level, preferred)) {
            return preferred;
        }

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos candidate = preferred.m_7918_(dx, 0, dz);
                if (isValidSignPosition(level, candidate)) {
                    return candidate;
                }
            }
        }

        BlockPos higher = preferred.m_7494_();
        if (isValidSignPosition(level, higher)) {
            return higher;
        }

        BlockPos lower = preferred.m_7495_();
        if (isValidSignPosition(level, lower)) {
            return lower;
        }

        return null;
    }

    /**
     * A valid spot needs a loadable chunk, y between -64 and 319, a current state passing either
     * placement test, and a non-air block below that passes m_60804_.
     */
    private static boolean isValidSignPosition(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            try {
                level.m_46865_(pos);
            } catch (Exception e) {
                return false;
            }
        }

        if (pos.m_123342_() < -64 || pos.m_123342_() > 319) {
            return false;
        }

        try {
            BlockState currentState = level.m_8055_(pos);
            BlockState belowState = level.m_8055_(pos.m_7495_());

            boolean canPlace = currentState.m_60795_() || currentState.m_247087_();
            boolean hasSupport = !belowState.m_60795_() && belowState.m_60804_(level, pos.m_7495_());

            return canPlace && hasSupport;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps maxLength - 3 characters and adds "...", so a limit of 80 yields 77 characters plus
     * "...".
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, maxLength - 3) + "...";
    }
}
