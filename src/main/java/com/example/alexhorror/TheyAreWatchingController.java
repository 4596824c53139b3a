/*
 * Makes nearby mobs freeze and stare at a player for a set time, at one of two tiers. start
 * gathers living mobs within the tier's radius that do not already have AI disabled. It disables
 * their AI, remembers each one's previous flag in a Stare, and files the Stare under the player's
 * UUID. onServerTick holds each watcher still and facing the player until the time runs out or the
 * player leaves or dies, then restores the flags. Mobs that are not loaded at that moment go to
 * PENDING and get their flag back in onEntityJoin. onServerStopping restores every still-active
 * stare.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * They Are Watching - every animal and mob around the player stops and turns to watch them.
 * Tier 3 reaches further, needs more watchers, lasts longer and ends with a laugh.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheyAreWatchingController {
    /**
     * Any tier below 3 uses the tier 2 values. Tier 3 searches 40 blocks, needs 4 mobs and lasts
     * 400 ticks; tier 2 searches 24 blocks, needs 2 mobs and lasts 200 ticks.
     */
    private static final double TIER2_RADIUS = 24.0;
    private static final double TIER3_RADIUS = 40.0;
    private static final int TIER2_MIN_WATCHERS = 2;
    private static final int TIER3_MIN_WATCHERS = 4;
    private static final int TIER2_TICKS = 200;
    private static final int TIER3_TICKS = 400;
    private static final Map<UUID, Stare> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Keyed by mob UUID, holding the AI flag to put back once that mob is loaded into a level
     * again.
     */
    private static final Map<UUID, Boolean> PENDING = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private TheyAreWatchingController() {
    }

    public static boolean canTrigger(ServerPlayer player, int tier) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && findWatchers(player, tier).size() >= minWatchers(tier);
    }

    public static ControllerResult forceTriggerTier2(ServerPlayer player) {
        return start(player, 2);
    }

    public static ControllerResult forceTriggerTier3(ServerPlayer player) {
        return start(player, 3);
    }

    private static ControllerResult start(ServerPlayer player, int tier) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        List<Mob> watchers = findWatchers(player, tier);
        if (watchers.size() < minWatchers(tier)) {
            AlexHorrorMod.LOGGER.info("[TheyAreWatching] not_enough_watchers player={} tier={} found={}", player.m_6302_(), tier, watchers.size());
            return ControllerResult.failure("NOT_ENOUGH_MOBS");
        }
        Stare stare = new Stare(tier, tier >= 3 ? TIER3_TICKS : TIER2_TICKS);
        for (Mob mob : watchers) {
            // The original flag is saved before AI is turned off. Because findWatchers only
            // returns mobs whose flag is off, the saved value is always false here.
            stare.watchers.put(mob.m_20148_(), mob.m_21525_());
            mob.m_21557_(true);
            mob.m_21573_().m_26573_();
            mob.m_21391_(player, 360.0F, 360.0F);
        }
        ACTIVE.put(player.m_20148_(), stare);
        AlexHorrorMod.LOGGER.info("[TheyAreWatching] started player={} tier={} watchers={}", player.m_6302_(), tier, watchers.size());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Stare>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Stare> entry = iterator.next();
            Stare stare = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            stare.ticks++;
            // Ticks count up first, so a tier 2 stare ends on its 200th tick. A player who logged
            // out or died ends the stare at once.
            boolean done = player == null || !player.m_6084_() || stare.ticks >= stare.duration;
            // When the player is offline the overworld is used, but in that case done is already
            // true, so this level is only used for the laugh, which is skipped.
            ServerLevel level = player == null ? server.m_129783_() : player.m_284548_();
            for (Map.Entry<UUID, Boolean> watcher : stare.watchers.entrySet()) {
                if (done) {
                    // On ending, each watcher is searched in every level; if it is not found, its
                    // flag waits in PENDING for its next join.
                    if (!restoreWatcher(server, watcher.getKey(), watcher.getValue())) PENDING.put(watcher.getKey(), watcher.getValue());
                    continue;
                }
                Entity entity = level.m_8791_(watcher.getKey());
                if (!(entity instanceof Mob mob)) continue;
                // Velocity is zeroed every tick so that pushes or knockback do not slide the
                // frozen mobs away.
                mob.m_20256_(Vec3.f_82478_);
                mob.m_21391_(player, 360.0F, 360.0F);
            }
            if (!done) continue;
            // Only tier 3 ends with the laugh, played at the player's position and only while they
            // are online.
            if (player != null && stare.tier >= 3) {
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.ALEX_WATCH_LAUGH.get(), SoundSource.HOSTILE, 0.8F, 1.0F);
            }
            AlexHorrorMod.LOGGER.info("[TheyAreWatching] ended player={} tier={} ticks={}",
                    player == null ? entry.getKey() : player.m_6302_(), stare.tier, stare.ticks);
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored, and the map lookup is skipped entirely when nothing is
        // pending.
        if (event.getLevel().m_5776_() || PENDING.isEmpty()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Removing the entry means a restored mob is handled only once, even if it joins again
        // later.
        Boolean noAi = PENDING.remove(mob.m_20148_());
        if (noAi != null) mob.m_21557_(noAi);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Flags are restored for every stare still running when the server stops; any mob that is
        // not loaded then keeps AI disabled.
        for (Stare stare : ACTIVE.values()) {
            for (Map.Entry<UUID, Boolean> watcher : stare.watchers.entrySet()) {
                restoreWatcher(event.getServer(), watcher.getKey(), watcher.getValue());
            }
        }
    }

    /**
     * Returns true at the first level holding a Mob with this UUID, and false if none does, which
     * sends the flag to PENDING.
     */
    private static boolean restoreWatcher(MinecraftServer server, UUID id, boolean noAi) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof Mob mob) {
                mob.m_21557_(noAi);
                return true;
            }
        }
        return false;
    }

    private static List<Mob> findWatchers(ServerPlayer player, int tier) {
        double radius = tier >= 3 ? TIER3_RADIUS : TIER2_RADIUS;
        // The search box is a cube, so the squared-distance test trims its corners to a sphere.
        // For example, a mob at offset (24, 24, 0) is about 33.9 blocks away and is excluded at
        // tier 2. Dead mobs, AI-disabled mobs and AlexEntity are skipped.
        List<Mob> found = player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(radius),
                mob -> mob.m_6084_() && !mob.m_21525_() && !(mob instanceof AlexEntity)
                        && mob.m_20280_(player) <= radius * radius);
        // The result is copied into a fresh ArrayList so callers get their own list.
        return new ArrayList<>(found);
    }

    private static int minWatchers(int tier) {
        return tier >= 3 ? TIER3_MIN_WATCHERS : TIER2_MIN_WATCHERS;
    }

    /**
     * One running stare: the tier sets the laugh, the duration is fixed at start, and watchers
     * maps each mob UUID to the AI flag to restore.
     */
    private static final class Stare {
        private final int tier;
        private final int duration;
        private final Map<UUID, Boolean> watchers = new HashMap<>();
        private int ticks;

        private Stare(int tier, int duration) {
            this.tier = tier;
            this.duration = duration;
        }
    }
}
