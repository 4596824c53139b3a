package com.example.alexhorror;

import com.example.alexhorror.config.DiscLootConfig;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    private static DirectorState STATE = new DirectorState();

    private static boolean isCreatorShowcaseEnabled() {
        return com.example.alexhorror.config.DiscLootConfig.creatorShowcaseEnabled();
    }

    private static List<EventType> getShowcaseCandidates(List<EventType> tier3, List<EventType> tier2,
                                                         List<EventType> tier1, List<EventType> tier0) {
        List<EventType> all = new ArrayList<>();
        all.addAll(tier3);
        all.addAll(tier2);
        all.addAll(tier1);
        all.addAll(tier0);
        return all;
    }

    private static EventType weightedShowcasePick(ServerPlayer player, PlayerState state, List<EventType> candidates, long now) {
        float totalWeight = 0.0f;
        for (EventType type : candidates) {
            totalWeight += getShowcaseWeight(state, type, now);
        }
        if (totalWeight <= 0.0f) return null;
        float roll = STATE.rng.nextFloat() * totalWeight;
        float cumulative = 0.0f;
        for (EventType type : candidates) {
            float weight = getShowcaseWeight(state, type, now);
            cumulative += weight;
            if (roll <= cumulative) {
                logPick(player, type, roll, totalWeight, weight);
                return type;
            }
        }
        EventType fallback = candidates.get(candidates.size() - 1);
        logPick(player, fallback, roll, totalWeight, getShowcaseWeight(state, fallback, now));
        return fallback;
    }

    private static float getShowcaseWeight(PlayerState state, EventType type, long now) {
        float weight = getAdjustedWeight(state, type, now);
        if (isShowcaseEvent(type) && !state.seenShowcaseEvents.contains(type)) {
            weight = Math.max(0.5f, weight) * 20.0f;
        }
        return weight;
    }

    private static boolean isShowcaseEvent(EventType type) {
        return type != EventType.CAVE_AMBIANCE_SOUND
                && type != EventType.ALEX_SUDDEN_BREATH
                && type != EventType.ALEX_BREATHING_SOUND;
    }
    private static List<EventType> chooseHighestAvailableTierList(List<EventType> tier3, List<EventType> tier2,
                                                                  List<EventType> tier1, List<EventType> tier0) {
        if (!tier3.isEmpty()) return tier3;
        if (!tier2.isEmpty()) return tier2;
        if (!tier1.isEmpty()) return tier1;
        if (!tier0.isEmpty()) return tier0;
        return null;
    }

    private static final Map<EventType, Set<EventType>> INCOMPATIBLE = buildIncompatibilityMap();

    private static class TierChoice {
        private final List<EventType> chosen;
        private final List<EventType> suppressed;
        private final String suppressReason;

        private TierChoice(List<EventType> chosen, List<EventType> suppressed, String suppressReason) {
            this.chosen = chosen;
            this.suppressed = suppressed;
            this.suppressReason = suppressReason;
        }

        private static TierChoice chosen(List<EventType> list) {
            return new TierChoice(list, null, null);
        }

        private static TierChoice suppressed(List<EventType> list, String reason) {
            return new TierChoice(null, list, reason);
        }
    }

    private static TierChoice chooseTierWithSkipping(ServerPlayer player,
                                                     List<EventType> tier3,
                                                     List<EventType> tier2,
                                                     List<EventType> tier1,
                                                     List<EventType> tier0) {
        // With some probability, skip tiers down rather than forcing immediate spam.
        if (!tier3.isEmpty()) {
            boolean skip = rollSkip(0.40f);
            if (skip && rollSilence()) {
                logReject(player, null, "tier3_skip_to_silence");
                return TierChoice.suppressed(tier3, "tier3_skip_to_silence");
            }
            if (!skip) return TierChoice.chosen(tier3);
        }
        if (!tier2.isEmpty()) {
            boolean skip = rollSkip(0.35f);
            if (skip && rollSilence()) {
                logReject(player, null, "tier2_skip_to_silence");
                return TierChoice.suppressed(tier2, "tier2_skip_to_silence");
            }
            if (!skip) return TierChoice.chosen(tier2);
        }
        if (!tier1.isEmpty()) {
            boolean skip = rollSkip(0.20f);
            if (skip && rollSilence()) {
                logReject(player, null, "tier1_skip_to_silence");
                return TierChoice.suppressed(tier1, "tier1_skip_to_silence");
            }
            if (!skip) return TierChoice.chosen(tier1);
        }
        if (!tier0.isEmpty()) {
            // Tier 0 is never skipped, but silence can still suppress it
            if (rollSilence()) {
                logReject(player, null, "tier0_skip_to_silence");
                return TierChoice.suppressed(tier0, "tier0_skip_to_silence");
            }
            return TierChoice.chosen(tier0);
        }
        return null;
    }

    private static boolean rollSkip(float chance) {
        return STATE.rng.nextFloat() < chance;
    }

    private static boolean rollSilence() {
        // 25% chance to return nothing (silence)
        return STATE.rng.nextFloat() < 0.25f;
    }

    private static float computeDesire(ServerPlayer player, PlayerState state, long now) {
        float desire = 0.09f;

        long sessionTicks = Math.max(1L, now - state.joinTick);
        float sessionMinutes = sessionTicks / 1200f;
        float sessionFactor = Mth.m_14036_(sessionMinutes / 30.0f, 0.35f, 1.0f); // ramps up over the first 30 minutes
        desire *= sessionFactor;

        boolean inCave = state.env.inCave;
        boolean isolated = isPlayerIsolated(player, 32.0);

        long caveStateTicks = state.env.caveEnterTick > 0 ? Math.max(0, now - state.env.caveEnterTick) : 0L;
        long surfaceStateTicks = state.env.surfaceSinceTick > 0 ? Math.max(0, now - state.env.surfaceSinceTick) : 0L;

        // Isolation bonus
        float isolationBonus = 0.0f;
        if (isolated) {
            float base = 0.03f;
            long stateTicks = inCave ? caveStateTicks : surfaceStateTicks;
            float stateMinutes = stateTicks / 1200f;
            float duration = Mth.m_14036_(stateMinutes / 20.0f, 1.0f, 2.5f);
            isolationBonus = Math.min(0.07f, base * duration);
        }

        // Night bonus
        float nightBonus = 0.0f;
        if (isNight(player)) {
            if (isolated) {
                nightBonus = inCave ? 0.06f : 0.04f;
            } else {
                nightBonus = 0.01f;
            }
        }

        float caveBonus = 0.0f;
        if (inCave) {
            int depthDelta = Math.max(0, state.env.caveEntryY - player.m_20183_().m_123342_());
            float caveMinutes = caveStateTicks / 1200f;

            float depthFactor = Mth.m_14036_(depthDelta / 30.0f, 0.0f, 1.0f);   // depth below cave entry, up to 30 blocks
            float durationFactor = Mth.m_14036_(caveMinutes / 15.0f, 0.0f, 1.0f); // up to 15 minutes
            caveBonus = 0.05f * depthFactor * durationFactor; // max +5%

            if (isolated) {
                caveBonus *= 1.5f;
            }
            caveBonus = Math.min(0.06f, caveBonus);
        }

        // Playstyle bonus
        float profileBonus = 0.0f;
        float miner = state.profile.minerScore;
        float explorer = state.profile.explorerScore;
        float traveler = state.profile.travelerScore;
        float baseDweller = state.profile.baseDwellerScore;

        float dominantScore = Math.max(Math.max(miner, explorer), Math.max(traveler, baseDweller));
        if (dominantScore > 3.0f) {
            if (miner >= explorer && miner >= traveler && miner >= baseDweller) {
                if (inCave) profileBonus = 0.02f;
            } else if (traveler >= miner && traveler >= explorer && traveler >= baseDweller) {
                if (!inCave && isolated) profileBonus = 0.02f;
            } else if (baseDweller >= miner && baseDweller >= explorer && baseDweller >= traveler) {
                if (state.env.homeStayStartTick > 0) {
                    float homeMins = Math.max(0, now - state.env.homeStayStartTick) / 1200f;
                    float homeFactor = Mth.m_14036_(homeMins / 30.0f, 0.0f, 1.0f);
                    profileBonus = 0.02f * homeFactor;
                }
            }
        }

        // Narrative state bonus
        float narrativeBonus = 0.0f;
        if (state.narrative.hintCount > 0) {
            narrativeBonus += Math.min(0.04f, state.narrative.hintCount * 0.015f);
        }
        if (state.narrative.pressureCount > 0) {
            narrativeBonus += 0.02f;
        }
        // After a manifestation, desire drops slightly for a while
        if (state.narrative.lastManifestationTick > 0) {
            long timeSinceManifest = now - state.narrative.lastManifestationTick;
            if (timeSinceManifest < 6000) { // 5 minutes
                narrativeBonus -= 0.03f;
            }
        }

        // Reaction bonus
        float reactBonus = (now <= state.reactUntilTick) ? 0.02f : 0.0f;

        // AFK return bonus
        float afkBonus = (now < state.afkReturnBonusUntilTick) ? 0.06f : 0.0f;

        desire += isolationBonus;
        desire += nightBonus;
        desire += caveBonus;
        desire += profileBonus;
        desire += narrativeBonus;
        desire += reactBonus;
        desire += afkBonus;

        float sessionDamping = (float) (1.0 / (1.0 + state.sessionEventsCount * 0.15f));
        sessionDamping = Mth.m_14036_(sessionDamping, 0.6f, 1.0f);
        desire *= sessionDamping;

        float presetMultiplier = getDesirePresetMultiplier();
        desire *= presetMultiplier;

        return Mth.m_14036_(desire, 0.02f, 0.20f);
    }

    private static boolean isNight(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            long timeOfDay = level.m_46468_() % 24000L;
            return timeOfDay >= 13000L;
        }
        return false;
    }

    private static boolean isRoleAllowed(PlayerState state, EventType type, long now) {
        int hintsRequired = getHintsRequiredForPressure();
        // MANIFESTATION requires pressure, hints, and time since last
        return switch (type.role) {
            case HINT -> true;
            case PRESSURE -> state.narrative.hintCount >= hintsRequired;
            case MANIFESTATION -> state.narrative.hintCount >= hintsRequired
                && state.narrative.pressureCount >= 1
                && (now - state.narrative.lastManifestationTick) >= 3600L;
        };
    }

    private static float getDesirePresetMultiplier() {
        String preset = com.example.alexhorror.config.DiscLootConfig.horrorIntensity();
        return switch (preset) {
            case "CALM" -> 0.7f;
            case "NIGHTMARE" -> 2.0f;
            case "INTENSE" -> 1.35f;
            default -> 1.0f;
        };
    }

    // === Blocking and sampling ===
    private static boolean isActiveEventBlocking(PlayerState state, EventType type, long now) {
        if (state.activeEvent == null) return false;
        if (now >= state.activeEventExpiresTick) {
            state.activeEvent = null;
            return false;
        }
        return !type.ambient;
    }

    private static boolean isIncompatibleWithActive(PlayerState state, EventType type, long now) {
        if (state.activeEvent == null) return false;
        if (now >= state.activeEventExpiresTick) {
            state.activeEvent = null;
            return false;
        }
        Set<EventType> blocked = INCOMPATIBLE.get(state.activeEvent);
        return blocked != null && blocked.contains(type);
    }

    private static void scheduleNextSample(PlayerState state, long now, int baseInterval, boolean afterEvent) {
        int jitter = STATE.rng.nextInt(21); // 0..20 ticks
        float multiplier = afterEvent ? 1.5f : 1.0f;
        state.nextSampleTick = now + (long) ((baseInterval + jitter) * multiplier);
    }

    private static boolean canTriggerAlexPresence(ServerPlayer player) {
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return false;
        long now = player.m_9236_().m_46467_();
        if (now - state.alexPresence.lastPresenceTick < 6000) return false;
        if (state.alexPresence.budget < 0.6f) return false;
        return state.narrative.hintCount >= 2;
    }

    private static Map<EventType, Set<EventType>> buildIncompatibilityMap() {
        Map<EventType, Set<EventType>> map = new EnumMap<>(EventType.class);
        addIncompatible(map, EventType.FAKE_PLAYER, EventType.STALKER, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.FOOTSTEPS_BEHIND, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.STALKER, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.FAKE_PLAYER, EventType.FOOTSTEPS_BEHIND, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.SHES_WATCHING, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.STALKER, EventType.FAKE_PLAYER, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.NECK_SNAP, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.FAKE_PLAYER, EventType.STALKER, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.INVISIBLE_PUSH, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.FOOTSTEPS_BEHIND, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER, EventType.SHES_WATCHING,
                EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.ALEX_BOLT, EventType.FOOTSTEPS_BEHIND, EventType.FAKE_PLAYER, EventType.STALKER,
                EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.CRAWLING_TUNNEL, EventType.TUNNEL_PASS_BY, EventType.STRIP_MINING_TRAP,
                EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FOOTSTEPS_BEHIND,
                EventType.FAKE_PLAYER, EventType.STALKER, EventType.SHES_WATCHING, EventType.NECK_SNAP,
                EventType.INVISIBLE_PUSH);
        addIncompatible(map, EventType.STRIP_MINING_TRAP, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FOOTSTEPS_BEHIND, EventType.FAKE_PLAYER,
                EventType.STALKER, EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.INVITATION_TRAIL, EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.ALEX_WINDOW_PEEK, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER,
                EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.ALEX_THROW, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER,
                EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.ALEX_DISTANT_GLIMPSE, EventType.STALKER_TREE_PEEK,
                EventType.MASSIVE_NULL_EVENT, EventType.LAVA_PIT, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON);
        addIncompatible(map, EventType.STAIRWAY_PEEK, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER,
                EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.CRAWLING_TUNNEL, EventType.ALEX_WINDOW_PEEK);
        addIncompatible(map, EventType.CAVE_SILHOUETTE, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU,
                EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER,
                EventType.SHES_WATCHING, EventType.NECK_SNAP, EventType.FOOTSTEPS_BEHIND, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.DEFORMED_ALEX_REACH, EventType.DEFORMED_ALEX_SIGHTING,
                EventType.CAVE_SILHOUETTE, EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU,
                EventType.ALEX_BOLT, EventType.FAKE_PLAYER, EventType.STALKER, EventType.SHES_WATCHING,
                EventType.NECK_SNAP, EventType.FOOTSTEPS_BEHIND, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.DEFORMED_ALEX_SIGHTING, EventType.DEFORMED_ALEX_REACH, EventType.CAVE_SILHOUETTE,
                EventType.TUNNEL_PASS_BY, EventType.BEHIND_YOU, EventType.RIGHT_BEHIND_YOU, EventType.ALEX_BOLT,
                EventType.FAKE_PLAYER, EventType.STALKER, EventType.SHES_WATCHING, EventType.NECK_SNAP,
                EventType.FOOTSTEPS_BEHIND, EventType.CRAWLING_TUNNEL);
        addIncompatible(map, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON, EventType.MASSIVE_NULL_EVENT,
                EventType.NECK_SNAP, EventType.INVISIBLE_PUSH, EventType.INVITATION_TRAIL,
                EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.HORROR_SUMMON, EventType.SKY_TELEPORT, EventType.MASSIVE_NULL_EVENT,
                EventType.NECK_SNAP, EventType.INVISIBLE_PUSH, EventType.INVITATION_TRAIL,
                EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.MASSIVE_NULL_EVENT, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.NECK_SNAP, EventType.INVISIBLE_PUSH, EventType.INVITATION_TRAIL,
                EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.INVITATION_TRAIL, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.MASSIVE_NULL_EVENT, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.LAVA_PIT, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.MASSIVE_NULL_EVENT, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.INVITATION_TRAIL, EventType.HOME_REPLICA, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.HOME_REPLICA, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.MASSIVE_NULL_EVENT, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.INVITATION_TRAIL, EventType.THE_ONE_WHO_STAYED);
        addIncompatible(map, EventType.THE_ONE_WHO_STAYED, EventType.SKY_TELEPORT, EventType.HORROR_SUMMON,
                EventType.MASSIVE_NULL_EVENT, EventType.NECK_SNAP, EventType.INVISIBLE_PUSH,
                EventType.INVITATION_TRAIL, EventType.HOME_REPLICA, EventType.FAKE_PLAYER, EventType.STALKER);
        return map;
    }

}
