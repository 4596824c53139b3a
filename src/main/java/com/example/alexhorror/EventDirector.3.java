package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    private static boolean DEBUG = false;

    private static boolean AUTONOMOUS_CONTROLLERS_ENABLED = false;

    private static DirectorState STATE = new DirectorState();

    private enum NarrativeRole { HINT, PRESSURE, MANIFESTATION }
    private enum DirectorIntent { NONE, OBSERVE_MINING, STALK_CAVE, ESCALATE_PRESENCE, WAIT_FOR_ISOLATION }

    private static final List<EventType> EVENTS = List.of(EventType.values());
    // Ambient events that may still fire while a silence window is active.
    private static final Set<EventType> SILENCE_BYPASS = EnumSet.of(EventType.SIGN_AMBIENT, EventType.SIGN_LISTENING,
            EventType.CAVE_AMBIANCE_SOUND, EventType.ALEX_SUDDEN_BREATH, EventType.ALEX_BREATHING_SOUND);

private static class Cooldown {
    private long nextAllowedTick = 0;
    private int baseSeconds = 0;
    private float multiplier = 1.0f;

}

private static class SuppressedOpportunity {
    private final EventType type;
    private final long tick;
    private final String reason;

    private SuppressedOpportunity(EventType type, long tick, String reason) {
        this.type = type;
        this.tick = tick;
        this.reason = reason;
    }
}

private static class TierChoice {
    private final List<EventType> chosen;
    private final List<EventType> suppressed;
    private final String suppressReason;

    private TierChoice(List<EventType> chosen, List<EventType> suppressed, String suppressReason) {
        this.chosen = chosen;
        this.suppressed = suppressed;
        this.suppressReason = suppressReason;
    }

    private static TierChoice chosen(List<EventType> chosen) {
        return new TierChoice(chosen, null, null);
    }

    private static TierChoice suppressed(List<EventType> suppressed, String reason) {
        return new TierChoice(null, suppressed, reason);
    }
}

private static void updateNarrativeOnSuccess(PlayerState state, EventType type, long now) {
    switch (type.role) {
        case HINT -> {
            state.narrative.hintCount++;
            state.narrative.lastHintTick = now;
        }
        case PRESSURE -> {
            state.narrative.pressureCount++;
            state.narrative.lastPressureTick = now;
            if (state.narrative.pressureCount >= 1) {
                tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "pressure_threshold", 3);
            }
        }
        case MANIFESTATION -> {
            state.narrative.lastManifestationTick = now;
            state.narrative.hintCount = Math.max(0, state.narrative.hintCount - 1);
            state.narrative.pressureCount = 0;
            clearIntent(state, "manifestation");
        }
    }

    // Threshold check: receiving hints opens the path to pressure.
    if (type.role == NarrativeRole.HINT && state.narrative.hintCount >= 2) {
        tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "hint_threshold", 2);
    }
}

    private static void applyEscalationNarrativeProgress(PlayerState state, long now, int stage, int hintBefore, int pressureBefore) {
        if (stage == 1) {
            int guaranteedHints = Math.max(1, hintBefore + 1);
            if (state.narrative.hintCount < guaranteedHints) {
                state.narrative.hintCount = guaranteedHints;
                state.narrative.lastHintTick = now;
            }
            int hintsRequired = getHintsRequiredForPressure();
            if (state.narrative.hintCount >= hintsRequired) {
                tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "hint_threshold_escalation", 2);
            }
            return;
        }
        if (stage == 2) {
            int guaranteedPressure = Math.max(1, pressureBefore + 1);
            if (state.narrative.pressureCount < guaranteedPressure) {
                state.narrative.pressureCount = guaranteedPressure;
                state.narrative.lastPressureTick = now;
            }
            if (state.narrative.pressureCount >= 1) {
                tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "pressure_threshold_escalation", 3);
            }
        }
    }

    private static void regenAlexPresenceBudget(PlayerState state, long now) {
        long dt = Math.max(1, now - state.alexPresence.lastRegenTick);
        state.alexPresence.lastRegenTick = now;
        float minutes = dt / 1200f;
        float regen = minutes * 0.04f;
        state.alexPresence.budget = Math.min(1.0f, state.alexPresence.budget + regen);
    }

    private static boolean isJoinGraceActive(PlayerState state, long now) {
        return now - state.joinTick < 1200;
    }

    private static boolean isGlobalHushActive(long now) {
        return STATE.worldStartTick >= 0 && now - STATE.worldStartTick < 600;
    }

    private static boolean isSilentActive(PlayerState state, long now) {
        return now < STATE.globalSilentUntilTick || now < state.silentUntilTick;
    }

    public static void setSilentForTicks(long ticks, long now) {
        long duration = Math.min(ticks, 20 * 60 * 60L);
        STATE.globalSilentUntilTick = Math.max(STATE.globalSilentUntilTick, now + duration);
        flagStateDirty();
    }

    public static void clearSilent() {
        STATE.globalSilentUntilTick = 0L;
        flagStateDirty();
    }

    public static void setDebugEnabled(boolean enabled) {
        DEBUG = enabled;
    }

    public static void setAutonomousControllersEnabled(boolean enabled) {
        AUTONOMOUS_CONTROLLERS_ENABLED = enabled;
    }

    public static boolean isAutonomousControllersEnabled() {
        return AUTONOMOUS_CONTROLLERS_ENABLED;
    }

    public static boolean isEventEnabled(String eventName) {
        return !DiscLootConfig.disabledEvents().contains(eventName);
    }

    public static boolean tryMomentEvent(ServerPlayer player, String eventName) {
        EventType type;
        try {
            type = EventType.valueOf(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return false;
        long now = player.m_9236_().m_46467_();
        if (isActiveEventBlocking(state, type, now) || isIncompatibleWithActive(state, type, now)) return false;
        if (!isCooldownReady(state, type, now)) return false;
        if (!SILENCE_BYPASS.contains(type) && isSilentActive(state, now)) return false;
        if (!isTierAllowed(state, type.tier) || !canTrigger(player, type, state, now)) return false;
        ControllerResult result = executeEvent(player, type);
        if (!result.success) {
            applyFailureBackoff(state, type, now);
            return false;
        }
        postEventSuccess(player, state, type, now, true);
        return true;
    }

    public static boolean isAutonomousEventEnabled(String eventName) {
        return isAutonomousControllersEnabled() && isEventEnabled(eventName);
    }

    public static boolean hasActiveMajorEvent(ServerPlayer player) {
        if (player == null) return false;
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null || state.activeEvent == null) return false;
        long now = player.m_9236_().m_46467_();
        if (now >= state.activeEventExpiresTick) {
            state.activeEvent = null;
            flagStateDirty();
            return false;
        }
        return !state.activeEvent.ambient;
    }

    public static void completeCrawlingTunnel(ServerPlayer player) {
        if (player == null) return;
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null || state.activeEvent != EventType.CRAWLING_TUNNEL) return;
        state.activeEvent = null;
        state.activeEventExpiresTick = 0;
        flagStateDirty();
    }

    public static String buildStatus(ServerPlayer player) {
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return "No state";
        long now = player.m_9236_().m_46467_();
        StringBuilder sb = new StringBuilder();
        sb.append("lastEventTick=").append(state.lastEventTick).append(" ");
        sb.append("fatigue=").append(String.format("%.2f", state.fatigue.total)).append(" ");
        sb.append("activeEvent=").append(state.activeEvent).append(" ");
        sb.append("activeUntil=").append(state.activeEventExpiresTick).append("\n");
        sb.append("hints=").append(state.narrative.hintCount).append(" ");
        sb.append("pressure=").append(state.narrative.pressureCount).append(" ");
        sb.append("alexBudget=").append(String.format("%.2f", state.alexPresence.budget)).append("\n");
        sb.append("whisperingAttempted=").append(state.whisperingAttempted).append(" ");
        sb.append("whisperingTriggered=").append(state.whisperingTriggered).append("\n");
        sb.append("reactUntil=").append(state.reactUntilTick).append(" ");
        sb.append("reactReason=").append(state.reactReason).append("\n");
        sb.append("silentUntil=").append(state.silentUntilTick).append("\n");
        sb.append("lastSignTick=").append(state.lastSignTick).append("\n");
        sb.append("signBudget[player=").append(state.recentSignTicks.size())
            .append(",global=").append(STATE.recentGlobalSignTicks.size()).append("]\n");
        sb.append("signFocus=").append(STATE.signFocusPlayerId == null ? "none" : STATE.signFocusPlayerId)
            .append(" signFocusUntil=").append(STATE.signFocusUntilTick)
            .append(" signFocusEvents=").append(STATE.signFocusEvents).append("/").append(STATE.signFocusMaxEvents)
            .append(" signIdleUntil=").append(STATE.signIdleUntilTick)
            .append(" signGlobalCdUntil=").append(STATE.signGlobalCooldownUntilTick).append("\n");
        sb.append("intent=").append(state.intent).append(" intentUntil=").append(state.intentUntilTick).append("\n");
        sb.append("autonomousControllers=").append(AUTONOMOUS_CONTROLLERS_ENABLED).append("\n");
        sb.append("showcaseSeen=").append(state.seenShowcaseEvents.size()).append("\n");
        if (!state.suppressedHistory.isEmpty()) {
            SuppressedOpportunity last = state.suppressedHistory.peekLast();
            long age = last == null ? 0 : Math.max(0, now - last.tick);
            sb.append("suppressed=").append(state.suppressedHistory.size())
                .append(" last=").append(last == null ? "none" : last.type)
                .append(" age=").append(age).append("\n");
        }
        sb.append("globalSilentUntil=").append(STATE.globalSilentUntilTick).append("\n");
        sb.append("leaflessGlobalCooldownUntil=").append(STATE.leaflessHardCutGlobalCooldownUntilTick).append("\n");
        sb.append("caveLaughTarget=").append(STATE.caveLaughTargetPlayerId == null ? "none" : STATE.caveLaughTargetPlayerId).append(" ")
            .append("caveLaughAt=").append(STATE.caveLaughScheduledTick).append(" ")
            .append("caveLaughCdUntil=").append(STATE.caveLaughGlobalCooldownUntilTick).append("\n");
        sb.append("env[cave=").append(state.env.inCave).append(",lowSky=").append(state.env.lowSkyLight).append(",stoneDense=").append(state.env.stoneDense).append(",mining=").append(state.env.mining).append("]\n");
        sb.append("glimpses=").append(STATE.glimpses.size()).append("\n");
        sb.append("cooldowns=");
        for (Map.Entry<EventType, Cooldown> entry : state.cooldowns.entrySet()) {
            if (entry.getValue().nextAllowedTick > player.m_9236_().m_46467_()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue().nextAllowedTick).append(" ");
            }
        }
        return sb.toString();
    }

    public static ControllerResult debugTriggerAlexThemeRainNatural(ServerPlayer player) {
        if (!isValidTarget(player)) return ControllerResult.failure("INVALID_TARGET");
        long now = player.m_9236_().m_46467_();
        EventType type = EventType.ALEX_THEME_RAIN;
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(now));
        // No director cooldown/fatigue gating for manual testing.
        if (!canTrigger(player, type, state, now)) {
            logReject(player, type, "controller_gate");
            return ControllerResult.failure("CONTROLLER_GATE");
        }
        ControllerResult result = executeEvent(player, type);
        if (result.success) {
            AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} success (no_director_cooldown)", player.m_36316_().getName(), type);
            return result;
        }
        AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} failed: {}", player.m_36316_().getName(), type, result.reason);
        return result;
    }

    public static ControllerResult debugTriggerAlexDistantGlimpseNatural(ServerPlayer player) {
    if (!isValidTarget(player)) return ControllerResult.failure("INVALID_TARGET");
    EventType type = EventType.ALEX_DISTANT_GLIMPSE;
    ControllerResult result = triggerAlexDistantGlimpse(player, true);
    if (result.success) {
        AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} success (debug_bypass_controller_gate)", player.m_36316_().getName(), type);
        return result;
    }
    AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} failed: {}", player.m_36316_().getName(), type, result.reason);
    return result;
}

public static ControllerResult debugTriggerTreePeekNatural(ServerPlayer player) {
    if (!isValidTarget(player)) return ControllerResult.failure("INVALID_TARGET");
    EventType type = EventType.STALKER_TREE_PEEK;
    ControllerResult result = triggerTreePeekStalker(player);
    if (result.success) {
        AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} success (debug_bypass_controller_gate)", player.m_36316_().getName(), type);
        return result;
    }
    AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} failed: {}", player.m_36316_().getName(), type, result.reason);
    return result;
}

public static ControllerResult debugTriggerLeaflessHardCutNatural(ServerPlayer player) {
    if (!isValidTarget(player)) return ControllerResult.failure("INVALID_TARGET");
    EventType type = EventType.LEAFLESS_HARD_CUT;
    ControllerResult result = triggerLeaflessHardCut(player);
    if (result.success) {
        AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} success (debug_bypass_controller_gate)", player.m_36316_().getName(), type);
        return result;
    }
    AlexHorrorMod.LOGGER.info("[DirectorTest] {} -> {} failed: {}", player.m_36316_().getName(), type, result.reason);
    return result;
}

    private static EventType chooseEvent(ServerPlayer player, PlayerState state, long now) {
        return chooseEvent(player, state, now, EnumSet.noneOf(EventType.class), false);
    }

    private static EventType chooseEvent(ServerPlayer player, PlayerState state, long now, Set<EventType> excluded, boolean bypassPacingGates) {
    if (isJoinGraceActive(state, now)) {
        logReject(player, null, "join_grace");
        return null;
    }

    List<EventType> tier3 = new ArrayList<>();
    List<EventType> tier2 = new ArrayList<>();
    List<EventType> tier1 = new ArrayList<>();
    List<EventType> tier0 = new ArrayList<>();

    for (EventType type : EVENTS) {
        if (excluded != null && excluded.contains(type)) {
            logReject(player, type, "attempt_excluded");
            continue;
        }
        if (!isRoleAllowed(state, type, now)) {
            logReject(player, type, "role_gate");
            continue;
        }
        if (!isCreatorShowcaseEnabled() && !isIntentAllowed(state, type, now)) {
            logReject(player, type, "intent_block");
            continue;
        }
        if (isActiveEventBlocking(state, type, now)) {
            logReject(player, type, "active_event");
            continue;
        }
        if (isIncompatibleWithActive(state, type, now)) {
            logReject(player, type, "incompatible_with_active_event=" + state.activeEvent);
            continue;
        }
        if (!isCooldownReady(state, type, now)) {
            logReject(player, type, "cooldown");
            continue;
        }
        if (!SILENCE_BYPASS.contains(type) && isSilentActive(state, now)) {
            logReject(player, type, "silent");
            continue;
        }
        if (type != EventType.WHISPERING_SPIRITS && !type.ambient && !isTierAllowed(state, type.tier)) {
            logReject(player, type, "fatigue");
            continue;
        }
        if (!canTrigger(player, type, state, now)) {
            logReject(player, type, "canTrigger=false");
            continue;
        }
        switch (type.tier) {
            case 3 -> tier3.add(type);
            case 2 -> tier2.add(type);
            case 1 -> tier1.add(type);
            default -> tier0.add(type);
        }
    }


    // --- ambient SIGN_LISTENING gate ---
    if (tier0.contains(EventType.SIGN_LISTENING)) {
        float roll = STATE.rng.nextFloat();
        float forceChance = getListeningSignForceChance(player);
        if (roll < forceChance) {
            if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] {} forcing SIGN_LISTENING (roll={} chance={})",
                player.m_36316_().getName(), String.format("%.3f", roll), String.format("%.3f", forceChance));
            return EventType.SIGN_LISTENING;
        }
        if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] {} deferred SIGN_LISTENING this sample (roll={} chance={})",
            player.m_36316_().getName(), String.format("%.3f", roll), String.format("%.3f", forceChance));
    }

    boolean hasCandidates = !tier3.isEmpty() || !tier2.isEmpty() || !tier1.isEmpty() || !tier0.isEmpty();

    if (isCreatorShowcaseEnabled() && hasCandidates) {
        List<EventType> showcaseCandidates = getShowcaseCandidates(tier3, tier2, tier1, tier0);
        if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] {} showcase pick from {} eligible events", player.m_36316_().getName(), showcaseCandidates.size());
        return weightedShowcasePick(player, state, showcaseCandidates, now);
    }

    if (bypassPacingGates) {
        List<EventType> chosenList = chooseHighestAvailableTierList(tier3, tier2, tier1, tier0);
        if (chosenList == null || chosenList.isEmpty()) {
            return null;
        }
        int tier = chosenList.get(0).tier;
        logTierChosen(player, tier, chosenList.size());
        return weightedPick(player, state, chosenList, now);
    }

    boolean inReactWindow = now <= state.reactUntilTick;
    float observeChance = inReactWindow ? 0.22f : 0.35f;
    if (isIntentActive(state, now)) {
        if (hasIntentAlignedCandidates(state, now, tier3, tier2, tier1, tier0)) {
            observeChance = Math.max(0.05f, observeChance - 0.20f);
        } else {
            observeChance = Math.min(0.95f, observeChance + 0.20f);
        }
    }
    if (STATE.rng.nextFloat() < observeChance) {
        if (hasCandidates) {
            recordSuppressedOpportunity(player, state, pickSuppressionList(tier3, tier2, tier1, tier0), now, "observe" + (inReactWindow ? "(" + state.reactReason + ")" : ""));
        }
        logReject(player, null, "observe" + (inReactWindow ? "(" + state.reactReason + ")" : ""));
        return null;
    }

    float desire = computeDesire(player, state, now);

    if (isIntentActive(state, now) && hasIntentAlignedCandidates(state, now, tier3, tier2, tier1, tier0)) {
        desire = Math.min(0.2f, desire + 0.03f);
    }
    if (STATE.rng.nextFloat() > desire) {
        if (hasCandidates) {
            recordSuppressedOpportunity(player, state, pickSuppressionList(tier3, tier2, tier1, tier0), now, "desire_gate");
        }
        logReject(player, null, "desire_gate");
        return null;
    }

    EventType payoff = tryPayoffSuppressed(player, state, now, tier3, tier2, tier1, tier0);
    if (payoff != null) return payoff;

    TierChoice choice = chooseTierWithSkipping(player, tier3, tier2, tier1, tier0);
    if (choice == null) return null;
    if (choice.suppressed != null && !choice.suppressed.isEmpty()) {
        recordSuppressedOpportunity(player, state, choice.suppressed, now, choice.suppressReason);
        return null;
    }
    List<EventType> chosenList = choice.chosen;
    if (chosenList == null || chosenList.isEmpty()) {
        return null; // no valid tier/candidates
    }
    int tier = chosenList.get(0).tier;
    logTierChosen(player, tier, chosenList.size());
    return weightedPick(player, state, chosenList, now);
}

}
