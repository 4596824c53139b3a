/*
 * Plays a per-player ambient crying sound from a hidden spot in a cave and keeps one
 * PlayerCryState per player UUID in the static STATES map. onServerTick runs tickPlayer for every
 * online player once every CHECK_INTERVAL_TICKS ticks. tickPlayer either advances an active cry
 * (one delayed replay, then stops on leaving the cave, on reaching the cutoff distance or when its
 * time runs out) or rolls a small chance to start a new one. A start picks an anchor with
 * pickAnchor, falls back to pickAnchorLoose, calls startCry, then may ask CaveFindController to
 * spawn at the same anchor. debugStartFor, forceTrigger and debugStopFor reach the same state from
 * outside the tick loop, and onLogout drops a player's entry.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveCryingController {
    /**
     * Chance that a started cry also tries a CaveFind spawn: a roll of 0.80 or less tries it, so
     * about 80% of starts do; the "debug" context replaces this with 1.0.
     */
    private static final float CAVE_FIND_SPAWN_CHANCE = 0.80F;
    /**
     * With tickCounter reset to 0 after each check, tickPlayer runs on every 20th END phase, which
     * is once per second at the standard 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Anchors are sampled 18 to 38 blocks away horizontally, and pickAnchor accepts a final spot
     * only if its 3D distance is within 17 to 39.
     */
    private static final double ANCHOR_MIN_DISTANCE = 18.0D;
    private static final double ANCHOR_MAX_DISTANCE = 38.0D;
    /**
     * Reaching the anchor ends the cry: a 3D distance of 9 or less, or a horizontal distance of 9
     * or less with at most 10 blocks of height difference.
     */
    private static final double CUT_OFF_DISTANCE = 9.0D;
    /**
     * Passed to the sound packet as its volume.
     */
    private static final float PLAY_VOLUME = 2.2F;
    // Tuning: cambia solo se vuoi timbro piu acuto/grave.
    private static final float PLAY_PITCH = 1.0F;

    /**
     * Length of the active window in wall-clock milliseconds. When it runs out, tickPlayer
     * deactivates the state without sending a stop packet.
     */
    private static final long SOUND_DURATION_MS = 40000L;
    /**
     * Normal cooldown range, both ends included: nextLong(70000, 120001) gives between 70 and 120
     * seconds.
     */
    private static final long COOLDOWN_MIN_MS = 70000L;
    private static final long COOLDOWN_MAX_MS = 120000L;
    /**
     * startCry schedules one replay this many ticks after the start. tickPlayer only checks on its
     * 20-tick cadence, so a cry started at tick 1000 sets 1006 but replays at the next check near
     * tick 1020.
     */
    private static final int START_REPLAY_DELAY_TICKS = 6;
    /**
     * Each check that passes every gate starts a cry when nextFloat() is 0.06 or less, so on
     * average a start comes after about 17 checks (1 / 0.06).
     */
    private static final float START_CHANCE_PER_CHECK = 0.06F;
    /**
     * While false, log() prints nothing; the direct AlexHorrorMod.LOGGER.info calls are not
     * affected by it.
     */
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Used only for the stop packets. The play packet gets its sound from ModSounds.ALEX_CRYING
     * through the registry.
     */
    private static final ResourceLocation ALEX_CRYING_ID = new ResourceLocation("alexhorror", "alex_crying");
    /**
     * Entries are created lazily with computeIfAbsent by the tick, trigger and debug paths, and
     * are removed only in onLogout.
     */
    private static final Map<UUID, PlayerCryState> STATES = new HashMap<>();

    /**
     * One counter shared by all players, not one per player.
     */
    private static int tickCounter = 0;

    private CaveCryingController() {
    }

    /**
     * Debug start: unlike forceTrigger it skips the m_7500_/m_5833_ checks, the cooldown, the
     * waiting-Alex check and the EventDirector gate, restarts a cry that is already running, and
     * always attempts the CaveFind spawn.
     */
    public static ControllerResult debugStartFor(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            AlexHorrorMod.LOGGER.info("[CaveCry] debugStart rejected reason=invalid_player");
            return ControllerResult.failure("invalid_player");
        }
        // Only the dimension whose key equals Level.f_46428_ is accepted; every other one fails as
        // not_overworld.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            AlexHorrorMod.LOGGER.info("[CaveCry] debugStart rejected player={} reason=not_overworld dim={}", player.m_36316_().getName(), player.m_9236_().m_46472_().m_135782_());
            return ControllerResult.failure("not_overworld");
        }
        if (!AlexWorldContext.isInCave(player)) {
            AlexHorrorMod.LOGGER.info("[CaveCry] debugStart rejected player={} reason=not_in_cave pos={}", player.m_36316_().getName(), formatPos(player.m_20183_()));
            return ControllerResult.failure("not_in_cave");
        }
        ServerLevel level = player.m_284548_();
        long now = System.currentTimeMillis();
        // A running cry is stopped on the client and marked inactive without any cooldown;
        // startCry then overwrites its anchor and timers.
        PlayerCryState state = STATES.computeIfAbsent(player.m_20148_(), id -> new PlayerCryState());
        if (state.active) {
            stopCryFor(player);
            state.active = false;
        }
        // The strict picker runs first; the loose picker is tried only when all 96 strict samples
        // fail.
        BlockPos anchor = pickAnchor(level, player);
        if (anchor == null) {
            anchor = pickAnchorLoose(level, player);
        }
        if (anchor == null) {
            AlexHorrorMod.LOGGER.info("[CaveCry] debugStart no_valid_anchor player={}", player.m_36316_().getName());
            log("debugStart no_valid_anchor player={}", player.m_36316_().getName());
            return ControllerResult.failure("no_valid_anchor");
        }
        // The cry starts before the spawn roll, so a failed CaveFind spawn never cancels the
        // sound.
        startCry(level, player, state, anchor, now);
        // The "debug" context sets the spawn threshold to 1.0, so the spawn is always attempted.
        maybeSpawnCaveFindAtAnchor(player, anchor, "debug");
        AlexHorrorMod.LOGGER.info("[CaveCry] debugStart started player={} anchor={} dist={} volume={} source={}",
            player.m_36316_().getName(),
            formatPos(anchor),
            String.format("%.2f", player.m_20182_().m_82554_(Vec3.m_82512_(anchor))),
            PLAY_VOLUME,
            SoundSource.AMBIENT);
        // Repeats the line above through log(), which prints only when DEBUG_LOGGING is true.
        log("debugStart started player={} anchor={} dist={} volume={} source={}",
            player.m_36316_().getName(),
            formatPos(anchor),
            String.format("%.2f", player.m_20182_().m_82554_(Vec3.m_82512_(anchor))),
            PLAY_VOLUME,
            SoundSource.AMBIENT);
        return ControllerResult.success();
    }

    /**
     * True only for a live player who passes the m_7500_/m_5833_ checks, is in the Level.f_46428_
     * dimension and in a cave, in a level with no waiting Alex, and whose state is inactive with
     * its cooldown over. It does not check EventDirector or roll any chance, and it creates a
     * state entry as a side effect.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return false;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return false;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        if (!AlexWorldContext.isInCave(player)) {
            return false;
        }

        if (CaveFindController.hasWaitingAlex(player.m_284548_())) {
            return false;
        }
        PlayerCryState state = STATES.computeIfAbsent(player.m_20148_(), id -> new PlayerCryState());

        long now = System.currentTimeMillis();
        if (state.active) return false;
        // A fresh state has cooldownUntilMs 0, so a player seen for the first time passes here at
        // once.
        return now >= state.cooldownUntilMs;
    }

    /**
     * Follows the autonomous start path but skips the chance roll and the EventDirector gate. A
     * missing anchor returns a failure without the 5-second retry cooldown that tickPlayer sets.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }
        ServerLevel level = player.m_284548_();
        long now = System.currentTimeMillis();
        PlayerCryState state = STATES.computeIfAbsent(player.m_20148_(), id -> new PlayerCryState());
        BlockPos anchor = pickAnchor(level, player);
        if (anchor == null) {
            anchor = pickAnchorLoose(level, player);
        }
        if (anchor == null) {
            return ControllerResult.failure("NO_VALID_ANCHOR");
        }
        startCry(level, player, state, anchor, now);
        maybeSpawnCaveFindAtAnchor(player, anchor, "force");
        return ControllerResult.success();
    }

    /**
     * Stops a running cry and applies the long 70 to 120 second cooldown, just as a cutoff stop
     * does.
     */
    public static ControllerResult debugStopFor(ServerPlayer player) {
        if (player == null) {
            return ControllerResult.failure("invalid_player");
        }
        PlayerCryState state = STATES.get(player.m_20148_());
        if (state == null || !state.active) {
            return ControllerResult.failure("not_active");
        }

        stopCryFor(player);
        deactivateWithCooldown(state, System.currentTimeMillis(), false);
        return ControllerResult.success();
    }

    /**
     * Builds a comma-separated key=value status line. When the player has no state, the
     * remainingMs and distance fields are left out.
     */
    public static String debugStatusFor(ServerPlayer player) {
        if (player == null) {
            return "status=invalid_player";
        }
        PlayerCryState state = STATES.get(player.m_20148_());
        long now = System.currentTimeMillis();
        boolean inCave = AlexWorldContext.isInCave(player);
        String dim = player.m_9236_().m_46472_().m_135782_().toString();

        if (state == null) {
            return "active=false,dim=" + dim + ",inCave=" + inCave + ",cooldownMs=0,anchor=none";
        }

        // Both values are clamped to 0. For example, cooldownUntilMs 1500 ms ahead gives
        // cooldownMs=1500, and one already past gives 0.
        long cooldownMs = Math.max(0L, state.cooldownUntilMs - now);
        long remainingMs = Math.max(0L, state.activeUntilMs - now);
        String anchor = state.anchor == null
                ? "none"
                : state.anchor.m_123341_() + "," + state.anchor.m_123342_() + "," + state.anchor.m_123343_();

        String distanceInfo = "dist=none";
        if (state.anchor != null) {
            Vec3 anchorCenter = Vec3.m_82512_(state.anchor);
            double distance3d = player.m_20182_().m_82554_(anchorCenter);
            // Horizontal distance leaves out Y and is measured to the block centre (+0.5), the
            // same way tickPlayer measures it.
            double dx = player.m_20185_() - anchorCenter.f_82479_;
            double dz = player.m_20189_() - anchorCenter.f_82481_;
            double horizontalDistance = Math.sqrt((dx * dx) + (dz * dz));
            distanceInfo = "dist3d=" + String.format("%.2f", distance3d)
                    + ",distHorizontal=" + String.format("%.2f", horizontalDistance);
        }

        return "active=" + state.active
                + ",dim=" + dim
                + ",inCave=" + inCave
                + ",remainingMs=" + remainingMs
                + ",cooldownMs=" + cooldownMs
                + ",anchor=" + anchor
                + "," + distanceInfo;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick advances tickCounter exactly once.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickPlayer(player);
        }
    }

    /**
     * Removing the entry means a player who logs back in starts with a fresh state and no
     * cooldown. A stop packet is sent only if a cry was running.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerCryState state = STATES.remove(player.m_20148_());
        if (state == null || !state.active) return;
        stopCryFor(player);
    }

    /**
     * One check for one player. An active cry is advanced (replay, then stop conditions in order),
     * otherwise a new start is tried behind the gates.
     */
    private static void tickPlayer(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return;
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        // The entry is created before the m_7500_/m_5833_ and dimension checks, so every live
        // player gets one, even if they never qualify.
        PlayerCryState state = STATES.computeIfAbsent(id, k -> new PlayerCryState());

        // These early returns also apply to an active cry: its state is left untouched and is
        // checked again once the player passes them.
        if (player.m_7500_() || player.m_5833_()) return;
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;

        ServerLevel level = player.m_284548_();
        boolean inCave = AlexWorldContext.isInCave(player);

        if (state.active) {
            // replayAtTick values above 0 mean a replay is pending; setting it to -1 afterwards
            // keeps it to a single replay.
            if (state.replayAtTick > 0 && level.m_46467_() >= state.replayAtTick) {
                playCryForPlayer(player, state.anchor);
                state.replayAtTick = -1L;
            }
            // Leaving the cave gets the short 15-second cooldown rather than the long one.
            if (!inCave) {
                log("stop reason=left_cave player={} anchor={}", player.m_36316_().getName(), formatPos(state.anchor));
                stopCryFor(player);
                deactivateWithCooldown(state, now, true);
                return;
            }
            // A state that is active with no anchor is cleared with the short cooldown; no stop
            // packet is sent.
            if (state.anchor == null) {
                deactivateWithCooldown(state, now, true);
                return;
            }
            Vec3 anchorCenter = Vec3.m_82512_(state.anchor);
            double distance = player.m_20182_().m_82554_(anchorCenter);
            double dx = player.m_20185_() - anchorCenter.f_82479_;
            double dz = player.m_20189_() - anchorCenter.f_82481_;
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            double verticalDistance = Math.abs(player.m_20186_() - anchorCenter.f_82480_);
            // Cutoff robusto: il volume cala su distanza 3D, ma il cutoff usa 3D + guardia verticale.
            boolean cutoffReached = distance <= CUT_OFF_DISTANCE
                    || (horizontalDistance <= CUT_OFF_DISTANCE && verticalDistance <= 10.0D);
            // Example: 8 blocks away horizontally and 9.5 vertically gives a 3D distance of about
            // 12.4, which is over 9, but the horizontal and vertical guard still ends the cry.
            if (cutoffReached) {
                log("stop reason=cutoff player={} dist3d={} distHorizontal={} distVertical={} anchor={}", player.m_36316_().getName(), String.format("%.2f", distance), String.format("%.2f", horizontalDistance), String.format("%.2f", verticalDistance), formatPos(state.anchor));
                stopCryFor(player);
                // Reaching the anchor counts as a full run and gets the long random cooldown.
                deactivateWithCooldown(state, now, false);
                return;
            }
            // A natural end sends no stop packet; it only clears the state and sets the long
            // cooldown.
            if (now >= state.activeUntilMs) {
                log("stop reason=natural_end player={} anchor={}", player.m_36316_().getName(), formatPos(state.anchor));
                deactivateWithCooldown(state, now, false);
            }
            return;
        }

        // Gates for a new start: the event must be enabled, the player in a cave, the cooldown
        // over and no Alex waiting, and only then is the random roll made.
        if (!EventDirector.isAutonomousEventEnabled("CAVE_CRY")) return;
        if (!inCave) return;
        if (now < state.cooldownUntilMs) return;
        if (CaveFindController.hasWaitingAlex(level)) return;
        if (ThreadLocalRandom.current().nextFloat() > START_CHANCE_PER_CHECK) return;

        BlockPos anchor = pickAnchor(level, player);
        if (anchor == null) {
            anchor = pickAnchorLoose(level, player);
        }
        if (anchor == null) {
            log("tickStart no_valid_anchor player={} pos={} inCave=true", player.m_36316_().getName(), formatPos(player.m_20183_()));
            // Evita loop su retry immediati quando il gating trova subito non valido.
            state.cooldownUntilMs = now + 5000L;
            return;
        }

        // Same order as the manual triggers: the sound first, then the optional CaveFind spawn at
        // the same anchor.
        startCry(level, player, state, anchor, now);
        maybeSpawnCaveFindAtAnchor(player, anchor, "autonomous");
        log("tickStart started player={} playerPos={} anchor={} dist={} source={} volume={}", player.m_36316_().getName(), formatPos(player.m_20183_()), formatPos(anchor), String.format("%.2f", player.m_20182_().m_82554_(Vec3.m_82512_(anchor))), SoundSource.AMBIENT, PLAY_VOLUME);
    }

    /**
     * Rolls whether to ask CaveFindController for a spawn at the cry's anchor and logs the roll
     * and its outcome. The result never affects the cry itself.
     */
    private static void maybeSpawnCaveFindAtAnchor(ServerPlayer player, BlockPos anchor, String context) {
        if (player == null || anchor == null) {
            return;
        }
        // The context match ignores case, so "DEBUG" also forces the spawn.
        boolean debugForceSpawn = "debug".equalsIgnoreCase(context);
        float threshold = debugForceSpawn ? 1.0F : CAVE_FIND_SPAWN_CHANCE;
        float roll = ThreadLocalRandom.current().nextFloat();
        AlexHorrorMod.LOGGER.info("[CaveCry] caveFind roll context={} player={} anchor={} roll={} threshold={}",
            context,
            player.m_36316_().getName(),
            formatPos(anchor),
            String.format("%.3f", roll),
            String.format("%.3f", threshold));
        // With threshold 1.0, nextFloat() (always below 1) never exceeds it; with 0.80, a roll of
        // 0.85 skips.
        if (roll > threshold) {
            log("caveFind skip context={} player={} anchor={}", context, player.m_36316_().getName(), formatPos(anchor));
            AlexHorrorMod.LOGGER.info("[CaveCry] caveFind skip context={} player={} anchor={}",
                context,
                player.m_36316_().getName(),
                formatPos(anchor));
            return;
        }
        // A failed spawn only logs result.reason and returns.
        ControllerResult result = CaveFindController.spawnAtAnchor(player, anchor);
        if (!result.success) {
            log("caveFind failed context={} player={} anchor={} reason={}", context, player.m_36316_().getName(), formatPos(anchor), result.reason);
            AlexHorrorMod.LOGGER.info("[CaveCry] caveFind failed context={} player={} anchor={} reason={}",
                context,
                player.m_36316_().getName(),
                formatPos(anchor),
                result.reason);
            return;
        }
        log("caveFind spawned context={} player={} anchor={}", context, player.m_36316_().getName(), formatPos(anchor));
        AlexHorrorMod.LOGGER.info("[CaveCry] caveFind spawned context={} player={} anchor={}",
            context,
            player.m_36316_().getName(),
            formatPos(anchor));
    }

    /**
     * Clears the active fields and sets the next allowed start time. It sends no packets, so a
     * caller that needs the client sound stopped must call stopCryFor first.
     */
    private static void deactivateWithCooldown(PlayerCryState state, long now, boolean shortCooldown) {
        state.active = false;
        state.anchor = null;
        state.activeUntilMs = 0L;
        state.replayAtTick = -1L;

        if (shortCooldown) {
            state.cooldownUntilMs = now + 15000L;
            return;
        }
        // Example: if nextLong returns 95000, the next start is allowed 95 seconds after now.
        long extra = ThreadLocalRandom.current().nextLong(COOLDOWN_MIN_MS, COOLDOWN_MAX_MS + 1L);
        state.cooldownUntilMs = now + extra;
    }

    /**
     * Sends stop packets for ALEX_CRYING_ID in the AMBIENT source through this player's f_8906_
     * only.
     */
    private static void stopCryFor(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(ALEX_CRYING_ID, SoundSource.AMBIENT));
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(ALEX_CRYING_ID, SoundSource.AMBIENT));
    }

    /**
     * Plays the sound once right away and records the event with the observation service. It then
     * marks the state active for SOUND_DURATION_MS of wall-clock time and schedules the replay
     * against the level's m_46467_ value, the same value tickPlayer compares it with.
     */
    private static void startCry(ServerLevel level, ServerPlayer player, PlayerCryState state, BlockPos anchor, long nowMs) {
        playCryForPlayer(player, anchor);
        AlexEventObservationService.recordCaveCryingAudio(player, System.currentTimeMillis());
        state.anchor = anchor;
        state.active = true;
        state.activeUntilMs = nowMs + SOUND_DURATION_MS;
        state.replayAtTick = level.m_46467_() + START_REPLAY_DELAY_TICKS;
    }

    /**
     * The packet goes through this player's f_8906_ rather than being sent out by the level, so
     * this call reaches only this player.
     */
    private static void playCryForPlayer(ServerPlayer player, BlockPos anchor) {
        if (player == null || anchor == null) {
            return;
        }
        // The seed comes from the level's f_46441_ random and is passed with the packet.
        long seed = player.m_9236_().f_46441_.m_188505_();
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
                BuiltInRegistries.f_256894_.m_263177_(ModSounds.ALEX_CRYING.get()),
                SoundSource.AMBIENT,
                anchor.m_123341_() + 0.5D,
                anchor.m_123342_() + 0.5D,
            anchor.m_123343_() + 0.5D,
            PLAY_VOLUME,
            PLAY_PITCH,
            seed));
    }

    /**
     * Up to 96 random samples: each picks a point on a ring 18 to 38 blocks out at a random height
     * of ±10, rejects it if it is not loaded, within 2 blocks of the height limits or m_45527_
     * holds, then searches near it with findNearbyPlayableSpot. The spot found is checked again
     * because that search can move it up to 4 blocks sideways and 5 vertically. The reject
     * counters only feed the debug log.
     */
    private static BlockPos pickAnchor(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        int rejectedNotLoaded = 0;
        int rejectedBounds = 0;
        int rejectedSky = 0;
        int rejectedPlayable = 0;
        int rejectedDistance = 0;
        for (int i = 0; i < 96; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double distance = ThreadLocalRandom.current().nextDouble(ANCHOR_MIN_DISTANCE, ANCHOR_MAX_DISTANCE);
            // Example: angle 0 and distance 20 give dx=20 and dz=0; with yOffset 10 the 3D
            // distance is about 22.4, inside the accepted 17 to 39.
            int dx = (int) Math.round(Math.cos(angle) * distance);
            int dz = (int) Math.round(Math.sin(angle) * distance);
            int yOffset = ThreadLocalRandom.current().nextInt(-10, 11);
            BlockPos candidate = playerPos.m_7918_(dx, yOffset, dz);
            if (!level.m_46749_(candidate)) {
                rejectedNotLoaded++;
                continue;
            }
            if (candidate.m_123342_() < level.m_141937_() + 2 || candidate.m_123342_() > level.m_151558_() - 2) {
                rejectedBounds++;
                continue;
            }
            if (level.m_45527_(candidate)) {
                rejectedSky++;
                continue;
            }
            BlockPos playable = findNearbyPlayableSpot(level, candidate);
            if (playable == null) {
                rejectedPlayable++;
                continue;
            }
            double dist = player.m_20182_().m_82554_(Vec3.m_82512_(playable));
            // The bounds are the ring widened by one block. A spot pulled about 4 blocks toward
            // the player from an 18-block sample ends up near 14 and is rejected.
            if (dist < ANCHOR_MIN_DISTANCE - 1.0D || dist > ANCHOR_MAX_DISTANCE + 1.0D) {
                rejectedDistance++;
                continue;
            }
            return playable;
        }
        log("pickAnchor none player={} pos={} reject[notLoaded={},bounds={},sky={},playable={},distance={}]",
            player.m_36316_().getName(),
            formatPos(playerPos),
            rejectedNotLoaded,
            rejectedBounds,
            rejectedSky,
            rejectedPlayable,
            rejectedDistance);
        return null;
    }

    /**
     * Fallback with looser rules: a wider 14 to 40 ring, no floor needed, and a 3D distance
     * allowed from 12 to 42. For each sampled column it scans dy from -8 upward, so the lowest
     * spot where p and the block above it both pass m_60795_ wins. A spot that fails the distance
     * check lets the scan go on up the column.
     */
    private static BlockPos pickAnchorLoose(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        for (int i = 0; i < 96; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double distance = ThreadLocalRandom.current().nextDouble(14.0D, 40.0D);
            int dx = (int) Math.round(Math.cos(angle) * distance);
            int dz = (int) Math.round(Math.sin(angle) * distance);
            int yOffset = ThreadLocalRandom.current().nextInt(-10, 11);
            BlockPos base = playerPos.m_7918_(dx, yOffset, dz);
            if (!level.m_46749_(base) || base.m_123342_() < level.m_141937_() + 2 || base.m_123342_() > level.m_151558_() - 2) {
                continue;
            }
            if (level.m_45527_(base)) {
                continue;
            }
            for (int dy = -8; dy <= 8; dy++) {
                BlockPos p = base.m_7918_(0, dy, 0);
                if (!level.m_46749_(p) || !level.m_46749_(p.m_7494_())) {
                    continue;
                }
                if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) {
                    double dist = player.m_20182_().m_82554_(Vec3.m_82512_(p));
                    if (dist < ANCHOR_MIN_DISTANCE - 6.0D || dist > ANCHOR_MAX_DISTANCE + 4.0D) {
                        continue;
                    }
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Searches squares of growing half-width r from 0 to 4, and at each r checks heights -5 to +5
     * from the bottom up, so nearer columns and then lower spots win. Inner cells are checked
     * again for each larger r, for at most 165 × 11 = 1815 checks. A spot qualifies when it and
     * the block above pass m_60795_ and the block below passes m_60804_, with all three loaded.
     */
    private static BlockPos findNearbyPlayableSpot(ServerLevel level, BlockPos origin) {
        for (int r = 0; r <= 4; r++) {
            for (int dy = -5; dy <= 5; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos p = origin.m_7918_(dx, dy, dz);
                        if (!level.m_46749_(p)) continue;
                        BlockPos above = p.m_7494_();
                        BlockPos below = p.m_7495_();
                        if (!level.m_46749_(above) || !level.m_46749_(below)) continue;
                        boolean clearFeet = level.m_8055_(p).m_60795_();
                        boolean clearHead = level.m_8055_(above).m_60795_();
                        boolean hasFloor = level.m_8055_(below).m_60804_(level, below);
                        if (clearFeet && clearHead && hasFloor) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null gives "none", so log lines can take the anchor of an inactive state.
     */
    private static String formatPos(BlockPos pos) {
        if (pos == null) {
            return "none";
        }
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Adds the "[CaveCry]" prefix and prints only when DEBUG_LOGGING is true.
     */
    private static void log(String msg, Object... args) {
        if (!DEBUG_LOGGING) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[CaveCry] " + msg, args);
    }

    /**
     * Mutable per-player state, changed only by the static methods above.
     */
    private static final class PlayerCryState {
        /**
         * Wall-clock time before which no new cry may start; 0 allows one at once.
         */
        long cooldownUntilMs = 0L;
        /**
         * Wall-clock end of the active window; deactivateWithCooldown resets it to 0.
         */
        long activeUntilMs = 0L;
        /**
         * Centre block of the sound; null whenever the state is inactive.
         */
        BlockPos anchor = null;
        boolean active = false;
        long lastDistanceLogMs = 0L;
        /**
         * Value of m_46467_ at which to replay once; -1 means none pending, because tickPlayer
         * only replays when the value is above 0.
         */
        long replayAtTick = -1L;
    }
}
