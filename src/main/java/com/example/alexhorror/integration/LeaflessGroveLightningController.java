package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches for players in the {@code watching:leafless_grove} structure during the midnight window.
 * When one is found, lightning is summoned at the top of every log column inside the structure's
 * bounding box, a limited number of strikes per server tick.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LeaflessGroveLightningController {

    /** Start of the midnight window (day time, inclusive). */
    static final long MIDNIGHT_START = 17_500L;

    /** End of the midnight window (day time, inclusive). */
    static final long MIDNIGHT_END = 20_000L;

    /**
     * 6 in-game days (6 × 24000 ticks). The next strike cannot fire until this many
     * game ticks have passed since the last one.
     */
    private static final long COOLDOWN_TICKS = 6L * 24_000L;

    /**
     * Example: a box top at Y 80 starts the scan at Y 128, or lower if the build height is reached
     * first.
     */
    private static final int MAX_SCAN_DEPTH = 48; // blocks above structure top-Y where scanning starts
    /**
     * Example: 120 treetops take three ticks, dispatched as 50, 50 and 20.
     */
    private static final int STRIKES_PER_TICK = 50; // lightning bolts dispatched per server tick

    /**
     * Holds positions for one level at a time; pendingLevel is cleared once the queue empties.
     */
    private static final Deque<BlockPos> pendingStrikes = new ArrayDeque<>();
    private static ServerLevel pendingLevel = null;

    /**
     * -1 means never fired, and while it stays -1 the cooldown check is skipped.
     */
    private static long lastFireTick = -1L;
    private static long lastFireDay  = -1L;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so this runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129783_();

        // Continue draining the queue from a previous tick
        if (!pendingStrikes.isEmpty() && pendingLevel != null) {
            int dispatched = 0;
            while (!pendingStrikes.isEmpty() && dispatched < STRIKES_PER_TICK) {
                BlockPos pos = pendingStrikes.poll();
                summonLightningAt(pendingLevel, pos);
                dispatched++;
            }
            if (pendingStrikes.isEmpty()) {
                AlexHorrorMod.LOGGER.info("[LeaflessGrove] All lightning strikes dispatched.");
                pendingLevel = null;
            }
            return;
        }

        // Time within the day, 0 to 23999; the window 17500 to 20000 is inclusive at both ends.
        long dayTime  = level.m_46468_() % 24_000L;
        long gameTime = level.m_46467_();

        // Only act during the midnight window
        if (dayTime < MIDNIGHT_START || dayTime > MIDNIGHT_END) {
            return;
        }

        // Once per in-game day
        long currentDay = gameTime / 24_000L;
        if (currentDay == lastFireDay) {
            return;
        }

        // 6-day cooldown between strikes
        if (lastFireTick >= 0L && (gameTime - lastFireTick) < COOLDOWN_TICKS) {
            AlexHorrorMod.LOGGER.debug("[LeaflessGrove] Cooldown active — {}t remaining.",
                    COOLDOWN_TICKS - (gameTime - lastFireTick));
            return;
        }

        for (ServerPlayer player : level.m_6907_()) {
            // Players holding an open Midnight Grove invitation are never used to trigger the
            // strikes.
            if (MidnightGroveMeetingController.hasOpenInvitation(player)) continue;

            StructureStart start = findLeaflessGroveStart(player, level);
            if (start == null) continue;

            AlexHorrorMod.LOGGER.info(
                    "[LeaflessGrove] Midnight! Player '{}' is inside Leafless Grove. Scanning bounds {}.",
                    player.m_7755_().getString(),
                    start.m_73601_());

            ControllerResult result = queueStrikes(level, start);
            if (result.success) {
                lastFireTick = gameTime;
                lastFireDay  = currentDay;
                AlexHorrorMod.LOGGER.info("[LeaflessGrove] Queued {} strike(s) at {} per tick. Cooldown started.",
                        pendingStrikes.size(), STRIKES_PER_TICK);
            } else {
                AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Strike queue failed: {}", result.reason);
            }
            // Stops after the first player inside a grove even on failure; a failure leaves
            // lastFire* unchanged, so the next tick retries.
            break; // one summoning per night
        }
    }

    /**
     * Debug trigger: queues lightning strikes in the Leafless Grove the player is inside.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        ServerLevel level = player.m_284548_();

        AlexHorrorMod.LOGGER.info("[LeaflessGrove] Debug trigger invoked by '{}'.",
                player.m_7755_().getString());

        StructureStart start = findLeaflessGroveStart(player, level);
        if (start == null) {
            String msg = "Player is not inside a Leafless Grove structure. Stand inside one first.";
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] forceTrigger failed: {}", msg);
            return ControllerResult.failure(msg);
        }

        // Clearing stops a debug run from appending to an in-progress queue; this path does not
        // start the cooldown.
        pendingStrikes.clear();
        ControllerResult result = queueStrikes(level, start);
        if (result.success) {
            AlexHorrorMod.LOGGER.info("[LeaflessGrove] Debug: queued {} strike(s) at {} per tick.",
                    pendingStrikes.size(), STRIKES_PER_TICK);
        } else {
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Debug queue failed: {}", result.reason);
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Internal logic
    // -----------------------------------------------------------------------

    static final ResourceLocation LEAFLESS_GROVE_RL =
            new ResourceLocation("watching", "leafless_grove");

    /**
     * Returns the Leafless Grove StructureStart that contains the player's current block
     * position (horizontally), or null if the player is not inside one.
     *
     * Iterates only the 21×21 chunk neighbourhood around the player (max 441 chunks), skipping
     * chunks that are not loaded, and checks each chunk's structure starts for our structure ID.
     */
    static StructureStart findLeaflessGroveStart(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos = player.m_20183_();
        ChunkPos playerChunk = new ChunkPos(playerPos);
        Registry<Structure> reg = level.m_9598_().m_175515_(Registries.f_256944_);
        // Only starts recorded in chunks within 10 chunks (about 160 blocks) of the player are
        // found.
        final int chunkRadius = 10; // 21×21 = 441 chunks at most

        for (int cx = playerChunk.f_45578_ - chunkRadius; cx <= playerChunk.f_45578_ + chunkRadius; cx++) {
            for (int cz = playerChunk.f_45579_ - chunkRadius; cz <= playerChunk.f_45579_ + chunkRadius; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;

                for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
                    ResourceLocation loc = reg.m_7981_(entry.getKey());
                    if (loc != null && loc.equals(LEAFLESS_GROVE_RL)) {
                        StructureStart start = entry.getValue();
                        if (start == null || !start.m_73603_()) continue;
                        BoundingBox bb = start.m_73601_();
                        // Horizontal test only, inclusive on both edges; the player's Y is
                        // ignored.
                        if (bb.m_162395_() <= playerPos.m_123341_() && playerPos.m_123341_() <= bb.m_162399_()
                                && bb.m_162398_() <= playerPos.m_123343_() && playerPos.m_123343_() <= bb.m_162401_()) {
                            AlexHorrorMod.LOGGER.debug("[LeaflessGrove] Player '{}' confirmed inside bounds {}.",
                                    player.m_7755_().getString(), bb);
                            return start;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans the structure bounding box for log-column treetops and queues them as lightning strike
     * positions. Returns a failure result if the list is empty.
     */
    private static ControllerResult queueStrikes(ServerLevel level, StructureStart start) {
        BoundingBox bb = start.m_73601_();
        List<BlockPos> treetops = findTreetopsInBounds(level, bb);

        if (treetops.isEmpty()) {
            return ControllerResult.failure(
                    "No log-column treetops found inside structure bounds " + bb + ".");
        }

        AlexHorrorMod.LOGGER.info("[LeaflessGrove] Found {} treetop(s) inside bounds {}. Queueing.",
                treetops.size(), bb);
        // Appends; on the tick path the queue is always empty here because draining returns early.
        pendingStrikes.addAll(treetops);
        pendingLevel = level;
        return ControllerResult.success();
    }

    /**
     * Marks a strike as fired at {@code gameTime}, starting the cooldown.
     */
    static void markStruck(long gameTime) {
        lastFireTick = gameTime;
        lastFireDay  = gameTime / 24_000L;
    }

    /**
     * Returns the highest log block in each (x, z) column inside {@code bb}.
     * Columns are scanned downward from {@code MAX_SCAN_DEPTH} blocks above the box top
     * to 4 blocks below its bottom, clamped to the level's build height.
     */
    static List<BlockPos> findTreetopsInBounds(ServerLevel level, BoundingBox bb) {
        List<BlockPos> tops = new ArrayList<>();

        int startY    = Math.min(level.m_151558_() - 1, bb.m_162400_() + MAX_SCAN_DEPTH);
        // Scans down to 4 blocks below the box bottom, but never below the level's minimum Y.
        int minScanY  = Math.max(level.m_141937_(), bb.m_162396_() - 4);

        for (int x = bb.m_162395_(); x <= bb.m_162399_(); x++) {
            for (int z = bb.m_162398_(); z <= bb.m_162401_(); z++) {
                for (int y = startY; y >= minScanY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);

                    // Never traverse or strike chunks that are not loaded.
                    // Aborting the whole column is correct: all positions below are in the
                    // same chunk and would fail the same check.
                    if (!level.m_46749_(pos)) break;

                    // A non-log block moves the scan one block down the same column.
                    if (!level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) continue;

                    // Highest log of this column found — it is only a valid treetop if the
                    // block directly above it is not another log
                    BlockPos above = pos.m_7494_();
                    // Since scanning runs downward, a log directly above is only possible when
                    // this log sits at startY.
                    if (!level.m_8055_(above).m_204336_(BlockTags.f_13106_)) {
                        tops.add(pos);
                    }
                    // The column ends at its first log whether or not it was added, so at most one
                    // treetop is kept per column.
                    break; // no need to keep scanning down this column
                }
            }
        }

        return tops;
    }

    /**
     * Summons a {@link LightningBolt} entity one block above the treetop at {@code pos}.
     */
    private static void summonLightningAt(ServerLevel level, BlockPos pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // A failed creation skips only this position; the rest of the queue is still dispatched.
        if (bolt == null) {
            AlexHorrorMod.LOGGER.warn("[LeaflessGrove] Failed to create LightningBolt at {}.", pos);
            return;
        }
        // Centred on the block, one block above the log.
        bolt.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
        bolt.m_20874_(false); // real damage and fire
        level.m_7967_(bolt);
        AlexHorrorMod.LOGGER.debug("[LeaflessGrove] Struck ({}, {}, {}).",
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
