package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.integration.HerobrineBridge;
import com.example.alexhorror.integration.MidnightGroveMeetingController;
import com.example.alexhorror.integration.TwilightInvitationController;
import com.example.alexhorror.sign.SignController;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    
    private static boolean DEBUG = false;
    private static DirectorState STATE = new DirectorState();
    private static final Set<EventType> BROKEN_EVENTS = ServerScopedState.clearedOnServerStop(EnumSet.noneOf(EventType.class));

    // --- TYPES ---
    private static class Cooldown {
        private long nextAllowedTick = 0;
        private int baseSeconds = 0;
        private float multiplier = 1.0f;
    }

    private static boolean isCooldownReady(PlayerState state, EventType type, long now) {
        Cooldown cd = state.cooldowns.get(type);
        return cd == null || now >= cd.nextAllowedTick;
    }

    private static void setCooldown(PlayerState state, EventType type, long now, int seconds) {
        setCooldown(state, type, now, seconds, true);
    }

    private static void setCooldown(PlayerState state, EventType type, long now, int seconds, boolean scaleWithFatigue) {
        Cooldown cd = state.cooldowns.computeIfAbsent(type, k -> new Cooldown());
        cd.baseSeconds = seconds;
        cd.multiplier = scaleWithFatigue ? Math.min(3.0f, 1.0f + (state.fatigue.total * 0.05f)) : 1.0f;
        
        long ticks = (long)(seconds * 20L * cd.multiplier);
        cd.nextAllowedTick = now + Math.max(20, ticks);
    }

    private static void applyFailureBackoff(PlayerState state, EventType type, long now) {
        int baseSeconds = type.cooldownSeconds;
        int backoffSeconds = Mth.m_14045_(baseSeconds / 6, 20, 90);
        setCooldown(state, type, now, backoffSeconds, false);
    }

    private static void applyEscalationFailureBackoff(PlayerState state, EventType type, long now) {
        int minSeconds = 30;
        int spreadSeconds = Math.max(0, 30);
        int backoffSeconds = minSeconds + STATE.rng.nextInt(spreadSeconds + 1);
        setCooldown(state, type, now, backoffSeconds, false);
    }

    private static void setActiveEvent(PlayerState state, EventType type, long now, long activeTicks) {
        state.activeEvent = type;
        state.activeEventExpiresTick = now + activeTicks;
        if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] activeEvent set: {} until {}", type, state.activeEventExpiresTick);
    }

    private static long getActiveDurationTicks(EventType type) {
        if (type == EventType.MOOG_CITY) {
            return 3220L;
        }

        if (type == EventType.THE_ONE_WHO_STAYED) {
            return 24000L;
        }

        long ticks;
        switch (type.tier) {
            case 1: ticks = 60; break;      
            case 2: ticks = 100; break;    
            case 3: ticks = 200; break;     
            default: ticks = 0; break;
        }
        return (long)ticks;
    }

    private static boolean canTrigger(ServerPlayer player, EventType type, PlayerState state, long now) {
        if (!isEventEnabled(type.name())) return false;
        if (BROKEN_EVENTS.contains(type)) return false;
        switch (type) {
            case GHOST_MINING: return canTriggerGhostMining(player, state);
            case MIRRORED_MINING: return canTriggerMirroredMining(player, state, now);
            case BEHIND_YOU:
            case RIGHT_BEHIND_YOU:
                return canTriggerCaveAmbush(player, state);
            case DEFORMED_ALEX_REACH:
                return canTriggerCaveAmbush(player, state) && DeformedAlexController.canTriggerReach(player);
            case ALEX_BOLT: return canTriggerAlexBolt(player, state, now);
            case CRAWLING_TUNNEL: return CrawlingTunnelController.canTrigger(player);
            case CAVE_CRY: return CaveCryingController.canTrigger(player);
            case ALEX_DISTANT_GLIMPSE: return canTriggerAlexPresence(player);
            case STALKER_TREE_PEEK: return canTriggerTreePeek(player);
            case HEROBRINE_BRIDGE_GLIMPSE: return HerobrineBridge.hasHerobrineNearby(player, 64);
            case MASSIVE_NULL_EVENT: return MassiveNullEventController.canTrigger(player);
            case INVITATION_TRAIL: return InvitationTrailController.canTrigger(player);
            case LAVA_PIT: return LavaPitController.canTrigger(player);
            case THEY_ARE_WATCHING_T2: return TheyAreWatchingController.canTrigger(player, 2);
            case THEY_ARE_WATCHING_T3: return TheyAreWatchingController.canTrigger(player, 3);
            case SHES_WATCHING: return ShesWatchingController.canTrigger(player);
            case HAUNTED_IRON_GOLEM: return HauntedIronGolemController.canNaturalSpawn(player);
            case WHISPERING_SPIRITS: return canTriggerWhisperingSpirits(player, state, now);
            case ALEX_WINDOW_PEEK: return AlexWindowPeekController.canTrigger(player);
            case STAIRWAY_PEEK: return StairwayPeekController.canTrigger(player);
            case ALEX_THROW: return AlexThrowController.canTrigger(player);
            case CAVE_SILHOUETTE: return CaveSilhouetteController.canTrigger(player);
            case DEFORMED_ALEX_SIGHTING: return DeformedAlexController.canTriggerSighting(player);
            case LEAFLESS_HARD_CUT: return canTriggerLeaflessHardCut(player);
            case MOON_EYES_NIGHT: return MoonEyesController.canTrigger(player);
            case SIGN_AMBIENT:
                if (SignController.hasPendingListeningTicket(player)) return false;
                return canTriggerSignByPacing(player, state, EventType.SIGN_AMBIENT, now)
                    && isSignCommunicationAllowed(player, now);
            case SIGN_LISTENING:
                return SignController.hasReadyListeningTicket(player)
                    && canTriggerSignByPacing(player, state, EventType.SIGN_LISTENING, now)
                    && isSignCommunicationAllowed(player, now);
            case TUNNEL_PASS_BY: return TunnelPassByController.canTrigger(player);
            case STRIP_MINING_TRAP: return StripMiningTrapController.canTrigger(player);
            case ANOMALY_RUN_WARNING: return AnomalyRunWarningController.canTrigger(player);
            case ANOMALY_VOID_STAIRWAY: return AnomalyVoidStairwayController.canTrigger(player);
            case VOICE_ECHO:
                return VoiceChatCompat.isVoiceChatInstalled() && VoiceEchoController.canTrigger(player);
            case PHOTO_MEMORY: return PhotoMemoryController.canTrigger(player);
            case ALEX_THEME_RAIN: return AlexThemeRainController.canTrigger(player, now);
            case HORSE_FREEZE: return HorseFreezeController.canTrigger(player);
            case MOB_ALERT: return MobAlertController.canTrigger(player);
            case MISSING_FAVORITE_ITEM: return MissingFavoriteItemController.canTrigger(player);
            case LOG_PLAYER_SIGHTING: return LogPlayerSightingController.canTrigger(player);
            case MOOG_CITY: return MoogCityController.canTrigger(player);
            case HUMANOID_PET: return HumanoidPetController.canTrigger(player);
            case INVISIBLE_PUSH: return InvisiblePushController.canTrigger(player);
            case FOOTSTEPS_BEHIND: return FootstepsBehindController.canTrigger(player);
            case MIDNIGHT_GROVE: return MidnightGroveMeetingController.canTrigger(player);
            case STRUCTURE_THROW: return StructureThrowController.canTrigger(player);
            case TWILIGHT_INVITATION: return TwilightInvitationController.canTrigger(player);
            case HOME_REPLICA: return HomeReplicaController.canTrigger(player);
            case THE_ONE_WHO_STAYED: return TheOneWhoStayedController.canTrigger(player);
            case CAVE_AMBIANCE_SOUND: return isInCave(player);
            case ALEX_SUDDEN_BREATH:
            case ALEX_BREATHING_SOUND: return true;
            default: return true;
        }
    }

    private static float getListeningSignForceChance(ServerPlayer player) {
        int online = getOnlinePlayerCount(player);
        if (online <= 1) return 0.90f;
        if (online == 2) return 0.82f;
        if (online == 3) return 0.75f;
        return 0.68f;
    }

    private static boolean canTriggerSignByPacing(ServerPlayer player, PlayerState state, EventType type, long now) {
        if (player == null || state == null) return true;

        if (!isSignBudgetAllowed(player, state, type, now)) return false;
        if (!isSignContextAllowed(player, state, type, now)) return false;
        if (state.lastSignTick <= 0L) return true;

        int minGapTicks = computeSignMinGapTicks(player, type);
        long sinceLast = Math.max(0L, now - state.lastSignTick);
        return sinceLast >= minGapTicks;
    }

    private static int computeSignMinGapTicks(ServerPlayer player, EventType type) {
        int base = type == EventType.SIGN_LISTENING ? 700 : 1100;
        int online = getOnlinePlayerCount(player);
        int extraPlayers = Math.max(0, Math.min(5, online - 1));
        int minGap = base + (extraPlayers * 120);
        if (online <= 1 && type == EventType.SIGN_LISTENING) {
            minGap = Math.max(500, minGap - 120);
        }
        return minGap;
    }

    private static int getOnlinePlayerCount(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return 1;
        return Math.max(1, player.m_20194_().m_6846_().m_11314_().size());
    }

    private static boolean isSignBudgetAllowed(ServerPlayer player, PlayerState state, EventType type, long now) {
        pruneSignBudgetHistory(now, state);

        int online = getOnlinePlayerCount(player);
        int globalCap = computeGlobalSignBudgetCap(online);
        int playerSoftCap = computePerPlayerSignSoftCap(online);

        if (type == EventType.SIGN_AMBIENT) {
            double scale = DiscLootConfig.signRateScale();
            globalCap = Math.max(1, (int) Math.round(globalCap * scale));
            playerSoftCap = Math.max(1, (int) Math.round(playerSoftCap * scale));
        }

        if (STATE.recentGlobalSignTicks.size() >= globalCap) return false;

        int count = state.recentSignTicks.size();
        if (count < playerSoftCap) return true;

        boolean strongContext = isStrongSignContext(player, type);
        if (!strongContext) return false;
        return count < playerSoftCap + 1;
    }

    private static boolean isSignContextAllowed(ServerPlayer player, PlayerState state, EventType type, long now) {
        boolean strongContext = isStrongSignContext(player, type);
        int fallbackSamples = com.example.alexhorror.sign.SignController.getRecentSignOutcomeCount(player, 1_200_000L);
        double fallbackRatio = com.example.alexhorror.sign.SignController.getRecentFallbackRatio(player, 1_200_000L);

        if (fallbackSamples >= 3 && fallbackRatio >= 0.55) {
            int penalty = randomRange(1800, 3600);
            STATE.signGlobalCooldownUntilTick = Math.max(STATE.signGlobalCooldownUntilTick, now + penalty);
            flagStateDirty();
            return false;
        }

        if (strongContext) return true;

        float allowChance = 0.12f;
        if (fallbackSamples >= 3) {
            allowChance *= Math.max(0.15f, (float) (1.0D - fallbackRatio));
        }

        if (STATE.rng.nextFloat() < allowChance) return true;

        setCooldown(state, type, now, type.cooldownSeconds, false);
        return false;
    }

    private static boolean isStrongSignContext(ServerPlayer player, EventType type) {
        if (type == EventType.SIGN_LISTENING) return true;
        
        if (com.example.alexhorror.sign.SignController.hasStrongContextSignal(player, 480_000L)) return true;

        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return false;

        if (state.env.inCave && state.env.mining) return true;

        return isIntentActive(state, player.m_9236_().m_46467_());
    }

    private static int computeGlobalSignBudgetCap(int online) {
        int cap;
        switch (online) {
            case 1: cap = 6; break;
            case 2: cap = 7; break;
            case 3: cap = 8; break;
            case 4:
            case 5: cap = 9; break;
            default: cap = 10; break;
        }
        return Mth.m_14045_(cap, 6, 10);
    }

    private static int computePerPlayerSignSoftCap(int online) {
        if (online <= 1) return 4;
        if (online <= 3) return 3;
        return 2;
    }

    private static void pruneSignBudgetHistory(long now, PlayerState state) {
        long start = now - 72_000L;
        while (!STATE.recentGlobalSignTicks.isEmpty() && STATE.recentGlobalSignTicks.peekFirst() < start) {
            STATE.recentGlobalSignTicks.removeFirst();
        }
        while (!state.recentSignTicks.isEmpty() && state.recentSignTicks.peekFirst() < start) {
            state.recentSignTicks.removeFirst();
        }
    }

    private static boolean isSignCommunicationAllowed(ServerPlayer player, long now) {
        if (player == null || player.m_20194_() == null) return false;
        MinecraftServer server = player.m_20194_();

        boolean stateChanged = tickSignCommunicationPhases(server, now);
        if (stateChanged) flagStateDirty();

        if (now < STATE.signIdleUntilTick) return false;
        if (now < STATE.signGlobalCooldownUntilTick) return false;

        UUID playerId = player.m_20148_();
        if (STATE.signFocusPlayerId == null) {
            if (!assignSignFocus(server, now)) return false;
        }

        return playerId.equals(STATE.signFocusPlayerId);
    }

    private static boolean tickSignCommunicationPhases(MinecraftServer server, long now) {
        boolean changed = false;
        if (STATE.signFocusPlayerId != null) {
            ServerPlayer focused = server.m_6846_().m_11259_(STATE.signFocusPlayerId);
            boolean focusInvalid = focused == null || !focused.m_6084_() || focused.m_5833_() || focused.m_7500_();
            if (focusInvalid || now >= STATE.signFocusUntilTick) {
                releaseSignFocus(server, now, focusInvalid ? "invalid_target" : "focus_timeout");
                changed = true;
            }
        }
        return changed;
    }

    private static boolean assignSignFocus(MinecraftServer server, long now) {
        if (now < STATE.signIdleUntilTick) return false;

        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (candidate == null || !candidate.m_6084_() || candidate.m_5833_() || candidate.m_7500_()) continue;
            candidates.add(candidate);
        }
        if (candidates.isEmpty()) return false;

        if (STATE.signLastFocusedPlayerId != null && candidates.size() > 1) {
            candidates.removeIf(p -> p.m_20148_().equals(STATE.signLastFocusedPlayerId));
            if (candidates.isEmpty()) {
                for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
                    if (candidate == null || !candidate.m_6084_() || candidate.m_5833_() || candidate.m_7500_()) continue;
                    candidates.add(candidate);
                }
            }
        }

        ServerPlayer chosen = candidates.get(STATE.rng.nextInt(candidates.size()));
        int duration = randomRange(1200, 3600);
        if (candidates.size() >= 3) duration = (int) (duration * 0.75f);

        STATE.signFocusPlayerId = chosen.m_20148_();
        STATE.signFocusUntilTick = now + Math.max(200, duration);
        STATE.signFocusEvents = 0;
        STATE.signFocusMaxEvents = 2 + STATE.rng.nextInt(3);
        flagStateDirty();
        return true;
    }

    private static void releaseSignFocus(MinecraftServer server, long now, String reason) {
        if (STATE.signFocusPlayerId == null) return;

        STATE.signLastFocusedPlayerId = STATE.signFocusPlayerId;
        STATE.signFocusPlayerId = null;
        STATE.signFocusUntilTick = 0L;
        STATE.signFocusEvents = 0;
        STATE.signFocusMaxEvents = 0;

        int online = Math.max(1, server.m_6846_().m_11314_().size());
        float idleChance;
        switch (online) {
            case 1: idleChance = 0.25f; break;
            case 2: idleChance = 0.40f; break;
            default: idleChance = 0.55f; break;
        }
        if ("event_quota".equals(reason)) idleChance = Math.min(0.80f, idleChance + 0.10f);

        if (STATE.rng.nextFloat() < idleChance) {
            int idle = randomRange(600, 2400);
            STATE.signIdleUntilTick = Math.max(STATE.signIdleUntilTick, now + idle);
        }
        flagStateDirty();
    }

    private static int randomRange(int minInclusive, int maxInclusive) {
        if (maxInclusive <= minInclusive) return minInclusive;
        return minInclusive + STATE.rng.nextInt(maxInclusive - minInclusive + 1);
    }

    private static boolean tickScheduledCaveLaugh(MinecraftServer server, long now) {
        if (STATE.caveLaughScheduledTick <= 0L || now < STATE.caveLaughScheduledTick) {
            return false;
        }

        UUID scheduledTargetId = STATE.caveLaughTargetPlayerId;
        STATE.caveLaughScheduledTick = 0L;
        STATE.caveLaughTargetPlayerId = null;
        flagStateDirty();

        if (now < STATE.caveLaughGlobalCooldownUntilTick) {
            return true;
        }

        ServerPlayer target = scheduledTargetId == null
            ? null
            : server.m_6846_().m_11259_(scheduledTargetId);

        if (target == null || !isValidTarget(target) || !isInCave(target)) {
            List<ServerPlayer> candidates = collectCaveLaughCandidates(server);
            if (candidates.isEmpty()) {
                return true;
            }
            target = candidates.get(STATE.rng.nextInt(candidates.size()));
        }

        playCaveLaughNearPlayer(target);
        STATE.caveLaughGlobalCooldownUntilTick = Math.max(
            STATE.caveLaughGlobalCooldownUntilTick,
            now + randomRange(2_400, 4_200)
        );
        flagStateDirty();

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info(
                "[Director] {} cave_echo_laugh fired (globalCooldownUntil={})",
                target.m_36316_().getName(),
                STATE.caveLaughGlobalCooldownUntilTick
            );
        }

        return true;
    }
}
