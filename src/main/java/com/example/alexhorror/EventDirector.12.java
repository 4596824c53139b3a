package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    private enum GlimpseMode { DISTANT, TREE_PEEK }

    private static class GlimpseState {
        private final UUID playerId;
        private final long spawnTick;
        private int lookTicks = 0;
        private long pendingVanishTick = 0;
        private String pendingReason = "";

        private GlimpseState(UUID playerId, long spawnTick) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
        }

        private GlimpseState(UUID playerId, long spawnTick, GlimpseMode mode) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
            this.mode = mode == null ? GlimpseMode.DISTANT : mode;
        }
        private GlimpseMode mode = GlimpseMode.DISTANT;
    }

    private enum DirectorIntent {
        NONE,
        OBSERVE_MINING,
        STALK_CAVE,
        ESCALATE_PRESENCE,
        WAIT_FOR_ISOLATION
    }

    private static class PlayerState {
        private final BehaviorProfile profile = new BehaviorProfile();
        private final Map<EventType, Cooldown> cooldowns = new EnumMap<>(EventType.class);
        private final Deque<EventRecord> recentHistory = new ArrayDeque<>();
        private final Set<EventType> seenShowcaseEvents = EnumSet.noneOf(EventType.class);
        private final Deque<SuppressedOpportunity> suppressedHistory = new ArrayDeque<>();
        private final Fatigue fatigue = new Fatigue();
        private final NarrativeState narrative = new NarrativeState();
        private final AlexPresenceState alexPresence = new AlexPresenceState();
        private final EnvironmentState env = new EnvironmentState();
        private long nextSampleTick = 0;
        private long lastEventTick = 0;
        private long lastAlexTick = 0;
        private int sessionEventsCount = 0;
        private long joinTick = 0;
        private EventType activeEvent = null;
        private long activeEventExpiresTick = 0;
        private boolean whisperingAttempted = false;
        private boolean whisperingTriggered = false;
        private long whisperingAttemptTick = 0;
        private long reactUntilTick = 0;
        private String reactReason = "";
        private long silentUntilTick = 0;
        private long afkReturnBonusUntilTick = 0;
        private long lastSignTick = 0;
        private final Deque<Long> recentSignTicks = new ArrayDeque<>();
        private DirectorIntent intent = DirectorIntent.NONE;
        private long intentStartTick = 0;
        private long intentUntilTick = 0;
        private int intentStrength = 0;
        private long lastWhatWasThatTick = 0;
        private boolean stripMiningTrapTriggered = false;
        private int caveEscalationStage = 0;
        private long caveEscalationLastForcedTick = 0;

        private PlayerState(long now) {
            this.joinTick = now;
            this.nextSampleTick = now + 200;
        }
    }

    private static class BehaviorProfile {
        private float minerScore = 0;
        private float explorerScore = 0;
        private float builderScore = 0;
        private float travelerScore = 0;
        private float baseDwellerScore = 0;
        private long lastProfileUpdateTick = 0;
    }

    private static class Fatigue {
        private float total = 0;
        private float alexPresence = 0;
        private float ambientOnly = 0;
        private long lastDecayTick = 0;
    }

    private static class NarrativeState {
        private int hintCount = 0;
        private int pressureCount = 0;
        private long lastHintTick = 0;
        private long lastPressureTick = 0;
        private long lastManifestationTick = 0;
    }

    private static class AlexPresenceState {
        private float budget = 1.0F;
        private long lastPresenceTick = 0;
        private long lastRegenTick = 0;
    }

    private static class EnvironmentState {
        private boolean inCave = false;
        private boolean lowSkyLight = false;
        private boolean stoneDense = false;
        private boolean mining = false;
        private long caveEnterTick = 0;
        private long caveLastExitTick = 0;
        private int caveEntryY = 0;
        private int minCaveY = 0;
        private long miningStartTick = 0;
        private long miningLastStopTick = 0;
        private long surfaceSinceTick = 0;
        private long homeStayStartTick = 0;
        private long exploreStartTick = 0;
        private Vec3 lastSamplePos = null;
        private long lastSampleTick = 0;
    }

    private static class Cooldown {
        private long nextAllowedTick = 0;
        private int baseSeconds = 0;
        private float multiplier = 1;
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

        private static TierChoice suppressed(List<EventType> chosen, String reason) {
            return new TierChoice(null, chosen, reason);
        }
    }

    private static class LeaflessHardCutCandidate {
        final ServerPlayer player;
        final int clusteredTrees;
        final int leafCount;

        LeaflessHardCutCandidate(ServerPlayer player, int clusteredTrees, int leafCount) {
            this.player = player;
            this.clusteredTrees = clusteredTrees;
            this.leafCount = leafCount;
        }
    }

    private static void deserializeState(CompoundTag tag, DirectorState out) {
        out.players.clear();
        out.offlineSinceTick.clear();
        out.offlineSinceRealMs.clear();
        out.glimpses.clear();
        out.recentGlobalSignTicks.clear();
        out.worldStartTick = tag.m_128454_("worldStartTick");
        out.globalSilentUntilTick = tag.m_128454_("globalSilentUntilTick");
        out.leaflessHardCutGlobalCooldownUntilTick = tag.m_128454_("leaflessHardCutGlobalCooldownUntilTick");
        out.signFocusPlayerId = tag.m_128403_("signFocusPlayerId") ? tag.m_128342_("signFocusPlayerId") : null;
        out.signLastFocusedPlayerId = tag.m_128403_("signLastFocusedPlayerId") ? tag.m_128342_("signLastFocusedPlayerId") : null;
        out.signFocusUntilTick = tag.m_128454_("signFocusUntilTick");
        out.signFocusEvents = tag.m_128451_("signFocusEvents");
        out.signFocusMaxEvents = tag.m_128451_("signFocusMaxEvents");
        out.signIdleUntilTick = tag.m_128454_("signIdleUntilTick");
        out.signGlobalCooldownUntilTick = tag.m_128454_("signGlobalCooldownUntilTick");
        ListTag globalSignTicks = tag.m_128437_("recentGlobalSignTicks", 10);
        for (int i = 0; i < globalSignTicks.size(); i++) {
            CompoundTag gt = globalSignTicks.m_128728_(i);
            long tick = gt.m_128454_("tick");
            if (tick > 0) out.recentGlobalSignTicks.addLast(tick);
        }
        out.caveLaughTargetPlayerId = tag.m_128403_("caveLaughTargetPlayerId") ? tag.m_128342_("caveLaughTargetPlayerId") : null;
        out.caveLaughScheduledTick = tag.m_128454_("caveLaughScheduledTick");
        out.caveLaughGlobalCooldownUntilTick = tag.m_128454_("caveLaughGlobalCooldownUntilTick");
        ListTag playersList = tag.m_128437_("players", 10);
        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag p = playersList.m_128728_(i);
            if (!p.m_128403_("id")) continue;
            UUID id = p.m_128342_("id");
            long joinTick = p.m_128454_("joinTick");
            PlayerState ps = new PlayerState(joinTick);
            ps.nextSampleTick = p.m_128454_("nextSampleTick");
            ps.lastEventTick = p.m_128454_("lastEventTick");
            ps.lastAlexTick = p.m_128454_("lastAlexTick");
            ps.sessionEventsCount = p.m_128451_("sessionEventsCount");
            ps.joinTick = joinTick;
            if (p.m_128425_("activeEvent", 8)) {
                String value = p.m_128461_("activeEvent");
                try {
                    ps.activeEvent = EventType.valueOf(value);
                } catch (IllegalArgumentException ignored) {
                    ps.activeEvent = null;
                }
            }
            ps.activeEventExpiresTick = p.m_128454_("activeEventExpiresTick");
            ps.whisperingAttempted = p.m_128471_("whisperingAttempted");
            ps.whisperingTriggered = p.m_128471_("whisperingTriggered");
            ps.whisperingAttemptTick = p.m_128454_("whisperingAttemptTick");
            ps.reactUntilTick = p.m_128454_("reactUntilTick");
            ps.reactReason = p.m_128461_("reactReason");
            ps.silentUntilTick = p.m_128454_("silentUntilTick");
            ps.afkReturnBonusUntilTick = p.m_128454_("afkReturnBonusUntilTick");
            ps.lastSignTick = p.m_128454_("lastSignTick");
            ListTag recentSignTicks = p.m_128437_("recentSignTicks", 10);
            for (int j = 0; j < recentSignTicks.size(); j++) {
                CompoundTag st = recentSignTicks.m_128728_(j);
                long tick = st.m_128454_("tick");
                if (tick > 0) ps.recentSignTicks.addLast(tick);
            }
            ps.lastWhatWasThatTick = p.m_128454_("lastWhatWasThatTick");
            ps.stripMiningTrapTriggered = p.m_128471_("stripMiningTrapTriggered");
            if (p.m_128425_("intent", 8)) {
                String intentValue = p.m_128461_("intent");
                try {
                    ps.intent = DirectorIntent.valueOf(intentValue);
                } catch (IllegalArgumentException ignored) {
                    ps.intent = DirectorIntent.NONE;
                }
            }
            ps.intentStartTick = p.m_128454_("intentStartTick");
            ps.intentUntilTick = p.m_128454_("intentUntilTick");
            ps.intentStrength = p.m_128451_("intentStrength");
            ps.profile.minerScore = p.m_128457_("prof_miner");
            ps.profile.explorerScore = p.m_128457_("prof_explorer");
            ps.profile.builderScore = p.m_128457_("prof_builder");
            ps.profile.travelerScore = p.m_128457_("prof_traveler");
            ps.profile.baseDwellerScore = p.m_128457_("prof_baseDweller");
            ps.profile.lastProfileUpdateTick = p.m_128454_("prof_lastTick");
            ps.fatigue.total = p.m_128457_("fat_total");
            ps.fatigue.alexPresence = p.m_128457_("fat_alex");
            ps.fatigue.ambientOnly = p.m_128457_("fat_ambient");
            ps.fatigue.lastDecayTick = p.m_128454_("fat_lastTick");
            ps.narrative.hintCount = p.m_128451_("nar_hintCount");
            ps.narrative.pressureCount = p.m_128451_("nar_pressureCount");
            ps.narrative.lastHintTick = p.m_128454_("nar_lastHintTick");
            ps.narrative.lastPressureTick = p.m_128454_("nar_lastPressureTick");
            ps.narrative.lastManifestationTick = p.m_128454_("nar_lastManifestationTick");
            ps.alexPresence.budget = p.m_128457_("alex_budget");
            ps.alexPresence.lastPresenceTick = p.m_128454_("alex_lastPresenceTick");
            ps.alexPresence.lastRegenTick = p.m_128454_("alex_lastRegenTick");
            ps.env.inCave = p.m_128471_("env_inCave");
            ps.env.lowSkyLight = p.m_128471_("env_lowSkyLight");
            ps.env.stoneDense = p.m_128471_("env_stoneDense");
            ps.env.mining = p.m_128471_("env_mining");
            ps.env.caveEnterTick = p.m_128454_("env_caveEnterTick");
            ps.env.caveLastExitTick = p.m_128454_("env_caveLastExitTick");
            ps.env.caveEntryY = p.m_128451_("env_caveEntryY");
            ps.env.minCaveY = p.m_128451_("env_minCaveY");
            ps.env.miningStartTick = p.m_128454_("env_miningStartTick");
            ps.env.miningLastStopTick = p.m_128454_("env_miningLastStopTick");
            ps.env.surfaceSinceTick = p.m_128454_("env_surfaceSinceTick");
            ps.env.homeStayStartTick = p.m_128454_("env_homeStayStartTick");
            ps.env.exploreStartTick = p.m_128454_("env_exploreStartTick");
            if (p.m_128425_("env_lastPosX", 6) && p.m_128425_("env_lastPosY", 6) && p.m_128425_("env_lastPosZ", 6)) {
                ps.env.lastSamplePos = new Vec3(p.m_128459_("env_lastPosX"), p.m_128459_("env_lastPosY"), p.m_128459_("env_lastPosZ"));
            }
            ps.env.lastSampleTick = p.m_128454_("env_lastSampleTick");
            ListTag cooldowns = p.m_128437_("cooldowns", 10);
            for (int j = 0; j < cooldowns.size(); j++) {
                CompoundTag c = cooldowns.m_128728_(j);
                if (!c.m_128425_("type", 8)) continue;
                try {
                    EventType type = EventType.valueOf(c.m_128461_("type"));
                    Cooldown cd = new Cooldown();
                    cd.nextAllowedTick = c.m_128454_("next");
                    cd.baseSeconds = c.m_128451_("base");
                    cd.multiplier = c.m_128457_("mult");
                    ps.cooldowns.put(type, cd);
                } catch (IllegalArgumentException ignored) {}
            }
            ListTag history = p.m_128437_("history", 10);
            for (int j = 0; j < history.size(); j++) {
                CompoundTag h = history.m_128728_(j);
                if (!h.m_128425_("type", 8)) continue;
                try {
                    EventType type = EventType.valueOf(h.m_128461_("type"));
                    ps.recentHistory.addLast(new EventRecord(type, h.m_128454_("tick"), h.m_128451_("tier"), h.m_128471_("alex")));
                } catch (IllegalArgumentException ignored) {}
            }
            while (ps.recentHistory.size() > 12) ps.recentHistory.removeFirst();
            ListTag showcaseSeen = p.m_128437_("showcaseSeen", 10);
            for (int j = 0; j < showcaseSeen.size(); j++) {
                CompoundTag seen = showcaseSeen.m_128728_(j);
                if (!seen.m_128425_("type", 8)) continue;
                try {
                    EventType type = EventType.valueOf(seen.m_128461_("type"));
                    if (isShowcaseEvent(type)) {
                        ps.seenShowcaseEvents.add(type);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            ListTag suppressed = p.m_128437_("suppressed", 10);
            for (int j = 0; j < suppressed.size(); j++) {
                CompoundTag s = suppressed.m_128728_(j);
                if (!s.m_128425_("type", 8)) continue;
                try {
                    EventType type = EventType.valueOf(s.m_128461_("type"));
                    ps.suppressedHistory.addLast(new SuppressedOpportunity(type, s.m_128454_("tick"), s.m_128461_("reason")));
                } catch (IllegalArgumentException ignored) {}
            }
            while (ps.suppressedHistory.size() > 24) ps.suppressedHistory.removeFirst();
            ps.caveEscalationStage = p.m_128451_("caveEscStage");
            ps.caveEscalationLastForcedTick = p.m_128454_("caveEscLastTick");
            out.players.put(id, ps);
        }
        ListTag offlineList = tag.m_128437_("offline", 10);
        for (int i = 0; i < offlineList.size(); i++) {
            CompoundTag off = offlineList.m_128728_(i);
            if (!off.m_128403_("id")) continue;
            UUID id = off.m_128342_("id");
            out.offlineSinceTick.put(id, off.m_128454_("tick"));
            long realMs = off.m_128425_("realMs", 4) ? off.m_128454_("realMs") : 0L;
            if (realMs > 0L) out.offlineSinceRealMs.put(id, realMs);
        }
        ListTag glimpseList = tag.m_128437_("glimpses", 10);
        for (int i = 0; i < glimpseList.size(); i++) {
            CompoundTag g = glimpseList.m_128728_(i);
            if (!g.m_128403_("alexId") || !g.m_128403_("playerId")) continue;
            GlimpseState gs = new GlimpseState(g.m_128342_("playerId"), g.m_128454_("spawnTick"));
            gs.lookTicks = g.m_128451_("lookTicks");
            gs.pendingVanishTick = g.m_128454_("pendingVanishTick");
            if (g.m_128425_("pendingReason", 8)) gs.pendingReason = g.m_128461_("pendingReason");
            if (g.m_128425_("mode", 8)) {
                String modeValue = g.m_128461_("mode");
                try {
                    gs.mode = GlimpseMode.valueOf(modeValue);
                } catch (IllegalArgumentException ignored) {
                    gs.mode = GlimpseMode.DISTANT;
                }
            }
            out.glimpses.put(g.m_128342_("alexId"), gs);
        }
    }

}
