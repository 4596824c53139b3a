package com.example.alexhorror.worldgen;

import com.example.alexhorror.AlexHorrorMod;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets the lived-in-house structure appear in terrain that was generated before, using the
 * structure set's own placement rule for which chunks qualify.
 *
 * Already-generated chunks that would hold a start are queued on load and placed once no player
 * is near. The whole house either lands as one structure start or nothing does. To avoid
 * placing over player builds, the footprint must contain no block entities and its ground
 * height must stay close to the generator's natural height.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LivedInHouseBackfill {
    private static final ResourceLocation ID =
            new ResourceLocation("alexhorror", "lived_in_house");
    private static final int CHECK_INTERVAL_TICKS = 20;
    /** Distance within which a player blocks a placement. */
    private static final double HIDDEN_DISTANCE = 64.0;
    /** Max allowed height difference between the current surface and the generator's natural
     *  surface at the sampled points. */
    private static final int MAX_GROUND_CHANGE = 2;

    /**
     * One queue of packed chunk coordinates per level. Concurrent maps and sets let the tick loop
     * remove entries while iterating as loads add to them.
     */
    private static final Map<ServerLevel, Set<Long>> PENDING = new ConcurrentHashMap<>();

    private LivedInHouseBackfill() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Newly generated chunks are skipped, since only earlier land is filled in. Only full
        // chunks of a server level are queued.
        if (event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        Structure structure = structure(level);
        StructureSet set = level.m_9598_().m_175515_(Registries.f_256998_).m_7745_(ID);
        // A chunk that already holds the start is never queued.
        if (structure == null || set == null || chunk.m_213652_(structure) != null) {
            return;
        }
        ChunkPos pos = chunk.m_7697_();
        // Uses the structure set's own placement rule, so only chunks where normal generation
        // could have started the house are queued.
        if (!set.f_210004_().m_255071_(level.m_7726_().m_255415_(),
                pos.f_45578_, pos.f_45579_)) {
            return;
        }
        // A set, so a chunk loaded several times is queued once.
        PENDING.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet()).add(pos.m_45588_());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts once per tick, at END, and only when game time is a multiple of
        // CHECK_INTERVAL_TICKS.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        Set<Long> pending = PENDING.get(level);
        if (pending == null || pending.isEmpty()) {
            return;
        }
        for (var it = pending.iterator(); it.hasNext(); ) {
            ChunkPos pos = new ChunkPos(it.next());
            if (!level.m_7232_(pos.f_45578_, pos.f_45579_)) {
                it.remove(); // unloaded again; the next load re-registers it
                continue;
            }
            if (playerNear(level, pos)) {
                continue; // keep waiting, someone is watching
            }
            // Dequeued before placing, so a spot that fails or is skipped is not retried until its
            // chunk loads again.
            it.remove();
            tryPlace(level, pos);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /** Places every house queued for this level now, even with a player near; the number of spots tried. */
    public static int placeQueuedNow(ServerLevel level) {
        // The whole queue is taken, so these spots are tried once here and never again by the tick
        // loop.
        Set<Long> pending = PENDING.remove(level);
        if (pending == null) {
            return 0;
        }
        for (long chunk : pending) {
            tryPlace(level, new ChunkPos(chunk));
        }
        // Counts spots tried, not houses placed. A spot rejected inside tryPlace still counts.
        return pending.size();
    }

    private static void tryPlace(ServerLevel level, ChunkPos pos) {
        Structure structure = structure(level);
        // Checked again because the spot may have changed since it was queued.
        if (structure == null || level.m_6325_(pos.f_45578_, pos.f_45579_).m_213652_(structure) != null) {
            return; // already has a start, or the structure is missing
        }
        ChunkGenerator generator = level.m_7726_().m_8481_();
        StructureStart start = structure.m_226596_(
                level.m_9598_(), generator, generator.m_62218_(),
                level.m_7726_().m_214994_(), level.m_215082_(),
                level.m_7328_(), pos, 0, level, structure.m_226559_()::m_203333_);
        if (!start.m_73603_()) {
            return; // no valid start at this spot
        }
        BoundingBox box = start.m_73601_();
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: block
        // -1 is chunk -1, block 16 is chunk 1.
        ChunkPos min = new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4);
        ChunkPos max = new ChunkPos(box.m_162399_() >> 4, box.m_162401_() >> 4);

        // Check every affected chunk before writing anything — all or nothing, and a built-on
        // area anywhere in the footprint cancels the whole house, not just its own slice.
        for (int cx = min.f_45578_; cx <= max.f_45578_; cx++) {
            for (int cz = min.f_45579_; cz <= max.f_45579_; cz++) {
                if (!level.m_7232_(cx, cz)) {
                    return; // part of the footprint is not loaded
                }
                if (looksBuilt(level, level.m_6325_(cx, cz), box, generator)) {
                    AlexHorrorMod.LOGGER.info("[LivedInHouse] backfill skipped at {}: the spot looks built on",
                            box.m_162394_());
                    return;
                }
            }
        }
        // Reached only when every footprint chunk is loaded and passed looksBuilt, so no write
        // happens for a rejected house.
        for (int cx = min.f_45578_; cx <= max.f_45578_; cx++) {
            for (int cz = min.f_45579_; cz <= max.f_45579_; cz++) {
                ChunkPos chunkPos = new ChunkPos(cx, cz);
                // Place the part of the start that falls into this chunk, full build height.
                start.m_226850_(level, level.m_215010_(), generator, level.m_213780_(),
                        new BoundingBox(chunkPos.m_45604_(), level.m_141937_(), chunkPos.m_45605_(),
                                chunkPos.m_45608_(), level.m_151558_(), chunkPos.m_45609_()),
                        chunkPos);
                ChunkAccess chunk = level.m_6325_(cx, cz);
                chunk.m_213843_(structure, pos.m_45588_());
                chunk.m_8092_(true);
            }
        }
        // Register the start in its origin chunk so it is known like a worldgen start.
        level.m_6325_(pos.f_45578_, pos.f_45579_).m_213792_(structure, start);
        AlexHorrorMod.LOGGER.info("[LivedInHouse] backfilled a house into existing land at {}", box.m_162394_());
    }

    /** Any block entity inside the footprint counts as a build; ground that has risen or fallen
     *  away from the generator's natural height at the corners of the footprint's slice of this
     *  chunk means the land was reshaped. */
    private static boolean looksBuilt(ServerLevel level, ChunkAccess chunk, BoundingBox box,
                                      ChunkGenerator generator) {
        // A block entity anywhere in the box counts, at any height inside it.
        for (BlockPos blockPos : chunk.m_5928_()) {
            if (box.m_71051_(blockPos)) {
                return true;
            }
        }
        ChunkPos chunkPos = chunk.m_7697_();
        // Corners of the footprint's part of this chunk: up to four sample columns, fewer distinct
        // ones when that part is one block wide.
        for (int x : new int[]{Math.max(box.m_162395_(), chunkPos.m_45604_()),
                Math.min(box.m_162399_(), chunkPos.m_45608_())}) {
            for (int z : new int[]{Math.max(box.m_162398_(), chunkPos.m_45605_()),
                    Math.min(box.m_162401_(), chunkPos.m_45609_())}) {
                int real = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1; // y of the top block
                int natural = generator.m_223235_(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                        level, level.m_7726_().m_214994_());
                // Example: natural 64 allows a top block from 62 to 66. A top block at 61 or 67
                // counts as reshaped land.
                if (Math.abs(real - natural) > MAX_GROUND_CHANGE) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean playerNear(ServerLevel level, ChunkPos pos) {
        double x = pos.m_151390_();
        double z = pos.m_151393_();
        // Only horizontal distance counts. The squared distance is compared with 64 * 64 = 4096,
        // so no square root is needed.
        return level.m_6907_().stream().anyMatch(p -> !p.m_5833_()
                && (p.m_20185_() - x) * (p.m_20185_() - x) + (p.m_20189_() - z) * (p.m_20189_() - z) < HIDDEN_DISTANCE * HIDDEN_DISTANCE);
    }

    private static Structure structure(ServerLevel level) {
        return level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ID);
    }
}
