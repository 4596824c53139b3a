/*
 * Runs a timed, per-player scripted scene on the server. Each scene is keyed by player UUID in
 * ACTIVE_SCENES, created by start() and driven once per server tick from onServerTick using
 * elapsed = level game time minus the scene's start tick. During [1400, 1500) it records nearby
 * vanilla mobs' poses every tick, and block events log the player's placed and broken blocks.
 * During [1500, 1560) it replays those poses backwards, undoes the logged blocks, pushes the
 * player backwards and keeps a grayscale effect alive. Sky overrides follow their own windows, and
 * cleanup() undoes client-side effects when the scene ends or becomes invalid.
 */
package com.example.alexhorror;

import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.MoogCityEffectPacket;
import com.example.alexhorror.network.MoogCitySkyPacket;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoogCityController {
    /**
     * Public scene length; onServerTick ends and cleans up a scene once elapsed reaches this.
     */
    public static final long TRACK_DURATION_TICKS = 3220L;
    /**
     * Recording covers elapsed [1400, 1500), which is 100 ticks and matches
     * RECORDING_HISTORY_TICKS, so a full history spans the whole window.
     */
    private static final long RECORDING_START_TICKS = 1400L;
    /**
     * Rewind covers elapsed [1500, 1560), which is 60 ticks and gives REWIND_HISTORY_TICKS.
     */
    private static final long REWIND_START_TICKS = 1500L;
    private static final long REWIND_END_TICKS = 1560L;
    /**
     * Sky windows read by skyTime: night hold [974, 1058), fixed day [1058, 1170), then a day rush
     * over [1170, 1230).
     */
    static final long NIGHT_HOLD_START_TICKS = 974L;
    static final long NIGHT_HOLD_END_TICKS = 1058L;
    static final long DAY_RUSH_START_TICKS = 1170L;
    static final long DAY_RUSH_END_TICKS = 1230L;
    static final long SKY_NIGHT = 18000L;
    static final long SKY_DAY = 6000L;
    /**
     * Negative sentinel; applySky treats any negative value from skyTime as no override.
     */
    static final long NO_SKY_OVERRIDE = -1L;
    private static final int RECORDING_HISTORY_TICKS = 100;
    /**
     * Evaluates to 1560 - 1500 = 60, the number of rewind ticks and the number of snapshots
     * replayed per entity.
     */
    private static final int REWIND_HISTORY_TICKS = (int) (REWIND_END_TICKS - REWIND_START_TICKS);
    /**
     * Enable packets are resent every 10 ticks, each carrying a duration of 15, so each one
     * outlasts the gap to the next by 5 ticks.
     */
    private static final int GRAYSCALE_REFRESH_INTERVAL_TICKS = 10;
    private static final int GRAYSCALE_REFRESH_DURATION_TICKS = 15;
    /**
     * Music stop packets are resent on this interval for the whole scene, not just once at start.
     */
    private static final long MUSIC_SUPPRESS_INTERVAL_TICKS = 40L;
    private static final double PLAYER_REWIND_SPEED = 0.18D;
    /**
     * blockChanges is a FIFO capped at this size; the oldest change is dropped when a new one
     * arrives at the cap.
     */
    private static final int MAX_BLOCK_CHANGES = 32;
    /**
     * Used as the isolation radius in canTrigger and as the mob search radius while recording.
     */
    private static final double REWIND_ENTITY_RADIUS = 32.0D;
    /**
     * A ConcurrentHashMap lets onServerTick remove entries while iterating entrySet without a
     * ConcurrentModificationException.
     */
    private static final Map<UUID, Scene> ACTIVE_SCENES = new ConcurrentHashMap<>();

    private MoogCityController() {
    }

    /**
     * Refuses null players, players failing m_6084_ or passing m_5833_, and players already in a
     * scene. Otherwise it allows the scene when m_20194_ is null, when m_7416_ is at most 1, or
     * when EventDirector reports the player isolated within 32 blocks.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_() || ACTIVE_SCENES.containsKey(player.m_20148_())) return false;
        return player.m_20194_() == null || player.m_20194_().m_7416_() <= 1 || EventDirector.isPlayerIsolated(player, REWIND_ENTITY_RADIUS);
    }

    public static ControllerResult trigger(ServerPlayer player) {
        return canTrigger(player) ? start(player) : ControllerResult.failure("NOT_ELIGIBLE");
    }

    /**
     * Skips the m_20194_ and isolation condition of canTrigger and reports an existing scene as
     * ALREADY_ACTIVE instead of NOT_ELIGIBLE.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return ControllerResult.failure("NOT_ELIGIBLE");
        return ACTIVE_SCENES.containsKey(player.m_20148_()) ? ControllerResult.failure("ALREADY_ACTIVE") : start(player);
    }

    /**
     * Captures the current game time and dimension key; every later elapsed value and dimension
     * check is measured against these.
     */
    private static ControllerResult start(ServerPlayer player) {
        Scene scene = new Scene(player.m_9236_().m_46467_(), player.m_9236_().m_46472_());
        ACTIVE_SCENES.put(player.m_20148_(), scene);
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server scene_start player={} uuid={} startTick={} dim={} trackDuration={} rewindWindow={}..{} refreshEvery={} refreshLease={} note=grayscale should not start until rewind_start",
                player.m_6302_(), player.m_20148_(), scene.startTick, scene.dimension.m_135782_(), TRACK_DURATION_TICKS,
                REWIND_START_TICKS, REWIND_END_TICKS, GRAYSCALE_REFRESH_INTERVAL_TICKS, GRAYSCALE_REFRESH_DURATION_TICKS);
        // nextMusicSuppressTick starts at 0, so the first tick (elapsed 0) sends the stop packet
        // again and schedules the next one for elapsed 40.
        suppressVanillaMusic(player);
        playTrack(player);
        return ControllerResult.success();
    }

    /**
     * remove returns null for a player with no scene, so repeated calls run cleanup at most once.
     */
    public static void stop(ServerPlayer player) {
        if (player == null) return;
        Scene scene = ACTIVE_SCENES.remove(player.m_20148_());
        if (scene != null) cleanup(player, scene);
    }

    public static String status(ServerPlayer player) {
        Scene scene = player == null ? null : ACTIVE_SCENES.get(player.m_20148_());
        if (scene == null) return "inactive";
        // Clamped so a game time behind startTick reads as 0. For example, at elapsed 1520 the
        // result reports rewind=true and sky=-1.
        long elapsed = Math.max(0L, player.m_9236_().m_46467_() - scene.startTick);
        return "active elapsed=" + elapsed + "/" + TRACK_DURATION_TICKS + " rewind=" + (elapsed >= REWIND_START_TICKS && elapsed < REWIND_END_TICKS) + " sky=" + skyTime(elapsed);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done only in the END phase. Each scene runs in this order: removal checks, music
        // resend, recording, sky, rewind transitions, then rewind actions.
        if (event.phase != TickEvent.Phase.END || ACTIVE_SCENES.isEmpty()) return;
        for (Map.Entry<UUID, Scene> entry : ACTIVE_SCENES.entrySet()) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            // With no online player, no packets can be sent, so only the frozen mobs are restored.
            if (player == null) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server scene_removed reason=player_offline uuid={} rewindActive={} histories={} rewinding={} note=no player available, cannot send grayscale disable packet",
                        entry.getKey(), scene.rewindActive, scene.histories.size(), scene.rewindingEntities.size());
                restoreRewindEntities(scene);
                continue;
            }
            // A scene fails when the player fails m_6084_ or is in a different dimension than at
            // start; cleanup then sends the disable packets.
            if (!player.m_6084_() || player.m_9236_().m_46472_() != scene.dimension) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server scene_cleanup reason=invalid_target player={} alive={} currentDim={} expectedDim={} rewindActive={} note=cleanup will send explicit grayscale disable",
                        player.m_6302_(), player.m_6084_(), player.m_9236_().m_46472_().m_135782_(), scene.dimension.m_135782_(), scene.rewindActive);
                cleanup(player, scene);
                continue;
            }

            // Clamped to zero so a game time earlier than startTick cannot make elapsed negative.
            long elapsed = Math.max(0L, player.m_9236_().m_46467_() - scene.startTick);
            if (elapsed >= TRACK_DURATION_TICKS) {
                ACTIVE_SCENES.remove(entry.getKey());
                AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server scene_cleanup reason=track_complete player={} elapsed={} rewindActive={} note=cleanup will send explicit grayscale disable",
                        player.m_6302_(), elapsed, scene.rewindActive);
                cleanup(player, scene);
                continue;
            }
            if (elapsed >= scene.nextMusicSuppressTick) {
                suppressVanillaMusic(player);
                scene.nextMusicSuppressTick = elapsed + MUSIC_SUPPRESS_INTERVAL_TICKS;
            }
            // Recording runs before the rewind checks, so the tick at elapsed 1499 is the last
            // snapshot taken before prepareRewind reads the histories.
            if (elapsed >= RECORDING_START_TICKS && elapsed < REWIND_START_TICKS) recordNearbyEntities(player, scene, elapsed);
            applySky(player, scene, elapsed);

            boolean rewindNow = elapsed >= REWIND_START_TICKS && elapsed < REWIND_END_TICKS;
            // On the first rewind tick (elapsed 1500), histories become RewindingEntity replays.
            // nextGrayscaleRefreshTick is set to now so the first enable packet goes out in this
            // same tick.
            if (rewindNow && !scene.rewindActive) {
                scene.rewindActive = true;
                scene.nextGrayscaleRefreshTick = elapsed;
                prepareRewind(scene);
                AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server rewind_start player={} elapsed={} histories={} rewinding={} nextRefresh={} note=first grayscale enable will be sent this tick",
                        player.m_6302_(), elapsed, scene.histories.size(), scene.rewindingEntities.size(), scene.nextGrayscaleRefreshTick);
            } else if (!rewindNow && scene.rewindActive) {
                scene.rewindActive = false;
                restoreRewindEntities(scene);
                AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server rewind_end player={} elapsed={} note=sending explicit grayscale disable because cue window ended", player.m_6302_(), elapsed);
                sendGrayscale(player, false);
            }

            if (rewindNow) {
                if (elapsed >= scene.nextGrayscaleRefreshTick) {
                    AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server grayscale_refresh player={} elapsed={} nextRefreshBefore={} duration={} note=if client flickers exactly every {} ticks, refresh reloads are suspect",
                            player.m_6302_(), elapsed, scene.nextGrayscaleRefreshTick, GRAYSCALE_REFRESH_DURATION_TICKS, GRAYSCALE_REFRESH_INTERVAL_TICKS);
                    sendGrayscale(player, true);
                    scene.nextGrayscaleRefreshTick = elapsed + GRAYSCALE_REFRESH_INTERVAL_TICKS;
                }
                // undoTick runs 0..59 across the rewind window and drives both block undo and pose
                // replay.
                long undoTick = elapsed - REWIND_START_TICKS;
                forceBackwardMovement(player);
                undoBlocks(player.m_284548_(), scene, undoTick);
                replayEntityMovement(scene, undoTick);
            }
        }
    }

    /**
     * Queries living entities in the player's box inflated by 32. It then filters by eligibility
     * and by m_20280_ against 32 * 32 = 1024. The first sighting of an entity creates its
     * EntityHistory.
     */
    private static void recordNearbyEntities(ServerPlayer player, Scene scene, long elapsed) {
        double radiusSq = REWIND_ENTITY_RADIUS * REWIND_ENTITY_RADIUS;
        for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(REWIND_ENTITY_RADIUS))) {
            if (!isRewindEligible(entity, player) || entity.m_20280_(player) > radiusSq) continue;
            scene.histories.computeIfAbsent(entity.m_20148_(), ignored -> new EntityHistory(entity)).record(elapsed, new Snapshot(entity));
        }
    }

    /**
     * Only player placements during the recording window are logged. A multi-place logs every
     * replaced snapshot; otherwise only the event's single snapshot is logged.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Scene scene = recordingScene(player, event.getLevel());
        if (scene == null) return;
        // The cast holds because recordingScene returns a scene only when the level is a
        // ServerLevel.
        long elapsed = ((ServerLevel) event.getLevel()).m_46467_() - scene.startTick;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) rememberSnapshot(scene, elapsed, snapshot);
        } else rememberSnapshot(scene, elapsed, event.getBlockSnapshot());
    }

    /**
     * The block entity tag is read before the break happens, so the undo can restore the block's
     * contents as well as its state.
     */
    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        Scene scene = recordingScene(player, level);
        if (scene == null) return;
        long elapsed = level.m_46467_() - scene.startTick;
        BlockEntity blockEntity = level.m_7702_(event.getPos());
        CompoundTag tag = blockEntity == null ? null : blockEntity.m_187480_();
        rememberChange(scene, elapsed, event.getPos(), event.getState(), tag);
    }

    /**
     * Returns the scene only when the event's level is the player's current level and matches the
     * scene dimension. The scene must also exist, not be rewinding, and have elapsed inside [1400,
     * 1500); negative elapsed fails that range check.
     */
    private static Scene recordingScene(ServerPlayer player, LevelAccessor level) {
        if (!(level instanceof ServerLevel serverLevel) || player.m_9236_() != serverLevel) return null;
        Scene scene = ACTIVE_SCENES.get(player.m_20148_());
        if (scene == null || scene.rewindActive || serverLevel.m_46472_() != scene.dimension) return null;
        long elapsed = serverLevel.m_46467_() - scene.startTick;
        return elapsed >= RECORDING_START_TICKS && elapsed < REWIND_START_TICKS ? scene : null;
    }

    private static void rememberSnapshot(Scene scene, long elapsed, BlockSnapshot snapshot) {
        rememberChange(scene, elapsed, snapshot.getPos(), snapshot.getReplacedBlock(), snapshot.getTag());
    }

    /**
     * Stores m_7949_ of the position and m_6426_ of the tag rather than the objects passed in. At
     * 32 entries, index 0 (the oldest) is removed first.
     */
    private static void rememberChange(Scene scene, long elapsed, BlockPos pos, BlockState previous, CompoundTag tag) {
        if (scene.blockChanges.size() == MAX_BLOCK_CHANGES) scene.blockChanges.remove(0);
        scene.blockChanges.add(new BlockChange(elapsed, pos.m_7949_(), previous, tag == null ? null : tag.m_6426_()));
    }

    /**
     * Excludes the target, all players, entities failing m_6084_, non-Mob entities and entities
     * where m_20159_ or m_20160_ holds. It also excludes any type outside the minecraft namespace
     * and three specific vanilla types. The Mob requirement matters because RewindingEntity casts
     * to Mob.
     */
    private static boolean isRewindEligible(LivingEntity entity, ServerPlayer target) {
        if (entity == target || entity instanceof ServerPlayer || !entity.m_6084_() || !(entity instanceof Mob) || entity.m_20159_() || entity.m_20160_()) return false;
        if (!"minecraft".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_())) return false;
        EntityType<?> type = entity.m_6095_();
        return type != EntityType.f_20565_ && type != EntityType.f_20496_ && type != EntityType.f_217015_;
    }

    /**
     * Runs once per scene. Only mobs passing m_6084_ with at least 60 contiguous snapshots are
     * replayed. The list keeps the last 60 oldest-first: with 100 snapshots for elapsed 1400..1499
     * it keeps 1440..1499. Each mob is frozen as soon as it is added.
     */
    private static void prepareRewind(Scene scene) {
        if (scene.rewindPrepared) return;
        scene.rewindPrepared = true;
        for (EntityHistory history : scene.histories.values()) {
            if (!history.entity.m_6084_() || history.snapshots.size() < REWIND_HISTORY_TICKS) continue;
            List<Snapshot> ordered = new ArrayList<>(history.snapshots);
            List<Snapshot> reversed = new ArrayList<>(ordered.subList(ordered.size() - REWIND_HISTORY_TICKS, ordered.size()));
            RewindingEntity rewinding = new RewindingEntity(history.entity, reversed);
            scene.rewindingEntities.put(history.entity.m_20148_(), rewinding);
            rewinding.freeze();
        }
    }

    /**
     * Maps a change's elapsed time to the rewind tick that undoes it, so the newest changes come
     * back first. Change at 1499: 1500-1499=1, so (0)*60/100 = 0. Change at 1450: 50, so 49*60/100
     * = 29. Change at 1400: 100, so 99*60/100 = 59, the last rewind tick.
     */
    static long blockUndoTick(long changeElapsed) {
        long historyElapsed = REWIND_START_TICKS - changeElapsed;
        long clamped = Math.min(Math.max(historyElapsed, 1L), RECORDING_HISTORY_TICKS);
        return (clamped - 1L) * REWIND_HISTORY_TICKS / RECORDING_HISTORY_TICKS;
    }

    /**
     * Walks the oldest-first snapshot list backwards: undoTick 0 gives index 59 (newest pose) and
     * undoTick 59 gives index 0 (oldest).
     */
    private static void replayEntityMovement(Scene scene, long undoTick) {
        int index = REWIND_HISTORY_TICKS - 1 - (int) undoTick;
        if (index < 0) return;
        for (RewindingEntity rewinding : scene.rewindingEntities.values()) rewinding.apply(index);
    }

    /**
     * Iterates newest to oldest. When two changes at one position map to the same undo tick, the
     * older one is applied last and its earlier state wins. The undone flag keeps each change from
     * being applied twice.
     */
    private static void undoBlocks(ServerLevel level, Scene scene, long undoTick) {
        for (int i = scene.blockChanges.size() - 1; i >= 0; i--) {
            BlockChange change = scene.blockChanges.get(i);
            if (change.undone || blockUndoTick(change.elapsed) != undoTick) continue;
            change.undone = true;
            level.m_7731_(change.pos, change.previous, 2);
            // A stored tag is loaded into the block entity now at that position, then m_6596_ is
            // called on it.
            if (change.tag != null) {
                BlockEntity blockEntity = level.m_7702_(change.pos);
                if (blockEntity != null) {
                    blockEntity.m_142466_(change.tag.m_6426_());
                    blockEntity.m_6596_();
                }
            }
        }
    }

    /**
     * Clearing the map makes later calls no-ops, so running both rewind_end and cleanup does not
     * restore twice.
     */
    private static void restoreRewindEntities(Scene scene) {
        for (RewindingEntity rewinding : scene.rewindingEntities.values()) rewinding.restore();
        scene.rewindingEntities.clear();
    }

    /**
     * Sets horizontal motion opposite to m_20154_ scaled by 0.18 and keeps the current vertical
     * component, so the player drifts backwards every rewind tick.
     */
    private static void forceBackwardMovement(ServerPlayer player) {
        Vec3 facing = player.m_20154_();
        Vec3 current = player.m_20184_();
        player.m_20334_(-facing.f_82479_ * PLAYER_REWIND_SPEED, current.f_82480_, -facing.f_82481_ * PLAYER_REWIND_SPEED);
        player.f_19864_ = true;
    }

    /**
     * Night hold returns 18000 and the following window returns 6000. The rush then climbs
     * linearly from day to 18000: at 1170 progress=1 gives 6000 + 12000*1/60 = 6200, and at 1229
     * progress=60 gives 18000. Any other time returns -1.
     */
    static long skyTime(long elapsed) {
        if (elapsed >= NIGHT_HOLD_START_TICKS && elapsed < NIGHT_HOLD_END_TICKS) return SKY_NIGHT;
        if (elapsed >= NIGHT_HOLD_END_TICKS && elapsed < DAY_RUSH_START_TICKS) return SKY_DAY;
        if (elapsed >= DAY_RUSH_START_TICKS && elapsed < DAY_RUSH_END_TICKS) {
            long progress = elapsed - DAY_RUSH_START_TICKS + 1L;
            long total = DAY_RUSH_END_TICKS - DAY_RUSH_START_TICKS;
            return SKY_DAY + (SKY_DAY * 2 * progress / total);
        }
        return NO_SKY_OVERRIDE;
    }

    /**
     * Sends only when the value changes, so the constant 6000 across [1058, 1170) goes out once.
     * On leaving an override, it sends the level's m_46468_ with the override flag false.
     */
    private static void applySky(ServerPlayer player, Scene scene, long elapsed) {
        long sky = skyTime(elapsed);
        if (sky >= 0L) {
            scene.skyOverride = true;
            if (sky == scene.lastSkySent) return;
            scene.lastSkySent = sky;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoogCitySkyPacket(sky, true));
        } else if (scene.skyOverride) {
            scene.skyOverride = false;
            scene.lastSkySent = NO_SKY_OVERRIDE;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoogCitySkyPacket(player.m_284548_().m_46468_(), false));
        }
    }

    /**
     * Played at the player's position at start, with volume and pitch 1 and a seed from m_217043_.
     */
    private static void playTrack(ServerPlayer player) {
        Holder<SoundEvent> sound = BuiltInRegistries.f_256894_.m_263177_((SoundEvent) ModSounds.MOOGCITY_CURSED.get());
        player.f_8906_.m_9829_(new ClientboundSoundPacket(sound, SoundSource.RECORDS, player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.0F, 1.0F, player.m_217043_().m_188505_()));
    }

    /**
     * A null sound id with the MUSIC source targets the whole music category.
     */
    private static void suppressVanillaMusic(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
    }

    /**
     * Restores mobs, stops the track, disables grayscale and releases the sky if it is overridden.
     * The disable packet is sent even if rewind never began.
     */
    private static void cleanup(ServerPlayer player, Scene scene) {
        restoreRewindEntities(scene);
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(BuiltInRegistries.f_256894_.m_7981_((SoundEvent) ModSounds.MOOGCITY_CURSED.get()), SoundSource.RECORDS));
        sendGrayscale(player, false);
        if (scene.skyOverride) {
            scene.skyOverride = false;
            scene.lastSkySent = NO_SKY_OVERRIDE;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoogCitySkyPacket(player.m_284548_().m_46468_(), false));
        }
    }

    private static void sendGrayscale(ServerPlayer player, boolean enabled) {
        // Disable packets carry a duration of 0; enable packets carry the 15-tick lease.
        int durationTicks = enabled ? GRAYSCALE_REFRESH_DURATION_TICKS : 0;
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] server send_packet player={} enabled={} durationTicks={} gameTime={} note=enabled packets should repeat only during rewind; disabled should appear at cue end or cleanup",
                player.m_6302_(), enabled, durationTicks, player.m_9236_().m_46467_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoogCityEffectPacket(enabled, durationTicks));
    }

    /**
     * Mutable per-scene state, updated only by onServerTick and the block event handlers.
     * rewindActive toggles with the window, while rewindPrepared ensures histories are converted
     * once.
     */
    private static final class Scene {
        private final long startTick;
        private final ResourceKey<Level> dimension;
        private final Map<UUID, EntityHistory> histories = new HashMap<>();
        private final Map<UUID, RewindingEntity> rewindingEntities = new HashMap<>();
        private final List<BlockChange> blockChanges = new ArrayList<>();
        private long nextMusicSuppressTick;
        private long nextGrayscaleRefreshTick;
        /**
         * Last sky value sent, used to suppress duplicate sky packets; reset to the sentinel
         * whenever the override is released.
         */
        private long lastSkySent = NO_SKY_OVERRIDE;
        private boolean rewindActive;
        private boolean rewindPrepared;
        private boolean skyOverride;

        private Scene(long startTick, ResourceKey<Level> dimension) {
            this.startTick = startTick;
            this.dimension = dimension;
        }
    }

    /**
     * Per-entity pose history holding at most 100 snapshots of consecutive ticks.
     */
    private static final class EntityHistory {
        private final LivingEntity entity;
        private final Deque<Snapshot> snapshots = new ArrayDeque<>(RECORDING_HISTORY_TICKS);
        private long lastRecordedElapsed = -1L;

        private EntityHistory(LivingEntity entity) {
            this.entity = entity;
        }

        private void record(long elapsed, Snapshot snapshot) {
            // A skipped tick clears the history, so only an unbroken run survives. For example,
            // last 1420 then 1425 clears it, and a mob that briefly left the radius must build up
            // 60 fresh ticks to be replayed.
            if (lastRecordedElapsed >= 0L && elapsed != lastRecordedElapsed + 1L) snapshots.clear();
            if (snapshots.size() == RECORDING_HISTORY_TICKS) snapshots.removeFirst();
            snapshots.addLast(snapshot);
            lastRecordedElapsed = elapsed;
        }
    }

    private record Snapshot(double x, double y, double z, float yaw, float pitch, float headYaw) {
        private Snapshot(LivingEntity entity) {
            this(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_(), entity.m_6080_());
        }
    }

    /**
     * wasNoAi is read in the constructor, before freeze sets m_21557_ to true, so restore can put
     * back the mob's own earlier value.
     */
    private static final class RewindingEntity {
        private final LivingEntity entity;
        private final List<Snapshot> snapshots;
        private final boolean wasNoAi;

        private RewindingEntity(LivingEntity entity, List<Snapshot> snapshots) {
            this.entity = entity;
            this.snapshots = snapshots;
            this.wasNoAi = ((Mob) entity).m_21525_();
        }

        private void freeze() {
            Mob mob = (Mob) entity;
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21557_(true);
            mob.m_20256_(Vec3.f_82478_);
        }

        /**
         * Out-of-range indexes and mobs failing m_6084_ are skipped. Motion is zeroed after each
         * pose is set so the mob does not drift between replay steps.
         */
        private void apply(int index) {
            if (!entity.m_6084_() || index < 0 || index >= snapshots.size()) return;
            Snapshot snapshot = snapshots.get(index);
            entity.m_6034_(snapshot.x, snapshot.y, snapshot.z);
            entity.m_146922_(snapshot.yaw);
            entity.m_146926_(snapshot.pitch);
            entity.m_5616_(snapshot.headYaw);
            entity.m_20256_(Vec3.f_82478_);
            entity.f_19864_ = true;
        }

        /**
         * Mobs failing m_6084_ are left as they are; others get their saved m_21557_ value back
         * with motion zeroed.
         */
        private void restore() {
            if (!entity.m_6084_()) return;
            Mob mob = (Mob) entity;
            mob.m_21557_(wasNoAi);
            mob.m_20256_(Vec3.f_82478_);
            mob.f_19864_ = true;
        }
    }

    /**
     * One logged block change: the state and optional tag to put back, and the elapsed time that
     * blockUndoTick turns into its undo tick.
     */
    private static final class BlockChange {
        private final long elapsed;
        private final BlockPos pos;
        private final BlockState previous;
        private final CompoundTag tag;
        private boolean undone;

        private BlockChange(long elapsed, BlockPos pos, BlockState previous, CompoundTag tag) {
            this.elapsed = elapsed;
            this.pos = pos;
            this.previous = previous;
            this.tag = tag;
        }
    }
}
