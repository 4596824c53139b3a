package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.entity.AlexEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Signs for escalated moments: a friend's death, a near-fatal hit, a used totem, a respawn,
 * fleeing from Alex and being trapped. All placements share one cooldown of a Minecraft day
 * per player.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EscalatedSigns {

    /**
     * This cooldown and its map are separate from the cave signs, so one player can get both kinds
     * on the same day.
     */
    static final long COOLDOWN_TICKS = 24000L;

    private static final double FRIEND_DEATH_RADIUS = 24.0;

    /** A hit that drops health to this or below earns a sign. */
    private static final float LOW_HEALTH = 4.0f;
    /** ...and one taken from at least this much health earns the sharper warning. */
    private static final float HEALTHY = 12.0f;
    /** Respawn line about 6s after respawning, so it lands in view, not instantly. */
    private static final long RESPAWN_DELAY_TICKS = 120L;

    /** Respawn lines and fleeing are checked every this many ticks. */
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final double FLEE_RADIUS = 40.0;
    /** Distance a sprinting player must gain on Alex per scan to count as fleeing... */
    private static final double FLEE_GAIN_PER_SCAN = 2.5;
    /** ...for this many scans in a row. */
    private static final int FLEE_SCANS = 3;
    /** Signs placed ahead go this many blocks in front of the player. */
    private static final int AHEAD_DISTANCE = 8;

    private static final Map<UUID, Long> LAST_SIGN = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Long> RESPAWN_DUE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Double> LAST_ALEX_DISTANCE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Integer> FLEE_COUNT = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /** Players who already got a sign for a friend's death. */
    private static final Set<UUID> LOST_A_FRIEND = ServerScopedState.clearedOnServerStop(new HashSet<>());
    private static int scanTicks;

    private EscalatedSigns() {}

    // ---- pure content ----------------------------------------------------

    /** The first loss a player witnesses may name the friend; later ones stay anonymous. */
    static List<String> friendDiedLines(String friend, boolean firstLoss) {
        return firstLoss
                ? List.of("you cant save anyone", friend + " was first", "whos next?")
                : List.of("you cant save anyone", "whos next?");
    }

    /**
     * A hit earns a sign only when it crosses the low-health line downward — signs must not pile
     * up while the player lingers below the line. A killing blow earns nothing.
     */
    static List<String> hurtLines(float before, float after) {
        // Only a hit that ends at 0 < after <= 4 counts. From 10 to 3 gives the two-line pool,
        // from 20 to 4 gives the sharp warning, and from 4 to 2 gives nothing.
        if (after <= 0.0f || after > LOW_HEALTH) return List.of();
        if (before <= LOW_HEALTH) return List.of();
        return before >= HEALTHY
                ? List.of("next time you wont survive")
                : List.of("no one will save you", "almost");
    }

    static final List<String> SURVIVED = List.of("next time you wont survive");
    static final List<String> RESPAWNED = List.of("welcome back", "one day you wont wake up again");
    static final List<String> FLEEING = List.of("running wont help", "we are faster");
    static final List<String> TRAPPED = List.of("you cant escape this nightmare", "no way out");

    /** Places a trapped sign ahead of the player. */
    public static void trapped(ServerPlayer player) {
        place(player, TRAPPED, true, "trapped");
    }

    // ---- death -----------------------------------------------------------

    /** A friend's death is a witness event: every player inside the radius gets a sign. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)
                || !(victim.m_9236_() instanceof ServerLevel level)) return;
        // Lower-cased to match the all-lower-case sign lines.
        String name = Nicknames.nameFor(level.m_7654_(), victim.m_20148_(),
                victim.m_36316_().getName()).toLowerCase(Locale.ROOT);
        // Only players in the victim's own level are considered, so the radius never crosses
        // dimensions.
        for (ServerPlayer witness : level.m_6907_()) {
            if (witness == victim || !witness.m_6084_() || witness.m_5833_()) continue;
            if (witness.m_20270_(victim) > FRIEND_DEATH_RADIUS) continue;
            boolean firstLoss = !LOST_A_FRIEND.contains(witness.m_20148_());
            if (place(witness, friendDiedLines(name, firstLoss), false, "friend_died")) {
                LOST_A_FRIEND.add(witness.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        float before = player.m_21223_();
        // Health is read before the damage applies, so "after" is computed from the event amount,
        // not observed.
        List<String> lines = hurtLines(before, before - event.getAmount());
        if (!lines.isEmpty()) place(player, lines, false, "low_health");
    }

    @SubscribeEvent
    public static void onTotem(LivingUseTotemEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            place(player, SURVIVED, false, "totem");
        }
    }

    /**
     * Schedules the respawn line, unless the player came back from the End or the death is
     * claimed by {@link GreedSigns}.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.m_20194_() == null) return;
        // A greed death gets its own sign from GreedSigns instead.
        if (GreedSigns.claimsDeath(player)) return;
        // Stored as an absolute tick: respawning at tick 5000 is due at 5120. A second respawn
        // before then replaces the earlier entry.
        RESPAWN_DUE.put(player.m_20148_(), player.m_20194_().m_129921_() + RESPAWN_DELAY_TICKS);
    }

    // ---- periodic: deferred respawn lines + fleeing detection ------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ++scanTicks < SCAN_INTERVAL_TICKS) return;
        scanTicks = 0;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_6084_() || player.m_5833_()) continue;

            Long due = RESPAWN_DUE.get(player.m_20148_());
            if (due != null && now >= due) {
                // The entry is removed before placing, so a line blocked by the cooldown is
                // dropped, not retried.
                RESPAWN_DUE.remove(player.m_20148_());
                place(player, RESPAWNED, false, "respawned");
            }

            scanFleeing(player);
        }
    }

    /**
     * A sprinting player gaining distance on a nearby Alex that sees them, several scans in a
     * row, is fleeing: the sign goes up ahead, where the feet are already headed.
     */
    private static void scanFleeing(ServerPlayer player) {
        UUID id = player.m_20148_();
        AlexEntity nearest = player.m_9236_()
                .m_6443_(AlexEntity.class, player.m_20191_().m_82400_(FLEE_RADIUS),
                        alex -> alex.m_6084_() && alex.m_142582_(player))
                .stream().findFirst().orElse(null);
        // Removing first means a scan with no Alex in range leaves no baseline, so the next
        // sighting cannot count as a gain.
        Double last = LAST_ALEX_DISTANCE.remove(id); // baseline restarts after any gap
        if (nearest == null) {
            FLEE_COUNT.remove(id);
            return;
        }
        double distance = nearest.m_20270_(player);
        LAST_ALEX_DISTANCE.put(id, distance);

        // 2.5 blocks per 20-tick scan is a gain of 0.125 blocks per tick, measured only while
        // sprinting.
        boolean fleeing = player.m_20142_() && last != null
                && distance - last >= FLEE_GAIN_PER_SCAN;
        // merge returns the updated count. Any scan that is not fleeing resets it, so three scans
        // in a row span at least 40 ticks after the first.
        int count = fleeing ? FLEE_COUNT.merge(id, 1, Integer::sum) : 0;
        if (!fleeing) FLEE_COUNT.remove(id);
        if (count >= FLEE_SCANS) {
            // The count resets even when the shared cooldown blocks the sign, so another attempt
            // needs three more qualifying scans.
            FLEE_COUNT.remove(id);
            place(player, FLEEING, true, "fleeing");
        }
    }

    // ---- placement (shared cooldown) --------------------------------------

    /** @return false when the cooldown blocked placement or no sign could be placed */
    private static boolean place(ServerPlayer player, List<String> lines,
                                 boolean ahead, String trigger) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || player.m_20194_() == null) return false;
        long now = player.m_20194_().m_129921_();
        Long last = LAST_SIGN.get(player.m_20148_());
        if (last != null && now - last < COOLDOWN_TICKS) return false;

        String line = lines.get(player.m_217043_().m_188503_(lines.size()));
        // A sign ahead is tried only when requested, and falling back to behind keeps the trigger
        // from being lost when the path ahead fails.
        boolean placed = (ahead && SignController.spawnFixedSignAhead(
                level, player, line, AHEAD_DISTANCE))
                || SignController.spawnFixedSignBehind(level, player, line);
        if (placed) LAST_SIGN.put(player.m_20148_(), now);
        AlexHorrorMod.LOGGER.info("[EscalatedSigns] player={} trigger={} line='{}' placed={}",
                player.m_6302_(), trigger, line, placed);
        return placed;
    }
}
