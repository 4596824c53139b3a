package com.example.alexhorror;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    private static boolean DEBUG = false;
    private static boolean LOG_REJECTIONS = true;
    private static DirectorState STATE = new DirectorState();

    private static class Cooldown {
        private long nextAllowedTick = 0L;
        private int baseSeconds = 0;
        private float multiplier = 1.0f;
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

    private static class GlimpseState {
        private final UUID playerId;
        private final long spawnTick;
        private int lookTicks = 0;
        private long pendingVanishTick = 0L;
        private String pendingReason = "";
        private GlimpseMode mode = GlimpseMode.DISTANT;

        private GlimpseState(UUID playerId, long spawnTick) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
        }

        private GlimpseState(UUID playerId, long spawnTick, GlimpseMode mode) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
            this.mode = mode == null ? GlimpseMode.DISTANT : mode;
        }
    }

    private static void logReject(ServerPlayer player, EventType type, String reason) {
        if (!DEBUG || !LOG_REJECTIONS) {
            return;
        }
        String typeName = type == null ? "DIRECTOR" : type.toString();
        AlexHorrorMod.LOGGER.info("[Director] {} reject {}: {}", player.m_36316_().getName(), typeName, reason);
    }

    private static void logTierChosen(ServerPlayer player, int tier, int count) {
        if (!DEBUG) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[Director] {} tier {} selected ({} candidates)", player.m_36316_().getName(), tier, count);
    }

    private static void logPick(ServerPlayer player, EventType type, float roll, float total, float weight) {
        if (!DEBUG) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[Director] {} pick {} roll={} total={} weight={}",
                player.m_36316_().getName(),
                type,
                String.format("%.2f", roll),
                String.format("%.2f", total),
                String.format("%.2f", weight));
    }

    private static class DirectorState {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private final Map<UUID, Long> offlineSinceTick = new HashMap<>();
        private final Map<UUID, Long> offlineSinceRealMs = new HashMap<>();
        private final Random rng = new Random();
        private final Map<UUID, GlimpseState> glimpses = new HashMap<>();
        private long worldStartTick = -1L;
        private long globalSilentUntilTick = 0L;
        private long leaflessHardCutGlobalCooldownUntilTick = 0L;
        private UUID signFocusPlayerId = null;
        private UUID signLastFocusedPlayerId = null;
        private long signFocusUntilTick = 0L;
        private int signFocusEvents = 0;
        private int signFocusMaxEvents = 0;
        private long signIdleUntilTick = 0L;
        private long signGlobalCooldownUntilTick = 0L;
        private final Deque<Long> recentGlobalSignTicks = new ArrayDeque<>();
        private UUID caveLaughTargetPlayerId = null;
        private long caveLaughScheduledTick = 0L;
        private long caveLaughGlobalCooldownUntilTick = 0L;
        private DirectorSavedData savedData = null;
        private boolean persistenceLoaded = false;
    }

    private static class DirectorSavedData extends SavedData {
        private CompoundTag stateTag = new CompoundTag();

        private static DirectorSavedData load(CompoundTag tag) {
            DirectorSavedData data = new DirectorSavedData();
            data.stateTag = tag.m_6426_();
            return data;
        }

        @Override
        public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
            // Only the live instance re-serializes the current state; stale instances write their snapshot
            if (STATE.savedData == this) {
                this.stateTag = serializeState(STATE);
            }
            tag.m_128391_(this.stateTag.m_6426_());
            return tag;
        }
    }

    private static void ensurePersistenceLoaded(MinecraftServer server) {
        if (STATE.persistenceLoaded) {
            return;
        }
        if (server.m_129783_() == null) {
            return;
        }
        DirectorSavedData data = server.m_129783_().m_8895_().m_164861_(
                DirectorSavedData::load,
                DirectorSavedData::new,
                "alexhorror_event_director"
        );
        STATE.savedData = data;
        deserializeState(data.stateTag, STATE);
        STATE.persistenceLoaded = true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATE = new DirectorState();
    }

    private static void flagStateDirty() {
        if (!STATE.persistenceLoaded) {
            return;
        }
        STATE.savedData.m_77762_();
    }

    private static CompoundTag serializeState(DirectorState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("worldStartTick", state.worldStartTick);
        tag.m_128356_("globalSilentUntilTick", state.globalSilentUntilTick);
        tag.m_128356_("leaflessHardCutGlobalCooldownUntilTick", state.leaflessHardCutGlobalCooldownUntilTick);
        if (state.signFocusPlayerId != null) {
            tag.m_128362_("signFocusPlayerId", state.signFocusPlayerId);
        }
        if (state.signLastFocusedPlayerId != null) {
            tag.m_128362_("signLastFocusedPlayerId", state.signLastFocusedPlayerId);
        }
        tag.m_128356_("signFocusUntilTick", state.signFocusUntilTick);
        tag.m_128405_("signFocusEvents", state.signFocusEvents);
        tag.m_128405_("signFocusMaxEvents", state.signFocusMaxEvents);
        tag.m_128356_("signIdleUntilTick", state.signIdleUntilTick);
        tag.m_128356_("signGlobalCooldownUntilTick", state.signGlobalCooldownUntilTick);
        ListTag globalSignTicks = new ListTag();
        for (Long tick : state.recentGlobalSignTicks) {
            if (tick == null || tick <= 0L) {
                continue;
            }
            CompoundTag gt = new CompoundTag();
            gt.m_128356_("tick", tick);
            globalSignTicks.add(gt);
        }
        tag.m_128365_("recentGlobalSignTicks", globalSignTicks);
        if (state.caveLaughTargetPlayerId != null) {
            tag.m_128362_("caveLaughTargetPlayerId", state.caveLaughTargetPlayerId);
        }
        tag.m_128356_("caveLaughScheduledTick", state.caveLaughScheduledTick);
        tag.m_128356_("caveLaughGlobalCooldownUntilTick", state.caveLaughGlobalCooldownUntilTick);
        ListTag playersList = new ListTag();
        for (Map.Entry<UUID, PlayerState> entry : state.players.entrySet()) {
            PlayerState ps = entry.getValue();
            CompoundTag p = new CompoundTag();
            p.m_128362_("id", entry.getKey());
            p.m_128356_("nextSampleTick", ps.nextSampleTick);
            p.m_128356_("lastEventTick", ps.lastEventTick);
            p.m_128356_("lastAlexTick", ps.lastAlexTick);
            p.m_128405_("sessionEventsCount", ps.sessionEventsCount);
            p.m_128356_("joinTick", ps.joinTick);
            if (ps.activeEvent != null) {
                p.m_128359_("activeEvent", ps.activeEvent.name());
            }
            p.m_128356_("activeEventExpiresTick", ps.activeEventExpiresTick);
            p.m_128379_("whisperingAttempted", ps.whisperingAttempted);
            p.m_128379_("whisperingTriggered", ps.whisperingTriggered);
            p.m_128356_("whisperingAttemptTick", ps.whisperingAttemptTick);
            p.m_128356_("reactUntilTick", ps.reactUntilTick);
            p.m_128359_("reactReason", ps.reactReason == null ? "" : ps.reactReason);
            p.m_128356_("silentUntilTick", ps.silentUntilTick);
            p.m_128356_("afkReturnBonusUntilTick", ps.afkReturnBonusUntilTick);
            p.m_128356_("lastSignTick", ps.lastSignTick);
            ListTag recentSignTicks = new ListTag();
            for (Long tick : ps.recentSignTicks) {
                if (tick == null || tick <= 0L) {
                    continue;
                }
                CompoundTag st = new CompoundTag();
                st.m_128356_("tick", tick);
                recentSignTicks.add(st);
            }
            p.m_128365_("recentSignTicks", recentSignTicks);
            p.m_128356_("lastWhatWasThatTick", ps.lastWhatWasThatTick);
            p.m_128379_("stripMiningTrapTriggered", ps.stripMiningTrapTriggered);
            p.m_128359_("intent", ps.intent.name());
            p.m_128356_("intentStartTick", ps.intentStartTick);
            p.m_128356_("intentUntilTick", ps.intentUntilTick);
            p.m_128405_("intentStrength", ps.intentStrength);
            p.m_128350_("prof_miner", ps.profile.minerScore);
            p.m_128350_("prof_explorer", ps.profile.explorerScore);
            p.m_128350_("prof_builder", ps.profile.builderScore);
            p.m_128350_("prof_traveler", ps.profile.travelerScore);
            p.m_128350_("prof_baseDweller", ps.profile.baseDwellerScore);
            p.m_128356_("prof_lastTick", ps.profile.lastProfileUpdateTick);
            p.m_128350_("fat_total", ps.fatigue.total);
            p.m_128350_("fat_alex", ps.fatigue.alexPresence);
            p.m_128350_("fat_ambient", ps.fatigue.ambientOnly);
            p.m_128356_("fat_lastTick", ps.fatigue.lastDecayTick);
            p.m_128405_("nar_hintCount", ps.narrative.hintCount);
            p.m_128405_("nar_pressureCount", ps.narrative.pressureCount);
            p.m_128356_("nar_lastHintTick", ps.narrative.lastHintTick);
            p.m_128356_("nar_lastPressureTick", ps.narrative.lastPressureTick);
            p.m_128356_("nar_lastManifestationTick", ps.narrative.lastManifestationTick);
            p.m_128350_("alex_budget", ps.alexPresence.budget);
            p.m_128356_("alex_lastPresenceTick", ps.alexPresence.lastPresenceTick);
            p.m_128356_("alex_lastRegenTick", ps.alexPresence.lastRegenTick);
            p.m_128379_("env_inCave", ps.env.inCave);
            p.m_128379_("env_lowSkyLight", ps.env.lowSkyLight);
            p.m_128379_("env_stoneDense", ps.env.stoneDense);
            p.m_128379_("env_mining", ps.env.mining);
            p.m_128356_("env_caveEnterTick", ps.env.caveEnterTick);
            p.m_128356_("env_caveLastExitTick", ps.env.caveLastExitTick);
            p.m_128405_("env_caveEntryY", ps.env.caveEntryY);
            p.m_128405_("env_minCaveY", ps.env.minCaveY);
            p.m_128356_("env_miningStartTick", ps.env.miningStartTick);
            p.m_128356_("env_miningLastStopTick", ps.env.miningLastStopTick);
            p.m_128356_("env_surfaceSinceTick", ps.env.surfaceSinceTick);
            p.m_128356_("env_homeStayStartTick", ps.env.homeStayStartTick);
            p.m_128356_("env_exploreStartTick", ps.env.exploreStartTick);
            if (ps.env.lastSamplePos != null) {
                p.m_128347_("env_lastPosX", ps.env.lastSamplePos.f_82479_);
                p.m_128347_("env_lastPosY", ps.env.lastSamplePos.f_82480_);
                p.m_128347_("env_lastPosZ", ps.env.lastSamplePos.f_82481_);
            }
            p.m_128356_("env_lastSampleTick", ps.env.lastSampleTick);
            ListTag cooldowns = new ListTag();
            for (Map.Entry<EventType, Cooldown> cdEntry : ps.cooldowns.entrySet()) {
                Cooldown cd = cdEntry.getValue();
                CompoundTag c = new CompoundTag();
                c.m_128359_("type", cdEntry.getKey().name());
                c.m_128356_("next", cd.nextAllowedTick);
                c.m_128405_("base", cd.baseSeconds);
                c.m_128350_("mult", cd.multiplier);
                cooldowns.add(c);
            }
            p.m_128405_("caveEscStage", ps.caveEscalationStage);
            p.m_128356_("caveEscLastTick", ps.caveEscalationLastForcedTick);
            p.m_128365_("cooldowns", cooldowns);
            ListTag history = new ListTag();
            for (EventRecord record : ps.recentHistory) {
                CompoundTag h = new CompoundTag();
                h.m_128359_("type", record.type.name());
                h.m_128356_("tick", record.tick);
                h.m_128405_("tier", record.tier);
                h.m_128379_("alex", record.alexInvolved);
                history.add(h);
            }
            p.m_128365_("history", history);
            ListTag showcaseSeen = new ListTag();
            for (EventType type : ps.seenShowcaseEvents) {
                CompoundTag seen = new CompoundTag();
                seen.m_128359_("type", type.name());
                showcaseSeen.add(seen);
            }
            p.m_128365_("showcaseSeen", showcaseSeen);
            ListTag suppressed = new ListTag();
            for (SuppressedOpportunity so : ps.suppressedHistory) {
                CompoundTag s = new CompoundTag();
                s.m_128359_("type", so.type.name());
                s.m_128356_("tick", so.tick);
                s.m_128359_("reason", so.reason == null ? "" : so.reason);
                suppressed.add(s);
            }
            p.m_128365_("suppressed", suppressed);
            playersList.add(p);
        }
        tag.m_128365_("players", playersList);
        ListTag offlineList = new ListTag();
        for (Map.Entry<UUID, Long> entry : state.offlineSinceTick.entrySet()) {
            CompoundTag off = new CompoundTag();
            off.m_128362_("id", entry.getKey());
            off.m_128356_("tick", entry.getValue());
            long realMs = state.offlineSinceRealMs.getOrDefault(entry.getKey(), 0L);
            if (realMs > 0L) {
                off.m_128356_("realMs", realMs);
            }
            offlineList.add(off);
        }
        // Players known only by real-time offline stamp get a zero tick entry
        for (Map.Entry<UUID, Long> entry : state.offlineSinceRealMs.entrySet()) {
            if (state.offlineSinceTick.containsKey(entry.getKey())) {
                continue;
            }
            CompoundTag off = new CompoundTag();
            off.m_128362_("id", entry.getKey());
            off.m_128356_("tick", 0L);
            off.m_128356_("realMs", entry.getValue());
            offlineList.add(off);
        }
        tag.m_128365_("offline", offlineList);
        ListTag glimpseList = new ListTag();
        for (Map.Entry<UUID, GlimpseState> entry : state.glimpses.entrySet()) {
            GlimpseState gs = entry.getValue();
            CompoundTag g = new CompoundTag();
            g.m_128362_("alexId", entry.getKey());
            g.m_128362_("playerId", gs.playerId);
            g.m_128356_("spawnTick", gs.spawnTick);
            g.m_128405_("lookTicks", gs.lookTicks);
            g.m_128356_("pendingVanishTick", gs.pendingVanishTick);
            g.m_128359_("pendingReason", gs.pendingReason);
            g.m_128359_("mode", gs.mode.name());
            glimpseList.add(g);
        }
        tag.m_128365_("glimpses", glimpseList);
        return tag;
    }
}
