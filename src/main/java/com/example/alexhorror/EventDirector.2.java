package com.example.alexhorror;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    private static DirectorState STATE = new DirectorState();

    private enum DirectorIntent {
        NONE,
        OBSERVE_MINING,
        STALK_CAVE,
        ESCALATE_PRESENCE,
        WAIT_FOR_ISOLATION
    }

    private static class Cooldown {
        private long nextAllowedTick = 0L;
        private int baseSeconds = 0;
        private float multiplier = 1.0f;
    }

    private static final int GLIMPSE_MIN_CLEAR_RAYS = 3;
    private static final int TREE_PEEK_MAX_TICKS = 800;
    private static final int TREE_CLUSTER_MIN_LOG_BLOCKS = 8;
    private static final int TREE_CLUSTER_MIN_LEAF_BLOCKS = 12;
    private static final int LEAFLESS_HARD_CUT_RADIUS = 56;
    private static final int LEAFLESS_HARD_CUT_MIN_TREE_BASES = 8;
    private static final int LEAFLESS_HARD_CUT_CLUSTER_RADIUS = 6;
    private static final int LEAFLESS_HARD_CUT_MIN_CLUSTERED_TREES = 5;
    private static final int LEAFLESS_HARD_CUT_MIN_LEAF_BLOCKS = 150;
    private static final int LEAFLESS_HARD_CUT_MAX_LEAF_BLOCKS = 16000;

    private static final int GLOBAL_GLIMPSE_CAP = 8;
    private static final int PER_PLAYER_GLIMPSE_CAP = 1;

    private static final Map<EventType, Set<EventType>> INCOMPATIBLE = buildIncompatibilityMap();

    private static final Set<EventType> WHAT_WAS_THAT_TRIGGERS = EnumSet.of(
            EventType.THEY_ARE_WATCHING_T2,
            EventType.THEY_ARE_WATCHING_T3,
            EventType.FAKE_PLAYER,
            EventType.WHISPERING_SPIRITS,
            EventType.ALEX_DISTANT_GLIMPSE,
            EventType.STALKER_TREE_PEEK,
            EventType.LEAFLESS_HARD_CUT
    );

    private static final Set<EventType> SILENCE_BYPASS = EnumSet.of(
            EventType.SIGN_AMBIENT,
            EventType.SIGN_LISTENING,
            EventType.CAVE_AMBIANCE_SOUND,
            EventType.ALEX_SUDDEN_BREATH,
            EventType.ALEX_BREATHING_SOUND
    );

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            ensurePersistenceLoaded(server);
        }

        UUID id = player.m_20148_();
        Long offlineSinceTick = STATE.offlineSinceTick.remove(id);
        Long offlineSinceRealMs = STATE.offlineSinceRealMs.remove(id);
        if (offlineSinceRealMs != null && offlineSinceRealMs > 0L) {
            long now = player.m_9236_().m_46467_();
            STATE.players.computeIfAbsent(id, k -> new PlayerState(now));
            applyOfflineRecovery(player, offlineSinceTick, offlineSinceRealMs);
        }
        if (offlineSinceTick != null || offlineSinceRealMs != null) {
            flagStateDirty();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        STATE.offlineSinceTick.put(player.m_20148_(), player.m_9236_().m_46467_());
        STATE.offlineSinceRealMs.put(player.m_20148_(), System.currentTimeMillis());
        removeAllGlimpsesForPlayer(player.m_20148_(), player.m_20194_());
        flagStateDirty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        ensurePersistenceLoaded(server);

        long overworldNow = server.m_129783_().m_46467_();
        tickGlimpses(server);

        boolean stateChanged = false;
        if (STATE.worldStartTick < 0L) {
            STATE.worldStartTick = server.m_129783_().m_46467_();
            stateChanged = true;
        }
        if (pruneOfflineState(server, overworldNow, System.currentTimeMillis())) {
            stateChanged = true;
        }
        if (tickSignCommunicationPhases(server, overworldNow)) {
            stateChanged = true;
        }
        if (tickScheduledCaveLaugh(server, overworldNow)) {
            stateChanged = true;
        }
        if (FakeDiscordNotificationController.tick(server, overworldNow)) {
            stateChanged = true;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!isValidTarget(player)) continue;
            long now = player.m_9236_().m_46467_();

            PlayerState s = STATE.players.computeIfAbsent(player.m_20148_(), k -> new PlayerState(now));
            if (now < s.nextSampleTick) continue;
            stateChanged = true;

            scheduleNextSample(s, now, 200, false); // retry in 10s if we abort early

            if (isGlobalHushActive(now)) {
                logReject(player, null, "global_hush");
                continue;
            }

            updateProfile(player, s, now);
            updateEnvironment(player, s, now);
            decayFatigue(s, now);
            decayNarrative(s, now);
            regenAlexPresenceBudget(s, now);
            decaySuppressed(s, now);
            decayIntent(s, now);
            boolean samplingStabilizedByStripPriority = tryPrioritizeFirstStripMiningTrap(player, s, now, overworldNow);
            if (samplingStabilizedByStripPriority) {
                scheduleNextSample(s, now, 200, true);
                continue;
            }

            tickCaveEscalation(player, s, now);

            Set<EventType> excludedForThisSample = EnumSet.noneOf(EventType.class);
            EventType successfulEvent = null;
            EventType lastFailedEvent = null;
            String lastFailureReason = null;
            int failureCount = 0;

            for (int attempt = 0; attempt < 3; attempt++) {
                EventType chosen = chooseEvent(player, s, now, excludedForThisSample, attempt > 0);
                if (chosen == null) {
                    break;
                }

                ControllerResult result = executeEvent(player, chosen);
                if (result.success) {
                    successfulEvent = chosen;
                    break;
                }

                failureCount++;
                lastFailedEvent = chosen;
                lastFailureReason = result.reason;
                excludedForThisSample.add(chosen);

                applyFailureBackoff(s, chosen, now);
                AlexHorrorMod.LOGGER.info("[Director] {} -> {} failed: {} (attempt {}/{})",
                        player.m_36316_().getName(),
                        chosen,
                        result.reason,
                        attempt + 1,
                        3);
            }

            if (successfulEvent != null) {
                postEventSuccess(player, s, successfulEvent, now, false);
                scheduleNextSample(s, now, 200, true);
                AlexHorrorMod.LOGGER.info("[Director] {} -> {} (tier {})",
                        player.m_36316_().getName(),
                        successfulEvent,
                        successfulEvent.tier);
            } else if (failureCount > 0) {
                s.nextSampleTick = Math.min(s.nextSampleTick, now + 120L);
                AlexHorrorMod.LOGGER.info("[Director] {} all attempts failed ({} tries, last={} reason={})",
                        player.m_36316_().getName(),
                        failureCount,
                        lastFailedEvent == null ? "none" : lastFailedEvent,
                        lastFailureReason == null ? "unknown" : lastFailureReason);
            }
        }

        if (stateChanged) {
            flagStateDirty();
        }
    }

    private static boolean pruneOfflineState(MinecraftServer server, long now, long nowMs) {
        boolean changed = false;
        if (STATE.offlineSinceTick.isEmpty() && STATE.offlineSinceRealMs.isEmpty()) {
            return false;
        }

        var it = STATE.offlineSinceTick.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID id = e.getKey();
            long offlineSince = e.getValue();
            long offlineSinceMs = STATE.offlineSinceRealMs.getOrDefault(id, 0L);

            if (server.m_6846_().m_11259_(id) != null) {
                // Player is online now; clear stale offline marker.
                STATE.offlineSinceRealMs.remove(id);
                it.remove();
                changed = true;
                continue;
            }

            boolean forgetByRealTime = offlineSinceMs > 0L
                    && (nowMs - offlineSinceMs) >= 604800000L;
            boolean forgetByTickFallback = offlineSinceMs <= 0L
                    && (now - offlineSince) >= 12096000L;
            if (forgetByRealTime || forgetByTickFallback) {
                STATE.players.remove(id);
                removeAllGlimpsesForPlayer(id, server);
                STATE.offlineSinceRealMs.remove(id);
                it.remove();
                changed = true;
            }
        }

        var realIt = STATE.offlineSinceRealMs.entrySet().iterator();
        while (realIt.hasNext()) {
            var e = realIt.next();
            UUID id = e.getKey();
            if (STATE.offlineSinceTick.containsKey(id)) {
                continue;
            }

            if (server.m_6846_().m_11259_(id) != null) {
                realIt.remove();
                changed = true;
                continue;
            }

            long offlineSinceMs = e.getValue();
            if ((nowMs - offlineSinceMs) >= 604800000L) {
                STATE.players.remove(id);
                removeAllGlimpsesForPlayer(id, server);
                realIt.remove();
                changed = true;
            }
        }

        return changed;
    }

    private static void applyOfflineRecovery(ServerPlayer player, Long offlineSinceTick, long offlineSinceRealMs) {
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return;

        long nowMs = System.currentTimeMillis();
        long offlineMs = Math.max(0L, nowMs - offlineSinceRealMs);
        if (offlineMs >= 604800000L) {
            STATE.players.remove(player.m_20148_());
            removeAllGlimpsesForPlayer(player.m_20148_(), player.m_20194_());
            return;
        }

        float cooling = computeOfflineCooling(offlineMs);
        long nowTick = player.m_9236_().m_46467_();

        long realElapsedTicks = offlineMs / 50L;
        long gameElapsedTicks = offlineSinceTick == null ? 0L : Math.max(0L, nowTick - offlineSinceTick);
        long pausedTicks = Math.max(0L, realElapsedTicks - gameElapsedTicks);
        if (pausedTicks > 0L) {
            advanceTemporalStateForPausedTime(state, pausedTicks);
        }
        // Heat/pressure is preserved unless the player was away for more than 1 day real time.
        if (cooling > 0.0f) {
            applyOfflineCooling(state, cooling);
        }

        // Returning after an hour or more grants a small grace period.
        if (offlineMs >= 60L * 60L * 1000L) {
            state.afkReturnBonusUntilTick = Math.max(state.afkReturnBonusUntilTick, nowTick + 6000L);
        }
    }

    private static float computeOfflineCooling(long offlineMs) {
        if (offlineMs <= 24L * 60L * 60L * 1000L) {
            return 0.0f;
        }
        if (offlineMs <= 72L * 60L * 60L * 1000L) {
            float t = (offlineMs - 24L * 60L * 60L * 1000L) / (float) (48L * 60L * 60L * 1000L);
            return Mth.m_14036_(t, 0.0f, 1.0f) * 0.10f;
        }
        if (offlineMs < 7L * 24L * 60L * 60L * 1000L) {
            float t = (offlineMs - 72L * 60L * 60L * 1000L) / (float) (96L * 60L * 60L * 1000L);
            return 0.10f + (Mth.m_14036_(t, 0.0f, 1.0f) * 0.20000002f);
        }
        return 1.0f;
    }

    private static long shiftPastBy(long value, long ticks) {
        return value > 0L ? value - ticks : value;
    }

    private static void advanceTemporalStateForPausedTime(PlayerState state, long pausedTicks) {
        state.nextSampleTick = shiftPastBy(state.nextSampleTick, pausedTicks);
        state.activeEventExpiresTick = shiftPastBy(state.activeEventExpiresTick, pausedTicks);
        state.reactUntilTick = shiftPastBy(state.reactUntilTick, pausedTicks);
        state.silentUntilTick = shiftPastBy(state.silentUntilTick, pausedTicks);
        state.afkReturnBonusUntilTick = shiftPastBy(state.afkReturnBonusUntilTick, pausedTicks);
        state.lastSignTick = shiftPastBy(state.lastSignTick, pausedTicks);
        state.intentUntilTick = shiftPastBy(state.intentUntilTick, pausedTicks);
        state.intentStartTick = shiftPastBy(state.intentStartTick, pausedTicks);

        state.profile.lastProfileUpdateTick = shiftPastBy(state.profile.lastProfileUpdateTick, pausedTicks);
        state.fatigue.lastDecayTick = shiftPastBy(state.fatigue.lastDecayTick, pausedTicks);
        state.narrative.lastHintTick = shiftPastBy(state.narrative.lastHintTick, pausedTicks);
        state.narrative.lastPressureTick = shiftPastBy(state.narrative.lastPressureTick, pausedTicks);
        state.narrative.lastManifestationTick = shiftPastBy(state.narrative.lastManifestationTick, pausedTicks);
        state.alexPresence.lastPresenceTick = shiftPastBy(state.alexPresence.lastPresenceTick, pausedTicks);
        state.alexPresence.lastRegenTick = shiftPastBy(state.alexPresence.lastRegenTick, pausedTicks);
        state.caveEscalationLastForcedTick = shiftPastBy(state.caveEscalationLastForcedTick, pausedTicks);

        shiftTickDeque(state.recentSignTicks, pausedTicks);

        for (Cooldown cooldown : state.cooldowns.values()) {
            cooldown.nextAllowedTick = shiftPastBy(cooldown.nextAllowedTick, pausedTicks);
        }
    }

    private static void shiftTickDeque(Deque<Long> ticks, long pausedTicks) {
        if (ticks == null || ticks.isEmpty() || pausedTicks <= 0L) {
            return;
        }
        List<Long> shifted = new ArrayList<>(ticks.size());
        for (Long tick : ticks) {
            shifted.add(shiftPastBy(tick == null ? 0L : tick, pausedTicks));
        }
        ticks.clear();
        ticks.addAll(shifted);
    }

    private static void applyOfflineCooling(PlayerState state, float cooling) {
        float keep = Mth.m_14036_(1.0f - cooling, 0.0f, 1.0f);

        state.narrative.hintCount = Math.max(0, Mth.m_14143_(state.narrative.hintCount * keep));
        state.narrative.pressureCount = Math.max(0, Mth.m_14143_(state.narrative.pressureCount * keep));

        state.fatigue.total *= keep;
        state.fatigue.alexPresence *= keep;
        state.fatigue.ambientOnly *= keep;

        float profileKeep = Mth.m_14036_(1.0f - (cooling * 0.50f), 0.0f, 1.0f);
        state.profile.minerScore *= profileKeep;
        state.profile.explorerScore *= profileKeep;
        state.profile.builderScore *= profileKeep;
        state.profile.travelerScore *= profileKeep;
        state.profile.baseDwellerScore *= profileKeep;

        state.sessionEventsCount = Math.max(0, Mth.m_14143_(state.sessionEventsCount * keep));

        int trimRecent = Mth.m_14143_(state.recentHistory.size() * cooling * 0.5f);
        while (trimRecent-- > 0 && !state.recentHistory.isEmpty()) {
            state.recentHistory.removeFirst();
        }

        int trimSuppressed = Mth.m_14143_(state.suppressedHistory.size() * cooling * 0.5f);
        while (trimSuppressed-- > 0 && !state.suppressedHistory.isEmpty()) {
            state.suppressedHistory.removeFirst();
        }
    }

    private static boolean isValidTarget(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;
        if (player.m_5833_() || player.m_7500_()) return false;
        return player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    // ── Profile update ────────────────────────────────────────────────────────

    private static void updateProfile(ServerPlayer player, PlayerState s, long now) {
        long dt = now - s.profile.lastProfileUpdateTick;
        if (dt <= 0) dt = 1;
        s.profile.lastProfileUpdateTick = now;

        float decay = (float) dt / 200.0f;
        s.profile.minerScore = Math.max(0.0f, s.profile.minerScore - decay);
        s.profile.explorerScore = Math.max(0.0f, s.profile.explorerScore - decay);
        s.profile.builderScore = Math.max(0.0f, s.profile.builderScore - decay);
        s.profile.travelerScore = Math.max(0.0f, s.profile.travelerScore - decay);
        s.profile.baseDwellerScore = Math.max(0.0f, s.profile.baseDwellerScore - decay);

        // Use Y-level as miner signal
        if (player.m_20186_() < 60.0) {
            s.profile.minerScore = Math.min(10.0f, s.profile.minerScore + 0.5f);
        }

        // Horizontal speed as traveler signal
        if (player.m_20184_().m_165924_() > 0.2) {
            s.profile.travelerScore = Math.min(10.0f, s.profile.travelerScore + 0.3f);
        }
    }

    // ── Environment update ────────────────────────────────────────────────────

    private static void updateEnvironment(ServerPlayer player, PlayerState s, long now) {
        boolean inCave = isInCave(player);
        boolean mining = isMining(player);
        boolean lowSky = hasLowSkyLight(player);
        boolean stoneDense = isStoneDense(player);
        Vec3 currentPos = player.m_20182_();
        double movedSinceLast = 0.0;
        if (s.env.lastSamplePos != null) {
            movedSinceLast = s.env.lastSamplePos.m_82554_(currentPos);
        }
        s.env.lastSamplePos = currentPos;
        s.env.lastSampleTick = now;

        // Track cave entry/exit for react delay
        if (inCave != s.env.inCave) {
            s.env.inCave = inCave;
            s.reactUntilTick = now + 400L; // ~20 second react delay on transition
            s.reactReason = inCave ? "enter_cave" : "exit_cave";
            if (inCave) {
                s.env.caveEnterTick = now;
                s.env.caveEntryY = player.m_20183_().m_123342_();
                s.env.minCaveY = s.env.caveEntryY;
                s.env.surfaceSinceTick = 0L;
                tryLockIntent(s, DirectorIntent.STALK_CAVE, now, "enter_cave", 2);
            } else {
                s.env.caveLastExitTick = now;
                s.env.caveEnterTick = 0L;
                s.env.caveEntryY = 0;
                s.env.minCaveY = 0;
                s.env.surfaceSinceTick = now;
            }
        }

        // Refresh max depth progression while player remains underground.
        if (s.env.inCave) {
            s.env.minCaveY = Math.min(s.env.minCaveY, player.m_20183_().m_123342_());
        }

        if (mining != s.env.mining) {
            s.env.mining = mining;
            s.reactUntilTick = now + 400L;
            s.reactReason = mining ? "start_mining" : "stop_mining";
            if (mining) {
                s.env.miningStartTick = now;
                tryLockIntent(s, DirectorIntent.OBSERVE_MINING, now, "start_mining", 2);
            } else {
                s.env.miningLastStopTick = now;
                s.env.miningStartTick = 0L;
            }
        }

        if (!inCave && s.env.surfaceSinceTick == 0L) {
            s.env.surfaceSinceTick = now;
        }

        if (!inCave && !mining && movedSinceLast <= 1.5) {
            if (s.env.homeStayStartTick == 0L) {
                s.env.homeStayStartTick = now;
            }
        } else {
            s.env.homeStayStartTick = 0L;
        }

        if (!inCave && movedSinceLast >= 4.0) {
            if (s.env.exploreStartTick == 0L) {
                s.env.exploreStartTick = now;
            }
        } else if (movedSinceLast <= 1.0) {
            s.env.exploreStartTick = 0L;
        }

        s.env.lowSkyLight = lowSky;
        s.env.stoneDense = stoneDense;
    }

    // ── Fatigue decay ─────────────────────────────────────────────────────────

    private static void decayFatigue(PlayerState s, long now) {
        long dt = now - s.fatigue.lastDecayTick;
        if (dt <= 0) dt = 1;
        s.fatigue.lastDecayTick = now;

        float seconds = (float) dt / 20.0f;
        float decay = seconds * 0.25f;

        s.fatigue.total = Math.max(0.0f, s.fatigue.total - decay);
        s.fatigue.alexPresence = Math.max(0.0f, s.fatigue.alexPresence - decay * 0.5f);
        s.fatigue.ambientOnly = Math.max(0.0f, s.fatigue.ambientOnly - decay * 0.5f);
    }

    // ── Narrative decay ───────────────────────────────────────────────────────

    private static void decayNarrative(PlayerState s, long now) {
        // Reset counts if not seen for a while (~1 hour = 72000 ticks)
        if (now - s.narrative.lastHintTick > 72000L) {
            s.narrative.hintCount = 0;
        }
        if (now - s.narrative.lastPressureTick > 72000L) {
            s.narrative.pressureCount = 0;
        }
    }

}
