package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    private static boolean DEBUG = false;
    private static DirectorState STATE = new DirectorState();

    private enum DirectorIntent {
        NONE,
        OBSERVE_MINING,
        STALK_CAVE,
        ESCALATE_PRESENCE,
        WAIT_FOR_ISOLATION
    }

    private static class EventRecord {
        private final EventType type;
        private final long tick;
        private final int tier;
        private final boolean alexInvolved;

        private EventRecord(EventType type, long tick, int tier, boolean alexInvolved) {
            this.type = type;
            this.tick = tick;
            this.tier = tier;
            this.alexInvolved = alexInvolved;
        }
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


    private static void addIncompatible(Map<EventType, Set<EventType>> map, EventType key, EventType... incompatible) {
        Set<EventType> set = map.computeIfAbsent(key, k -> EnumSet.noneOf(EventType.class));
        set.addAll(List.of(incompatible));
    }


    private static boolean isTierAllowed(PlayerState state, int tier) {
        float weight = state.fatigue.total;
        return switch (tier) {
            case 1 -> weight <= 6.0F;
            case 2 -> weight <= 4.0F;
            case 3 -> weight <= 2.5F;
            default -> weight <= 8.0F;
        };
    }

    private static EventType weightedPick(ServerPlayer player, PlayerState state, List<EventType> list, long now) {
        float total = 0.0F;

        for (EventType event : list) {
            total += getAdjustedWeight(state, event, now);
        }

        if (total <= 0.0F) {
            return null;
        }

        float roll = STATE.rng.nextFloat() * total;
        float accum = 0.0F;
        for (EventType event : list) {
            float adjusted = getAdjustedWeight(state, event, now);
            accum += adjusted;
            if (roll <= accum) {
                logPick(player, event, roll, total, adjusted);
                return event;
            }
        }

        EventType fallback = list.get(list.size() - 1);
        logPick(player, fallback, roll, total, getAdjustedWeight(state, fallback, now));
        return fallback;
    }

    private static float getAdjustedWeight(PlayerState state, EventType event, long now) {
        float weight = event.weight;

        if (!state.recentHistory.isEmpty()) {
            EventRecord last = state.recentHistory.peekLast();
            if (last != null && last.type == event) {
                weight *= 0.25F;
            }
        }

        int repeats = 0;
        for (EventRecord record : state.recentHistory) {
            if (record.type == event) {
                repeats++;
            }
        }
        if (repeats >= 2) {
            weight *= 0.5F;
        }

        int suppressedCount = 0;
        for (SuppressedOpportunity suppressed : state.suppressedHistory) {
            if (suppressed.type != event) {
                continue;
            }
            if (now - suppressed.tick > 36000L) {
                continue;
            }
            suppressedCount++;
        }
        if (suppressedCount > 0) {
            weight = (float) (weight * Math.pow(0.4F, suppressedCount));
        }

        if (isIntentActive(state, now)) {
            if (isIntentAligned(state.intent, event)) {
                weight *= 1.6F;
            } else if (!event.ambient) {
                weight *= 0.25F;
            }
        }

        return weight;
    }

    private static List<EventType> pickSuppressionList(List<EventType> tier3, List<EventType> tier2,
                                                       List<EventType> tier1, List<EventType> tier0) {
        if (!tier3.isEmpty()) {
            return tier3;
        }
        if (!tier2.isEmpty()) {
            return tier2;
        }
        if (!tier1.isEmpty()) {
            return tier1;
        }
        if (!tier0.isEmpty()) {
            return tier0;
        }
        return null;
    }

    private static void recordSuppressedOpportunity(ServerPlayer player, PlayerState state, List<EventType> pool,
                                                    long now, String reason) {
        if (pool == null || pool.isEmpty()) {
            return;
        }
        EventType candidate = pickSuppressedCandidate(state, pool, now);
        if (candidate == null) {
            return;
        }
        if (isSuppressedDuplicate(state, candidate, now)) {
            return;
        }
        state.suppressedHistory.addLast(new SuppressedOpportunity(candidate, now, reason));
        maybeLockIntentFromSuppressed(player, state, candidate, now, reason);
        while (state.suppressedHistory.size() > 24) {
            state.suppressedHistory.removeFirst();
        }
        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} suppressed {} count={} reason={}",
                    player.m_36316_().getName(),
                    candidate,
                    state.suppressedHistory.size(),
                    reason);
        }
    }

    private static boolean isSuppressedDuplicate(PlayerState state, EventType type, long now) {
        if (state.suppressedHistory.isEmpty()) {
            return false;
        }
        for (SuppressedOpportunity suppressed : state.suppressedHistory) {
            if (suppressed.type != type) {
                continue;
            }
            if (now - suppressed.tick <= 1200L) {
                return true;
            }
        }
        return false;
    }

    private static EventType tryPayoffSuppressed(ServerPlayer player, PlayerState state, long now,
                                                 List<EventType> tier3, List<EventType> tier2,
                                                 List<EventType> tier1, List<EventType> tier0) {
        if (state.suppressedHistory.isEmpty()) {
            return null;
        }
        float payoffChance = 0.05F;
        if (isIntentActive(state, now)) {
            payoffChance = Math.min(0.95F, payoffChance + 0.1F);
        }
        if (STATE.rng.nextFloat() > payoffChance) {
            return null;
        }
        EnumSet<EventType> candidates = EnumSet.noneOf(EventType.class);
        candidates.addAll(tier3);
        candidates.addAll(tier2);
        candidates.addAll(tier1);
        candidates.addAll(tier0);

        for (SuppressedOpportunity suppressed : state.suppressedHistory) {
            if (now - suppressed.tick < 2400L) {
                continue;
            }
            if (!candidates.contains(suppressed.type)) {
                continue;
            }
            if (DEBUG) {
                AlexHorrorMod.LOGGER.info("[Director] {} payoff {} age={} reason={}",
                        player.m_36316_().getName(),
                        suppressed.type,
                        now - suppressed.tick,
                        suppressed.reason);
            }
            return suppressed.type;
        }
        return null;
    }

    private static EventType pickSuppressedCandidate(PlayerState state, List<EventType> pool, long now) {
        float total = 0.0F;
        for (EventType event : pool) {
            total += getAdjustedWeight(state, event, now);
        }
        if (total <= 0.0F) {
            return pool.get(0);
        }
        float roll = STATE.rng.nextFloat() * total;
        float accum = 0.0F;
        for (EventType event : pool) {
            float adjusted = getAdjustedWeight(state, event, now);
            accum += adjusted;
            if (roll <= accum) {
                return event;
            }
        }
        return pool.get(pool.size() - 1);
    }

    private static void decaySuppressed(PlayerState state, long now) {
        if (state.suppressedHistory.isEmpty()) {
            return;
        }
        while (!state.suppressedHistory.isEmpty()) {
            SuppressedOpportunity head = state.suppressedHistory.peekFirst();
            if (head == null) {
                break;
            }
            if (now - head.tick <= 36000L) {
                break;
            }
            state.suppressedHistory.removeFirst();
        }
        while (state.suppressedHistory.size() > 24) {
            state.suppressedHistory.removeFirst();
        }
    }

    private static boolean isIntentActive(PlayerState state, long now) {
        return state.intent != DirectorIntent.NONE && now <= state.intentUntilTick;
    }

    private static void decayIntent(PlayerState state, long now) {
        if (state.intent == DirectorIntent.NONE) {
            return;
        }
        if (now > state.intentUntilTick) {
            clearIntent(state, "expired");
        }
    }

    private static boolean isIntentAligned(DirectorIntent intent, EventType type) {
        if (intent == DirectorIntent.NONE) {
            return true;
        }
        return switch (intent) {
            case OBSERVE_MINING -> type == EventType.GHOST_MINING || type == EventType.MIRRORED_MINING;
            case STALK_CAVE -> type == EventType.BEHIND_YOU
                    || type == EventType.RIGHT_BEHIND_YOU
                    || type == EventType.ALEX_BOLT
                    || type == EventType.CRAWLING_TUNNEL
                    || type == EventType.STALKER
                    || type == EventType.FAKE_PLAYER
                    || type == EventType.CAVE_CRY
                    || type == EventType.FOOTSTEPS_BEHIND
                    || type == EventType.TUNNEL_PASS_BY
                    || type == EventType.CAVE_SILHOUETTE
                    || type == EventType.DEFORMED_ALEX_SIGHTING
                    || type == EventType.DEFORMED_ALEX_REACH;
            case ESCALATE_PRESENCE -> type == EventType.ALEX_DISTANT_GLIMPSE
                    || type == EventType.STALKER_TREE_PEEK
                    || type == EventType.ALEX_WINDOW_PEEK
                    || type == EventType.LEAFLESS_HARD_CUT
                    || type == EventType.HEROBRINE_BRIDGE_GLIMPSE
                    || type == EventType.HAUNTED_IRON_GOLEM
                    || type == EventType.HORROR_SUMMON
                    || type == EventType.SKY_TELEPORT
                    || type == EventType.MASSIVE_NULL_EVENT
                    || type == EventType.NECK_SNAP
                    || type == EventType.INVITATION_TRAIL
                    || type == EventType.LAVA_PIT;
            case WAIT_FOR_ISOLATION -> type == EventType.BEHIND_YOU
                    || type == EventType.RIGHT_BEHIND_YOU
                    || type == EventType.DEFORMED_ALEX_REACH
                    || type == EventType.ALEX_BOLT
                    || type == EventType.CRAWLING_TUNNEL
                    || type == EventType.GHOST_MINING
                    || type == EventType.MIRRORED_MINING
                    || type == EventType.STALKER
                    || type == EventType.FAKE_PLAYER
                    || type == EventType.CAVE_CRY
                    || type == EventType.FOOTSTEPS_BEHIND;
            default -> true;
        };
    }

    private static boolean isIntentAllowed(PlayerState state, EventType type, long now) {
        if (!isIntentActive(state, now)) {
            return true;
        }
        if (type.ambient) {
            return true;
        }
        return isIntentAligned(state.intent, type);
    }

    private static boolean hasIntentAlignedCandidates(PlayerState state, long now,
                                                      List<EventType> tier3,
                                                      List<EventType> tier2,
                                                      List<EventType> tier1,
                                                      List<EventType> tier0) {
        if (!isIntentActive(state, now)) {
            return false;
        }
        for (EventType type : tier3) {
            if (isIntentAligned(state.intent, type)) {
                return true;
            }
        }
        for (EventType type : tier2) {
            if (isIntentAligned(state.intent, type)) {
                return true;
            }
        }
        for (EventType type : tier1) {
            if (isIntentAligned(state.intent, type)) {
                return true;
            }
        }
        for (EventType type : tier0) {
            if (isIntentAligned(state.intent, type)) {
                return true;
            }
        }
        return false;
    }

    private static void tryLockIntent(PlayerState state, DirectorIntent intent, long now, String reason, int strength) {
        if (intent == DirectorIntent.NONE) {
            return;
        }
        if (state.intent == intent && isIntentActive(state, now)) {
            return;
        }
        // A stronger intent may replace an active one only after it has held for a while
        boolean canOverride = state.intent == DirectorIntent.NONE
                || !isIntentActive(state, now)
                || (strength > state.intentStrength && now - state.intentStartTick >= 2400L);
        if (!canOverride) {
            return;
        }
        int duration = 6000 + STATE.rng.nextInt(12001);
        state.intent = intent;
        state.intentStartTick = now;
        state.intentUntilTick = now + duration;
        state.intentStrength = strength;
        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] intent lock {} for {} ticks (reason={})",
                    intent, duration, reason);
        }
    }

    private static void clearIntent(PlayerState state, String reason) {
        if (state.intent == DirectorIntent.NONE) {
            return;
        }
        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] intent cleared {} (reason={})", state.intent, reason);
        }
        state.intent = DirectorIntent.NONE;
        state.intentUntilTick = 0L;
        state.intentStartTick = 0L;
        state.intentStrength = 0;
    }

    private static void maybeLockIntentFromSuppressed(ServerPlayer player, PlayerState state, EventType suppressed, long now, String reason) {
        if (suppressed == null) {
            return;
        }
        if (suppressed.tier < 2 && suppressed != EventType.GHOST_MINING && suppressed != EventType.MIRRORED_MINING) {
            return;
        }
        DirectorIntent intent = switch (suppressed) {
            case GHOST_MINING, MIRRORED_MINING -> DirectorIntent.OBSERVE_MINING;
            case BEHIND_YOU, RIGHT_BEHIND_YOU, DEFORMED_ALEX_REACH, ALEX_BOLT, CRAWLING_TUNNEL,
                 STALKER, FAKE_PLAYER, CAVE_CRY -> DirectorIntent.STALK_CAVE;
            case ALEX_DISTANT_GLIMPSE, STALKER_TREE_PEEK, HEROBRINE_BRIDGE_GLIMPSE, HORROR_SUMMON, SKY_TELEPORT,
                 MASSIVE_NULL_EVENT, NECK_SNAP, INVITATION_TRAIL, LAVA_PIT,
                 THEY_ARE_WATCHING_T2, THEY_ARE_WATCHING_T3, SHES_WATCHING, HAUNTED_IRON_GOLEM ->
                    DirectorIntent.ESCALATE_PRESENCE;
            default -> DirectorIntent.NONE;
        };
        if (intent == DirectorIntent.NONE && !isPlayerIsolated(player, 32.0D)) {
            intent = DirectorIntent.WAIT_FOR_ISOLATION;
        }
        if (intent != DirectorIntent.NONE) {
            tryLockIntent(state, intent, now, "suppressed:" + reason, 3);
        }
    }

    private static void playSoundForPlayer(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch) {
        player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound), source, player.m_20185_(), player.m_20186_(), player.m_20189_(), volume, pitch, player.m_9236_().f_46441_.m_188505_()));
    }

    private static void playSoundAtPos(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound), source, x, y, z, volume, pitch, player.m_9236_().f_46441_.m_188505_()));
    }

    private static long[] getCaveEscalationThresholds() {
        return switch (DiscLootConfig.horrorIntensity()) {
            case "CALM" -> new long[]{6000L, 15000L, 22000L, 36000L};
            case "INTENSE" -> new long[]{2400L, 6000L, 10800L, 15600L};
            case "NIGHTMARE" -> new long[]{1200L, 3600L, 6000L, 9600L};
            default -> new long[]{4800L, 12000L, 18000L, 24000L};
        };
    }

    private static int getHintsRequiredForPressure() {
        return switch (DiscLootConfig.horrorIntensity()) {
            case "INTENSE", "NIGHTMARE" -> 1;
            default -> 2;
        };
    }

    private static void tickCaveEscalation(ServerPlayer player, PlayerState state, long now) {
        if (!state.env.inCave) {
            state.caveEscalationStage = 0;
            return;
        }

        if (state.env.caveEnterTick <= 0L) {
            return;
        }

        long caveTimeTicks = Math.max(0L, now - state.env.caveEnterTick);
        long[] thresholds = getCaveEscalationThresholds();

        long minGapTicks = 1200L;
        if (now - state.caveEscalationLastForcedTick < minGapTicks) {
            return;
        }

        int targetStage;
        if (caveTimeTicks >= thresholds[3]) {
            targetStage = 4;
        } else if (caveTimeTicks >= thresholds[2]) {
            targetStage = 3;
        } else if (caveTimeTicks >= thresholds[1]) {
            targetStage = 2;
        } else if (caveTimeTicks >= thresholds[0]) {
            targetStage = 1;
        } else {
            return;
        }

        if (targetStage == state.caveEscalationStage && targetStage < 4) {
            return;
        }

        // The final stage may repeat, but only after half its threshold has passed
        if (targetStage == 4 && state.caveEscalationStage >= 4) {
            long repeatGap = thresholds[3] / 2L;
            if (now - state.caveEscalationLastForcedTick < repeatGap) {
                return;
            }
        }

        boolean fired = attemptCaveEscalationEventWithFallback(player, state, now, targetStage);
        if (fired) {
            state.caveEscalationStage = Math.max(state.caveEscalationStage, targetStage);
            state.caveEscalationLastForcedTick = now;
        }
    }

    private static boolean tryPrioritizeFirstStripMiningTrap(ServerPlayer player, PlayerState state,
                                                              long now, long worldAgeTicks) {
        if (state.stripMiningTrapTriggered) {
            return false;
        }

        if (isActiveEventBlocking(state, EventType.STRIP_MINING_TRAP, now)) {
            return false;
        }

        if (isIncompatibleWithActive(state, EventType.STRIP_MINING_TRAP, now)) {
            return false;
        }

        if (!canTrigger(player, EventType.STRIP_MINING_TRAP, state, now)) {
            return false;
        }

        ControllerResult result = executeEvent(player, EventType.STRIP_MINING_TRAP);
        if (!result.success) {
            applyFailureBackoff(state, EventType.STRIP_MINING_TRAP, now);
            return false;
        }

        postEventSuccess(player, state, EventType.STRIP_MINING_TRAP, now, true);
        AlexHorrorMod.LOGGER.info("[Director] prioritized first STRIP_MINING_TRAP for {} at worldDay={} deadlineStatus={}",
                player.m_36316_().getName(),
                (worldAgeTicks / 24000L) + 1L,
                worldAgeTicks <= 360000L ? "within_first_15_days" : "overdue");
        return true;
    }

    public static void markStripMiningTrapCompleted(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(player.m_9236_().m_46467_()));
        if (state.stripMiningTrapTriggered) {
            return;
        }
        state.stripMiningTrapTriggered = true;
        flagStateDirty();
    }

    private static boolean attemptCaveEscalationEventWithFallback(ServerPlayer player, PlayerState state,
                                                                   long now, int targetStage) {
        if (targetStage != 4) {
            boolean fired = attemptCaveEscalationEventAtStage(player, state, now, targetStage, targetStage);
            if (!fired) {
                if (DEBUG) {
                    AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} all candidates failed for {}",
                            targetStage, player.m_36316_().getName());
                }
            }
            return fired;
        }

        int[] stageFallbackChain = {4, 3, 2};
        for (int stageToTry : stageFallbackChain) {
            if (attemptCaveEscalationEventAtStage(player, state, now, targetStage, stageToTry)) {
                return true;
            }
        }

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} all candidates failed for {}",
                    targetStage, player.m_36316_().getName());
        }
        return false;
    }
}
