package com.example.alexhorror;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    private static final int SAMPLE_INTERVAL_TICKS = 200;
    private static final int HISTORY_SIZE = 12;
    private static final long OFFLINE_STATE_TTL_TICKS = 12096000L;
    private static final long OFFLINE_NO_COOLING_MS = 86400000L;
    private static final long OFFLINE_SLIGHT_COOLING_MS = 259200000L;
    private static final long OFFLINE_FORGET_MS = 604800000L;
    private static final long AFK_RETURN_THRESHOLD_MS = 3600000L;
    private static final float OFFLINE_SLIGHT_COOLING_MAX = 0.1F;
    private static final float OFFLINE_COOLING_MAX = 0.3F;
    private static final String SAVE_DATA_NAME = "alexhorror_event_director";
    private static final long AFK_RETURN_BONUS_DURATION_TICKS = 6000L;
    private static final float AFK_RETURN_DESIRE_BONUS = 0.06F;
    private static final int PLAYER_JOIN_GRACE_TICKS = 1200;
    private static final int GLOBAL_STARTUP_HUSH_TICKS = 600;
    private static final long STRIP_MINING_TRAP_FIRST_DEADLINE_TICKS = 360000L;
    private static final int ACTIVE_TIER3_TICKS = 200;
    private static final int ACTIVE_TIER2_TICKS = 100;
    private static final int ACTIVE_TIER1_TICKS = 60;
    private static final int SAMPLE_JITTER_TICKS = 20;
    private static final float POST_EVENT_SAMPLE_MULTIPLIER = 1.5F;
    private static final int FAILED_SAMPLE_RETRY_TICKS = 120;
    private static final int MAX_EVENT_EXECUTION_ATTEMPTS = 3;
    private static final int FAILED_EVENT_MIN_BACKOFF_SECONDS = 20;
    private static final int FAILED_EVENT_MAX_BACKOFF_SECONDS = 90;
    private static final int ESCALATION_FAILED_EVENT_MIN_BACKOFF_SECONDS = 30;
    private static final int ESCALATION_FAILED_EVENT_MAX_BACKOFF_SECONDS = 60;
    private static final float TIER3_SKIP_CHANCE = 0.4F;
    private static final float TIER2_SKIP_CHANCE = 0.35F;
    private static final float TIER1_SKIP_CHANCE = 0.2F;
    private static final float SILENCE_ON_SKIP_CHANCE = 0.25F;
    private static boolean DEBUG = false;
    private static boolean LOG_REJECTIONS = true;
    private static boolean AUTONOMOUS_CONTROLLERS_ENABLED = false;
    private static final float MAX_COOLDOWN_MULTIPLIER = 3.0F;
    private static final float FATIGUE_DECAY_PER_SECOND = 0.25F;
    private static final float FATIGUE_TIER0_MAX = 8.0F;
    private static final float FATIGUE_TIER1_MAX = 6.0F;
    private static final float FATIGUE_TIER2_MAX = 4.0F;
    private static final float FATIGUE_TIER3_MAX = 2.5F;
    private static final float DESIRE_MIN = 0.02F;
    private static final float DESIRE_BASE = 0.09F;
    private static final float DESIRE_MAX = 0.2F;
    private static final float SESSION_EVENT_DAMPING_WEIGHT = 0.15F;
    private static final float SESSION_EVENT_DAMPING_MIN = 0.60F;
    private static final int INTENT_MIN_DURATION_TICKS = 6000;
    private static final int INTENT_MAX_DURATION_TICKS = 18000;
    private static final int INTENT_MIN_LOCK_TICKS = 2400;
    private static final float INTENT_ALIGNED_WEIGHT_MULT = 1.6F;
    private static final float INTENT_UNRELATED_WEIGHT_MULT = 0.25F;
    private static final float INTENT_DESIRE_BONUS = 0.03F;
    private static final float INTENT_OBSERVE_BONUS = 0.2F;
    private static final float INTENT_OBSERVE_REDUCTION = 0.2F;
    private static final float INTENT_PAYOFF_BONUS = 0.1F;
    private static final long SUPPRESS_WINDOW_TICKS = 20L * 60L * 30L;
    private static final long SUPPRESS_DUPLICATE_WINDOW_TICKS = 1200L;
    private static final int SUPPRESS_HISTORY_MAX = 24;
    private static final float SUPPRESS_WEIGHT_MULTIPLIER = 0.4F;
    private static final float SUPPRESS_PAYOFF_CHANCE = 0.05F;
    private static final long SUPPRESS_PAYOFF_MIN_AGE_TICKS = 2400L;
    private static final float SHOWCASE_UNSEEN_WEIGHT_MULTIPLIER = 20.0F;
    private static final float SHOWCASE_UNSEEN_MIN_WEIGHT = 0.5F;
    private static final float OBSERVE_CHANCE = 0.35F;
    private static final float OBSERVE_CHANCE_REACT = 0.22F;
    private static final long REACT_WINDOW_TICKS = 400L;
    private static final int SILENCE_TIER1_MIN_TICKS = 4200;
    private static final int SILENCE_TIER1_MAX_TICKS = 20 * 60 * 9;
    private static final int SILENCE_TIER2_MIN_TICKS = 20 * 60 * 11;
    private static final int SILENCE_TIER2_MAX_TICKS = 20 * 60 * 25;
    private static final int SILENCE_TIER3_MIN_TICKS = 36000;
    private static final int SILENCE_TIER3_MAX_TICKS = 72000;
    private static final float ESCALATION_FORCED_SILENCE_MIN_MULTIPLIER = 0.20F;
    private static final float ESCALATION_FORCED_SILENCE_MAX_MULTIPLIER = 0.30F;
    private static final long ALEX_PRESENCE_MIN_GAP_TICKS = 6000L;
    private static final float ALEX_PRESENCE_BUDGET_MAX = 1.0F;
    private static final float ALEX_PRESENCE_BUDGET_REGEN_PER_MIN = 0.04F;
    private static final float ALEX_PRESENCE_COST_GLIMPSE = 0.6F;
    private static final int DISTANT_GLIMPSE_UNSEEN_COOLDOWN_SECONDS = 60;
    private static final int DISTANT_GLIMPSE_SILENCE_MIN_TICKS = 20 * 90;
    private static final int DISTANT_GLIMPSE_SILENCE_MAX_TICKS = 20 * 210;

    private static final int HINTS_REQUIRED_FOR_PRESSURE = 2;
    private static final int PRESSURE_REQUIRED_FOR_MANIFESTATION = 1;
    private static final long HINT_WINDOW_TICKS = 20L * 60L * 60L;
    private static final long PRESSURE_WINDOW_TICKS = 20L * 60L * 60L;
    private static final long MANIFESTATION_MIN_GAP_TICKS = 20L * 60L * 3L;
    private static final long WHISPERING_WINDOW_START_TICKS = 54000L;
    private static final long WHISPERING_WINDOW_END_TICKS = 108000L;
    private static final float WHISPERING_ATTEMPT_CHANCE = 0.02F;
    private static final float WHAT_WAS_THAT_CHANCE = 0.7F;
    private static final float WHAT_WAS_THAT_MIN_PITCH = 0.7F;
    private static final float WHAT_WAS_THAT_MAX_PITCH = 1.3F;
    private static final int WHAT_WAS_THAT_COOLDOWN_TICKS = 2400;

    private static final int SIGN_MIN_GAP_LISTENING_BASE_TICKS = 20 * 35;
    private static final int SIGN_MIN_GAP_AMBIENT_BASE_TICKS = 20 * 55;
    private static final int SIGN_MIN_GAP_EXTRA_PER_PLAYER_TICKS = 20 * 6;
    private static final int SIGN_MIN_GAP_EXTRA_PLAYER_CAP = 5;
    private static final int SIGN_FOCUS_MIN_TICKS = 20 * 60;
    private static final int SIGN_FOCUS_MAX_TICKS = 20 * 180;
    private static final int SIGN_IDLE_MIN_TICKS = 20 * 30;
    private static final int SIGN_IDLE_MAX_TICKS = 20 * 120;
    private static final int SIGN_GLOBAL_COOLDOWN_MIN_TICKS = 20 * 11;
    private static final int SIGN_GLOBAL_COOLDOWN_MAX_TICKS = 20 * 35;
    private static final long SIGN_BUDGET_WINDOW_TICKS = 20L * 60L * 60L;
    private static final long SIGN_FALLBACK_WINDOW_MS = 20 * 60 * 1000L;
    private static final int SIGN_GLOBAL_BUDGET_MIN = 6;
    private static final int SIGN_GLOBAL_BUDGET_MAX = 10;
    private static final int SIGN_PER_PLAYER_SOFT_CAP_SOLO = 4;
    private static final int SIGN_PER_PLAYER_SOFT_CAP_SMALL_GROUP = 3;
    private static final int SIGN_PER_PLAYER_SOFT_CAP_LARGE_GROUP = 2;
    private static final int SIGN_PER_PLAYER_BURST_ALLOWANCE = 1;
    private static final long SIGN_STRONG_CONTEXT_MAX_CHAT_AGE_MS = 8 * 60 * 1000L;
    private static final float SIGN_LOW_CONTEXT_ALLOW_CHANCE = 0.12F;
    private static final double SIGN_FALLBACK_RATIO_THRESHOLD = 0.55D;
    private static final int SIGN_FALLBACK_MIN_SAMPLE = 3;
    private static final int SIGN_FALLBACK_PENALTY_MIN_TICKS = 20 * 90;
    private static final int SIGN_FALLBACK_PENALTY_MAX_TICKS = 20 * 180;
    private static final int CAVE_LAUGH_DELAY_MIN_TICKS = 300;
    private static final int CAVE_LAUGH_DELAY_MAX_TICKS = 400;
    private static final float CAVE_LAUGH_CHANCE_MIN = 0.50F;
    private static final float CAVE_LAUGH_CHANCE_MAX = 0.60F;
    private static final int CAVE_LAUGH_GLOBAL_COOLDOWN_MIN_TICKS = 20 * 120;
    private static final int CAVE_LAUGH_GLOBAL_COOLDOWN_MAX_TICKS = 20 * 210;
    private static final float CAVE_LAUGH_MIN_DISTANCE = 2.5F;
    private static final float CAVE_LAUGH_MAX_DISTANCE = 4.75F;
    private static final float CAVE_LAUGH_VOLUME = 1.1F;
    private static final float CAVE_LAUGH_MIN_PITCH = 0.95F;
    private static final float CAVE_LAUGH_MAX_PITCH = 1.05F;
    private static final long ALEX_BOLT_RECENT_MINING_WINDOW_TICKS = 1200L;
    private static DirectorState STATE = new DirectorState();

    private enum NarrativeRole {
        HINT,
        PRESSURE,
        MANIFESTATION
    }

    private enum DirectorIntent {
        NONE,
        OBSERVE_MINING,
        STALK_CAVE,
        ESCALATE_PRESENCE,
        WAIT_FOR_ISOLATION
    }

    private enum EventType {
        WHISPERING_SPIRITS(3, 0.25F, 7200, false, false, false, NarrativeRole.MANIFESTATION),
        STARING_ENTITY(0, 1.0F, 240, false, true, false, NarrativeRole.HINT),
        LIGHTNING(0, 0.7F, 240, false, true, false, NarrativeRole.HINT),
        SIGN_AMBIENT(0, 0.55F, 240, false, true, false, NarrativeRole.HINT),
        SIGN_LISTENING(0, 1.15F, 120, false, true, false, NarrativeRole.HINT),
        HORSE_FREEZE(0, 0.7F, 900, false, true, false, NarrativeRole.HINT),
        MOB_ALERT(0, 0.45F, 1300, false, false, false, NarrativeRole.PRESSURE),
        MISSING_FAVORITE_ITEM(0, 0.18F, 7200, false, false, false, NarrativeRole.PRESSURE),
        GHOST_MINING(1, 0.75F, 600, false, false, false, NarrativeRole.PRESSURE),
        LOG_PLAYER_SIGHTING(1, 0.18F, 2400, false, false, false, NarrativeRole.HINT),
        MIRRORED_MINING(1, 0.25F, 2400, false, true, false, NarrativeRole.HINT),
        DOOR_KNOCK(1, 0.6F, 900, false, false, false, NarrativeRole.PRESSURE),
        VOICE_ECHO(1, 0.55F, 900, false, false, false, NarrativeRole.PRESSURE),
        PHOTO_MEMORY(1, 0.22F, 21600, false, false, false, NarrativeRole.PRESSURE),
        INVISIBLE_PUSH(1, 1.05F, 2400, true, false, false, NarrativeRole.PRESSURE),
        FOOTSTEPS_BEHIND(1, 0.65F, 900, false, false, false, NarrativeRole.PRESSURE),
        ALEX_THEME_RAIN(1, 0.03F, 20 * 60 * 12, true, true, false, NarrativeRole.HINT),
        ALEX_DISTANT_GLIMPSE(1, 0.5F, 600, true, true, true, NarrativeRole.HINT),
        STALKER_TREE_PEEK(1, 0.45F, 1500, true, true, false, NarrativeRole.HINT),
        ALEX_WINDOW_PEEK(1, 0.45F, 1200, true, false, false, NarrativeRole.HINT),
        STAIRWAY_PEEK(1, 0.5F, 1800, true, false, false, NarrativeRole.HINT),
        ALEX_THROW(2, 0.45F, 2400, true, false, false, NarrativeRole.MANIFESTATION),
        CAVE_SILHOUETTE(1, 0.55F, 1100, true, false, false, NarrativeRole.PRESSURE),
        DEFORMED_ALEX_SIGHTING(1, 0.60F, 20 * 60, true, false, false, NarrativeRole.PRESSURE),
        LEAFLESS_HARD_CUT(1, 0.2F, 7200, false, false, false, NarrativeRole.HINT),
        MOON_EYES_NIGHT(3, 0.03F, 120960, true, false, false, NarrativeRole.MANIFESTATION),
        BEHIND_YOU(2, 0.8F, 900, true, false, false, NarrativeRole.MANIFESTATION),
        RIGHT_BEHIND_YOU(2, 0.7F, 900, true, false, false, NarrativeRole.MANIFESTATION),
        DEFORMED_ALEX_REACH(2, 0.5F, 1500, true, false, false, NarrativeRole.MANIFESTATION),
        ALEX_BOLT(2, 0.7F, 900, true, false, false, NarrativeRole.MANIFESTATION),
        CRAWLING_TUNNEL(2, 0.55F, 1200, true, false, false, NarrativeRole.MANIFESTATION),
        TUNNEL_PASS_BY(2, 1.05F, 660, true, false, false, NarrativeRole.MANIFESTATION),
        STRIP_MINING_TRAP(2, 0.42F, 10800, true, false, false, NarrativeRole.MANIFESTATION),
        ANOMALY_RUN_WARNING(2, 0.35F, 3600, true, false, false, NarrativeRole.MANIFESTATION),
        ANOMALY_VOID_STAIRWAY(2, 0.22F, 14400, false, false, false, NarrativeRole.MANIFESTATION),
        THEY_ARE_WATCHING_T2(1, 0.65F, 900, false, false, false, NarrativeRole.HINT),
        CAVE_CRY(2, 0.55F, 900, false, false, false, NarrativeRole.PRESSURE),
        FAKE_PLAYER(2, 0.7F, 900, true, false, false, NarrativeRole.MANIFESTATION),
        STALKER(2, 0.6F, 1200, true, false, false, NarrativeRole.MANIFESTATION),
        SHES_WATCHING(2, 0.22F, 2400, true, false, false, NarrativeRole.MANIFESTATION),
        HEROBREE_COW(2, 0.5F, 1200, false, false, false, NarrativeRole.MANIFESTATION),
        HEROBRINE_BRIDGE_GLIMPSE(2, 0.4F, 1800, false, false, false, NarrativeRole.MANIFESTATION),
        MOOG_CITY(2, 0.3F, 1800, false, false, false, NarrativeRole.PRESSURE),
        HAUNTED_IRON_GOLEM(2, 0.6F, 1200, false, false, false, NarrativeRole.MANIFESTATION),
        HUMANOID_PET(2, 0.6F, 1200, false, false, false, NarrativeRole.MANIFESTATION),
        NECK_SNAP(3, 0.5F, 1900, true, false, false, NarrativeRole.MANIFESTATION),
        THEY_ARE_WATCHING_T3(3, 0.5F, 1800, false, false, false, NarrativeRole.MANIFESTATION),
        SKY_TELEPORT(3, 0.4F, 1800, true, false, false, NarrativeRole.MANIFESTATION),
        MASSIVE_NULL_EVENT(3, 0.5F, 1800, true, false, false, NarrativeRole.MANIFESTATION),
        INVITATION_TRAIL(3, 0.45F, 10800, true, false, false, NarrativeRole.MANIFESTATION),
        MIDNIGHT_GROVE(2, 0.35F, 3600, true, false, false, NarrativeRole.MANIFESTATION),
        STRUCTURE_THROW(3, 0.25F, 7200, true, false, false, NarrativeRole.MANIFESTATION),
        TWILIGHT_INVITATION(3, 0.30F, 10800, true, false, false, NarrativeRole.MANIFESTATION),
        LAVA_PIT(3, 0.35F, 21600, true, false, false, NarrativeRole.MANIFESTATION),
        HOME_REPLICA(3, 0.35F, 21600, true, false, false, NarrativeRole.MANIFESTATION),
        THE_ONE_WHO_STAYED(3, 1.4F, 21600, true, false, false, NarrativeRole.MANIFESTATION),
        HORROR_SUMMON(3, 0.5F, 1200, true, false, false, NarrativeRole.MANIFESTATION),
        CAVE_AMBIANCE_SOUND(0, 1.0F, 1800, false, true, false, NarrativeRole.HINT),
        ALEX_SUDDEN_BREATH(1, 0.60F, 650, false, true, false, NarrativeRole.HINT),
        ALEX_BREATHING_SOUND(1, 0.20F, 1600, true, true, false, NarrativeRole.HINT);

        final int tier;
        final float weight;
        final int cooldownSeconds;
        final boolean alexInvolved;
        final boolean ambient;
        final boolean alexPresence;
        final NarrativeRole role;

        EventType(int tier, float weight, int cooldownSeconds, boolean alexInvolved, boolean ambient, boolean alexPresence, NarrativeRole role) {
            this.tier = tier;
            this.weight = weight;
            this.cooldownSeconds = cooldownSeconds;
            this.alexInvolved = alexInvolved;
            this.ambient = ambient;
            this.alexPresence = alexPresence;
            this.role = role;
        }
    }

    private static final List<EventType> EVENTS = List.of(EventType.values());
    // Events that failed at runtime; emptied when the server stops.
    private static final Set<EventType> BROKEN_EVENTS = ServerScopedState.clearedOnServerStop(EnumSet.noneOf(EventType.class));

    private static final double GLIMPSE_MIN_DIST = 50.0;
    private static final double GLIMPSE_MAX_DIST = 180.0;
    private static final int GLIMPSE_SPAWN_ATTEMPTS = 64;
    private static final int GLIMPSE_MAX_TICKS = 20 * 60;
    private static final float GLIMPSE_LOOK_DOT = 0.85F;
    private static final int GLIMPSE_MIN_VISIBLE_TICKS = 40;
    private static final int GLIMPSE_CROSSHAIR_MAX_DELAY_TICKS = 30;
    private static final int GLIMPSE_VISIBLE_MIN_DELAY_TICKS = 50;
    private static final int GLIMPSE_VISIBLE_MAX_DELAY_TICKS = 100;
    private static final double GLIMPSE_VISIBLE_MIN_FORWARD_DOT = 0.25;
    private static final double GLIMPSE_RELAXED_MIN_DIST = 32.0;
    private static final double GLIMPSE_RELAXED_MAX_DIST = 120.0;
    private static final int GLIMPSE_RELAXED_ATTEMPTS = 96;
    private static final double GLIMPSE_DEBUG_MIN_DIST = 36.0;
    private static final double GLIMPSE_DEBUG_MAX_DIST = 72.0;
    private static final int GLIMPSE_DEBUG_ATTEMPTS = 96;
    private static final int GLIMPSE_DEBUG_MAX_ABOVE_PLAYER = 16;
    private static final int GLIMPSE_DEBUG_MAX_BELOW_PLAYER = 8;
    private static final double GLIMPSE_MOUNTAIN_MIN_DIST = 48.0;
    private static final double GLIMPSE_PLAIN_MIN_DIST = 95.0;
    private static final int GLIMPSE_MOUNTAIN_MIN_DELTA_Y = 12;
    private static final double GLIMPSE_MOUNTAIN_MIN_PROMINENCE = 6.0;
    private static final int GLIMPSE_MOUNTAIN_MIN_RELIEF = 10;
    private static final int GLIMPSE_MAX_VERTICAL_DELTA = 36;
    private static final double GLIMPSE_STRICT_MIN_FORWARD_DOT = -0.2;
    private static final double GLIMPSE_DEBUG_MIN_FORWARD_DOT = -0.12;
    private static final double GLIMPSE_OFFCENTER_TARGET_DOT = 0.25;
    private static final double GLIMPSE_OFFCENTER_TOLERANCE = 0.65;
    private static final double GLIMPSE_OFFCENTER_WEIGHT = 2.2;
    private static final int GLIMPSE_PEAK_REFINE_RADIUS = 10;
    private static final int GLIMPSE_PEAK_RELIEF_MIN = 6;
}
