/*
 * Runs a server-side director that decides, for each valid overworld player, when and which horror
 * event to run. At the end of each server tick it loads saved state, advances glimpse entities,
 * sign-focus phases, a scheduled cave laugh and another controller's tick. Then it samples every
 * player whose nextSampleTick has come. A sample refreshes profile, environment, fatigue,
 * narrative, presence budget, suppressed history and intent, tries the first strip-mining trap,
 * runs cave escalation, and makes up to three chooseEvent/executeEvent attempts. Each success goes
 * through postEventSuccess, which sets the fatigue, cooldowns, silence and narrative counts that
 * gate later choices. All state lives in the static STATE, which a SavedData on the overworld
 * stores and restores.
 */
package com.example.alexhorror;
import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.HerobrineBridge;
import com.example.alexhorror.integration.MidnightGroveMeetingController;
import com.example.alexhorror.integration.TwilightInvitationController;
import com.example.alexhorror.integration.WhisperingSpiritsBridge;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;
import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.skyteleport.SkyTeleportController;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    /**
     * 200 ticks is 10 seconds at 20 ticks per second; onServerTick passes the same 200 to
     * scheduleNextSample as the base interval between samples.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 200;
    /**
     * Size limit for recentHistory; pushHistory and deserializeState both trim to 12 entries,
     * oldest first.
     */
    private static final int HISTORY_SIZE = 12;
    /**
     * 12,096,000 ticks equals 604,800 seconds × 20, i.e. seven days of continuous game time, the
     * tick-based fallback used when no real-time offline stamp exists.
     */
    private static final long OFFLINE_STATE_TTL_TICKS = 12096000L;
    /**
     * 86,400,000 ms is 24 hours; computeOfflineCooling returns no cooling up to this absence.
     */
    private static final long OFFLINE_NO_COOLING_MS = 86400000L;
    /**
     * 259,200,000 ms is 72 hours, the end of the slight-cooling band where cooling reaches 0.1.
     */
    private static final long OFFLINE_SLIGHT_COOLING_MS = 259200000L;
    /**
     * 604,800,000 ms is seven days; at or beyond this absence a player's whole state is forgotten.
     */
    private static final long OFFLINE_FORGET_MS = 604800000L;
    /**
     * 3,600,000 ms is one hour; applyOfflineRecovery grants the return bonus for absences at least
     * this long.
     */
    private static final long AFK_RETURN_THRESHOLD_MS = 3600000L;
    private static final float OFFLINE_SLIGHT_COOLING_MAX = 0.1F;
    private static final float OFFLINE_COOLING_MAX = 0.3F;
    private static final String SAVE_DATA_NAME = "alexhorror_event_director";
    /**
     * 6000 ticks is five minutes of the +0.06 desire bonus after returning from a long absence.
     */
    private static final long AFK_RETURN_BONUS_DURATION_TICKS = 6000L;
    private static final float AFK_RETURN_DESIRE_BONUS = 0.06F;
    /**
     * 1200 ticks is one minute after a PlayerState is created during which chooseEvent returns
     * nothing.
     */
    private static final int PLAYER_JOIN_GRACE_TICKS = 1200;
    /**
     * 600 ticks is 30 seconds after worldStartTick during which every sample is rejected as
     * global_hush.
     */
    private static final int GLOBAL_STARTUP_HUSH_TICKS = 600;
    /**
     * 360,000 ticks is 15 in-game days of 24,000 ticks; the strip-mining log line compares world
     * age with this value.
     */
    private static final long STRIP_MINING_TRAP_FIRST_DEADLINE_TICKS = 360000L;
    private static final int ACTIVE_TIER3_TICKS = 200;
    private static final int ACTIVE_TIER2_TICKS = 100;
    private static final int ACTIVE_TIER1_TICKS = 60;
    /**
     * Jitter range used when scheduling samples: scheduleNextSample draws nextInt(21), so 0 to 20
     * extra ticks.
     */
    private static final int SAMPLE_JITTER_TICKS = 20;
    /**
     * Sample intervals after a successful event are stretched by 1.5, e.g. 200 + 10 jitter becomes
     * 315 ticks.
     */
    private static final float POST_EVENT_SAMPLE_MULTIPLIER = 1.5F;
    private static final int FAILED_SAMPLE_RETRY_TICKS = 120;
    private static final int MAX_EVENT_EXECUTION_ATTEMPTS = 3;
    /**
     * Failure backoff is one sixth of an event's cooldown clamped to 20–90 seconds, as
     * applyFailureBackoff computes.
     */
    private static final int FAILED_EVENT_MIN_BACKOFF_SECONDS = 20;
    private static final int FAILED_EVENT_MAX_BACKOFF_SECONDS = 90;
    private static final int ESCALATION_FAILED_EVENT_MIN_BACKOFF_SECONDS = 30;
    private static final int ESCALATION_FAILED_EVENT_MAX_BACKOFF_SECONDS = 60;
    /**
     * Skip chances per tier used by chooseTierWithSkipping: 0.40 for tier 3, 0.35 for tier 2, 0.20
     * for tier 1; tier 0 is never skipped.
     */
    private static final float TIER3_SKIP_CHANCE = 0.4F;
    private static final float TIER2_SKIP_CHANCE = 0.35F;
    private static final float TIER1_SKIP_CHANCE = 0.2F;
    private static final float SILENCE_ON_SKIP_CHANCE = 0.25F;
    /**
     * Mutable static flags: DEBUG gates most logging, LOG_REJECTIONS gates per-rejection lines,
     * and AUTONOMOUS_CONTROLLERS_ENABLED is only reported through isAutonomousControllersEnabled
     * and buildStatus.
     */
    private static boolean DEBUG = false;
    private static boolean LOG_REJECTIONS = true;
    private static boolean AUTONOMOUS_CONTROLLERS_ENABLED = false;
    private static final float MAX_COOLDOWN_MULTIPLIER = 3.0F;
    /**
     * Fatigue falls by 0.25 per second of elapsed game time in decayFatigue, so a tier 3 event's
     * +3 fatigue decays in 12 seconds.
     */
    private static final float FATIGUE_DECAY_PER_SECOND = 0.25F;
    /**
     * Fatigue ceilings per tier used by isTierAllowed; the lower the ceiling, the longer the wait
     * after earlier events before that tier is allowed.
     */
    private static final float FATIGUE_TIER0_MAX = 8.0F;
    private static final float FATIGUE_TIER1_MAX = 6.0F;
    private static final float FATIGUE_TIER2_MAX = 4.0F;
    private static final float FATIGUE_TIER3_MAX = 2.5F;
    /**
     * computeDesire clamps its result into 0.02–0.20 and starts from the 0.09 base.
     */
    private static final float DESIRE_MIN = 0.02F;
    private static final float DESIRE_BASE = 0.09F;
    private static final float DESIRE_MAX = 0.2F;
    /**
     * Session damping is 1 / (1 + events × 0.15), clamped to at least 0.6.
     */
    private static final float SESSION_EVENT_DAMPING_WEIGHT = 0.15F;
    private static final float SESSION_EVENT_DAMPING_MIN = 0.60F;
    /**
     * tryLockIntent locks an intent for 6000 + nextInt(12001) ticks, so between 5 and 15 minutes.
     */
    private static final int INTENT_MIN_DURATION_TICKS = 6000;
    private static final int INTENT_MAX_DURATION_TICKS = 18000;
    private static final int INTENT_MIN_LOCK_TICKS = 2400;
    private static final float INTENT_ALIGNED_WEIGHT_MULT = 1.6F;
    private static final float INTENT_UNRELATED_WEIGHT_MULT = 0.25F;
    private static final float INTENT_DESIRE_BONUS = 0.03F;
    private static final float INTENT_OBSERVE_BONUS = 0.2F;
    private static final float INTENT_OBSERVE_REDUCTION = 0.2F;
    private static final float INTENT_PAYOFF_BONUS = 0.1F;
    /**
     * 20 × 60 × 30 = 36,000 ticks, 30 minutes; suppressed opportunities older than this stop
     * lowering weights and are dropped.
     */
    private static final long SUPPRESS_WINDOW_TICKS = 20L * 60L * 30L;
    private static final long SUPPRESS_DUPLICATE_WINDOW_TICKS = 1200L;
    private static final int SUPPRESS_HISTORY_MAX = 24;
    private static final float SUPPRESS_WEIGHT_MULTIPLIER = 0.4F;
    private static final float SUPPRESS_PAYOFF_CHANCE = 0.05F;
    private static final long SUPPRESS_PAYOFF_MIN_AGE_TICKS = 2400L;
    /**
     * An unseen showcase event's weight becomes max(weight, 0.5) × 20 in getShowcaseWeight.
     */
    private static final float SHOWCASE_UNSEEN_WEIGHT_MULTIPLIER = 20.0F;
    private static final float SHOWCASE_UNSEEN_MIN_WEIGHT = 0.5F;
    private static final float OBSERVE_CHANCE = 0.35F;
    private static final float OBSERVE_CHANCE_REACT = 0.22F;
    private static final long REACT_WINDOW_TICKS = 400L;
    private static final int SILENCE_TIER1_MIN_TICKS = 4200;
    /**
     * 10,800 ticks (9 minutes); the tier 1 silence upper bound startSilenceWindow uses is the same
     * 9 × 60 × 20.
     */
    private static final int SILENCE_TIER1_MAX_TICKS = 20 * 60 * 9;
    private static final int SILENCE_TIER2_MIN_TICKS = 20 * 60 * 11;
    private static final int SILENCE_TIER2_MAX_TICKS = 20 * 60 * 25;
    private static final int SILENCE_TIER3_MIN_TICKS = 36000;
    private static final int SILENCE_TIER3_MAX_TICKS = 72000;
    private static final float ESCALATION_FORCED_SILENCE_MIN_MULTIPLIER = 0.20F;
    private static final float ESCALATION_FORCED_SILENCE_MAX_MULTIPLIER = 0.30F;
    /**
     * 6000 ticks (5 minutes) must pass since the last presence spend before canTriggerAlexPresence
     * allows another glimpse.
     */
    private static final long ALEX_PRESENCE_MIN_GAP_TICKS = 6000L;
    private static final float ALEX_PRESENCE_BUDGET_MAX = 1.0F;
    /**
     * The presence budget regains 0.04 per minute, so a 0.6 spend takes 15 minutes to refill.
     */
    private static final float ALEX_PRESENCE_BUDGET_REGEN_PER_MIN = 0.04F;
    private static final float ALEX_PRESENCE_COST_GLIMPSE = 0.6F;
    private static final int DISTANT_GLIMPSE_UNSEEN_COOLDOWN_SECONDS = 60;
    private static final int DISTANT_GLIMPSE_SILENCE_MIN_TICKS = 20 * 90;
    private static final int DISTANT_GLIMPSE_SILENCE_MAX_TICKS = 20 * 210;

    /**
     * Hint count needed before PRESSURE events are allowed; getHintsRequiredForPressure returns 2
     * here but 1 on the INTENSE and NIGHTMARE presets.
     */
    private static final int HINTS_REQUIRED_FOR_PRESSURE = 2;
    private static final int PRESSURE_REQUIRED_FOR_MANIFESTATION = 1;
    private static final long HINT_WINDOW_TICKS = 20L * 60L * 60L;
    private static final long PRESSURE_WINDOW_TICKS = 20L * 60L * 60L;
    /**
     * 3600 ticks (3 minutes) is the minimum gap isRoleAllowed enforces between manifestations.
     */
    private static final long MANIFESTATION_MIN_GAP_TICKS = 20L * 60L * 3L;
    /**
     * 54,000 to 108,000 ticks is 45 to 90 minutes after joinTick, the only window in which
     * whispering spirits can roll.
     */
    private static final long WHISPERING_WINDOW_START_TICKS = 54000L;
    private static final long WHISPERING_WINDOW_END_TICKS = 108000L;
    private static final float WHISPERING_ATTEMPT_CHANCE = 0.02F;
    private static final float WHAT_WAS_THAT_CHANCE = 0.7F;
    private static final float WHAT_WAS_THAT_MIN_PITCH = 0.7F;
    private static final float WHAT_WAS_THAT_MAX_PITCH = 1.3F;
    private static final int WHAT_WAS_THAT_COOLDOWN_TICKS = 2400;

    /**
     * 700 and 1100 ticks are the base minimum gaps between signs for listening and ambient signs
     * in computeSignMinGapTicks.
     */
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
    /**
     * 72,000 ticks is one hour, the rolling window pruneSignBudgetHistory keeps for sign budgets.
     */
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
    /**
     * A cave laugh is scheduled 300–400 ticks (15–20 seconds) after a qualifying event.
     */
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
    /**
     * The single static holder of all director state; onServerStopped replaces it with a fresh
     * instance, which also drops the saved-data link so the next start reloads.
     */
    private static DirectorState STATE = new DirectorState();

    /**
     * Story stage of an event: HINT is always allowed, PRESSURE needs enough hints, and
     * MANIFESTATION needs hints, pressure and a gap since the last one, as isRoleAllowed checks.
     */
    private enum NarrativeRole {
        HINT,
        PRESSURE,
        MANIFESTATION
    }

    /**
     * Theme the director leans toward for a while; while active, aligned events weigh ×1.6,
     * unaligned non-ambient events are filtered out in chooseEvent (outside showcase mode) and
     * silence windows shrink or grow.
     */
    private enum DirectorIntent {
        NONE,
        OBSERVE_MINING,
        STALK_CAVE,
        ESCALATE_PRESENCE,
        WAIT_FOR_ISOLATION
    }

    /**
     * Each constant carries, in order: tier (bucket and fatigue cost), base weight, cooldown in
     * seconds, alexInvolved, ambient (no fatigue, narrative or silence), alexPresence (no
     * active-event flag or session count), and narrative role.
     */
    private enum EventType {
        /**
         * Tier 3 but exempt from the fatigue tier check in chooseEvent;
         * canTriggerWhisperingSpirits limits it to one attempt per player state.
         */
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
        /**
         * Cooldown 20 × 60 × 12 = 14,400 seconds, four hours, with a very low 0.03 weight.
         */
        ALEX_THEME_RAIN(1, 0.03F, 20 * 60 * 12, true, true, false, NarrativeRole.HINT),
        /**
         * The only constant with alexPresence set; it gets a 30-second placeholder cooldown on
         * success and its real cooldown from applyGlimpseOutcome.
         */
        ALEX_DISTANT_GLIMPSE(1, 0.5F, 600, true, true, true, NarrativeRole.HINT),
        STALKER_TREE_PEEK(1, 0.45F, 1500, true, true, false, NarrativeRole.HINT),
        ALEX_WINDOW_PEEK(1, 0.45F, 1200, true, false, false, NarrativeRole.HINT),
        STAIRWAY_PEEK(1, 0.5F, 1800, true, false, false, NarrativeRole.HINT),
        ALEX_THROW(2, 0.45F, 2400, true, false, false, NarrativeRole.MANIFESTATION),
        CAVE_SILHOUETTE(1, 0.55F, 1100, true, false, false, NarrativeRole.PRESSURE),
        DEFORMED_ALEX_SIGHTING(1, 0.60F, 20 * 60, true, false, false, NarrativeRole.PRESSURE),
        LEAFLESS_HARD_CUT(1, 0.2F, 7200, false, false, false, NarrativeRole.HINT),
        /**
         * Cooldown 120,960 seconds, 33.6 hours, the longest of all types.
         */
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
        /**
         * Weight 1.4 is the highest base weight among the tier 3 types.
         */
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

    /**
     * Enum declaration order; chooseEvent walks this list, so each tier bucket keeps this order,
     * which the cumulative roulette scans and their last-element fallback depend on.
     */
    private static final List<EventType> EVENTS = List.of(EventType.values());
    // Events that failed at runtime; emptied when the server stops.
    private static final Set<EventType> BROKEN_EVENTS = ServerScopedState.clearedOnServerStop(EnumSet.noneOf(EventType.class));

    /**
     * findGlimpseSpawn samples distances of 50 + random × 130, so 50 to 180 blocks.
     */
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
    /**
     * The relaxed search uses 32 + random × 88, so 32 to 120 blocks, over 96 attempts.
     */
    private static final double GLIMPSE_RELAXED_MIN_DIST = 32.0;
    private static final double GLIMPSE_RELAXED_MAX_DIST = 120.0;
    private static final int GLIMPSE_RELAXED_ATTEMPTS = 96;
    /**
     * The debug search uses 36 + random × 36 blocks and accepts heights from 8 below to 16 above
     * the player.
     */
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

    /**
     * Per-type cooldown record stored in PlayerState.cooldowns; isCooldownReady reads only
     * nextAllowedTick, while baseSeconds and multiplier are kept for saving and inspection.
     */
    private static class Cooldown {
        private long nextAllowedTick = 0L;
        private int baseSeconds = 0;
        private float multiplier = 1.0f;
    }

    private static final int GLIMPSE_MIN_CLEAR_RAYS = 3;
    private static final int TREE_PEEK_MAX_TICKS = 800;
    private static final int TREE_CLUSTER_MIN_LOG_BLOCKS = 8;
    private static final int TREE_CLUSTER_MIN_LEAF_BLOCKS = 12;
    /**
     * 56 blocks is the leafless hard cut scan radius; collectLeafBlocksForHardCut compares against
     * 56² = 3136.
     */
    private static final int LEAFLESS_HARD_CUT_RADIUS = 56;
    private static final int LEAFLESS_HARD_CUT_MIN_TREE_BASES = 8;
    private static final int LEAFLESS_HARD_CUT_CLUSTER_RADIUS = 6;
    private static final int LEAFLESS_HARD_CUT_MIN_CLUSTERED_TREES = 5;
    private static final int LEAFLESS_HARD_CUT_MIN_LEAF_BLOCKS = 150;
    private static final int LEAFLESS_HARD_CUT_MAX_LEAF_BLOCKS = 16000;

    /**
     * canCreateGlimpseFor refuses a new glimpse when 8 exist in total or the player already has 1.
     */
    private static final int GLOBAL_GLIMPSE_CAP = 8;
    private static final int PER_PLAYER_GLIMPSE_CAP = 1;

    /**
     * Built once at class load; maps an active event to the events that may not start while it
     * runs. Only the active event's own set is consulted, so a block holds in the listed direction
     * only.
     */
    private static final Map<EventType, Set<EventType>> INCOMPATIBLE = buildIncompatibilityMap();

    /**
     * A successful event of any of these types may play the what-was-that sound through
     * maybePlayWhatWasThat.
     */
    private static final Set<EventType> WHAT_WAS_THAT_TRIGGERS = EnumSet.of(
            EventType.THEY_ARE_WATCHING_T2,
            EventType.THEY_ARE_WATCHING_T3,
            EventType.FAKE_PLAYER,
            EventType.WHISPERING_SPIRITS,
            EventType.ALEX_DISTANT_GLIMPSE,
            EventType.STALKER_TREE_PEEK,
            EventType.LEAFLESS_HARD_CUT
    );

    // Ambient events that may still fire while a silence window is active.
    private static final Set<EventType> SILENCE_BYPASS = EnumSet.of(
            EventType.SIGN_AMBIENT,
            EventType.SIGN_LISTENING,
            EventType.CAVE_AMBIANCE_SOUND,
            EventType.ALEX_SUDDEN_BREATH,
            EventType.ALEX_BREATHING_SOUND
    );

    /**
     * Handles login: ensures persistence is loaded, removes the player's offline stamps and, when
     * a real-time stamp exists, makes sure a PlayerState exists and applies offline recovery to
     * it.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are tracked; the pattern match also binds the typed variable
        // used below.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            ensurePersistenceLoaded(server);
        }

        UUID id = player.m_20148_();
        // Both stamps are removed whether or not recovery runs, so a player who is online is never
        // forgotten by pruneOfflineState and the next logout writes fresh stamps.
        Long offlineSinceTick = STATE.offlineSinceTick.remove(id);
        Long offlineSinceRealMs = STATE.offlineSinceRealMs.remove(id);
        // A missing or non-positive real-time stamp gives no way to measure the absence, so no
        // recovery or cooling is applied.
        if (offlineSinceRealMs != null && offlineSinceRealMs > 0L) {
            long now = player.m_9236_().m_46467_();
            // applyOfflineRecovery returns early without a state, so one is created first; a new
            // state starts its join grace and first sample 200 ticks from now.
            STATE.players.computeIfAbsent(id, k -> new PlayerState(now));
            applyOfflineRecovery(player, offlineSinceTick, offlineSinceRealMs);
        }
        // Either stamp being present means a saved map changed, so the save is marked dirty.
        if (offlineSinceTick != null || offlineSinceRealMs != null) {
            flagStateDirty();
        }
    }

    /**
     * Records both the game tick and the wall-clock time of logout, so login can compare real
     * elapsed time against game time, and despawns the player's glimpse entities immediately.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        STATE.offlineSinceTick.put(player.m_20148_(), player.m_9236_().m_46467_());
        STATE.offlineSinceRealMs.put(player.m_20148_(), System.currentTimeMillis());
        removeAllGlimpsesForPlayer(player.m_20148_(), player.m_20194_());
        flagStateDirty();
    }

    /**
     * Runs once per server tick: global timers and glimpses advance every tick, while per-player
     * event sampling only happens when that player's nextSampleTick has come.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases; keeping only END makes the work run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Loading needs the overworld's data storage, so it happens lazily here; after the first
        // success it is only a flag check.
        ensurePersistenceLoaded(server);

        // Overworld time drives the global timers (offline pruning, sign focus, cave laugh);
        // per-player times below come from the player's own level, which isValidTarget limits to
        // the overworld.
        long overworldNow = server.m_129783_().m_46467_();
        // Glimpses are advanced every tick rather than per sample, so crosshair and line-of-sight
        // reactions are timely.
        tickGlimpses(server);

        boolean stateChanged = false;
        // worldStartTick is −1 only until the first tick with a fresh state; recording it starts
        // the 600-tick global hush.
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
            // Players failing the alive, mode or dimension checks are neither given a state nor
            // sampled.
            if (!isValidTarget(player)) continue;
            long now = player.m_9236_().m_46467_();

            // A player seen for the first time gets a state whose first sample is 200 ticks away,
            // so the next line skips them now.
            PlayerState s = STATE.players.computeIfAbsent(player.m_20148_(), k -> new PlayerState(now));
            // Between samples this loop costs one map lookup per player.
            if (now < s.nextSampleTick) continue;
            stateChanged = true;

            // Set before any early continue, so an aborted sample still waits 200–220 ticks; the
            // success and failure branches below overwrite it.
            scheduleNextSample(s, now, 200, false); // retry in 10s if we abort early

            // During the first 600 ticks after worldStartTick no player is sampled further.
            if (isGlobalHushActive(now)) {
                logReject(player, null, "global_hush");
                continue;
            }

            // Profile and environment are refreshed first so cave and mining transitions set react
            // windows and intents before the decays and chooseEvent read them; each decay uses the
            // ticks elapsed since its own last stamp.
            updateProfile(player, s, now);
            updateEnvironment(player, s, now);
            decayFatigue(s, now);
            decayNarrative(s, now);
            regenAlexPresenceBudget(s, now);
            decaySuppressed(s, now);
            decayIntent(s, now);
            // Until the first strip mining trap is marked completed, it is tried before normal
            // selection; when it fires, the sample ends with the longer after-event schedule.
            boolean samplingStabilizedByStripPriority = tryPrioritizeFirstStripMiningTrap(player, s, now, overworldNow);
            if (samplingStabilizedByStripPriority) {
                scheduleNextSample(s, now, 200, true);
                continue;
            }

            // Cave escalation may fire its own event; the regular attempts below still run in the
            // same sample, though an event it started can block non-ambient types through the
            // active-event check.
            tickCaveEscalation(player, s, now);

            // Failed types are excluded for the rest of this sample so each retry picks something
            // else; retries (attempt > 0) bypass the observe, desire, payoff and tier-skip gates.
            Set<EventType> excludedForThisSample = EnumSet.noneOf(EventType.class);
            EventType successfulEvent = null;
            EventType lastFailedEvent = null;
            String lastFailureReason = null;
            int failureCount = 0;

            // Three attempts, the same number as MAX_EVENT_EXECUTION_ATTEMPTS; a null choice ends
            // the loop early because nothing else is eligible or a pacing gate said no.
            for (int attempt = 0; attempt < 3; attempt++) {
                EventType chosen = chooseEvent(player, s, now, excludedForThisSample, attempt > 0);
                if (chosen == null) {
                    break;
                }

                // executeEvent turns exceptions into a failure result, so a throwing controller
                // counts as a failed attempt and is disabled for the rest of the server run.
                ControllerResult result = executeEvent(player, chosen);
                if (result.success) {
                    successfulEvent = chosen;
                    break;
                }

                failureCount++;
                lastFailedEvent = chosen;
                lastFailureReason = result.reason;
                excludedForThisSample.add(chosen);

                // Puts the failed type on a 20–90 second cooldown so later samples do not retry it
                // at once.
                applyFailureBackoff(s, chosen, now);
                AlexHorrorMod.LOGGER.info("[Director] {} -> {} failed: {} (attempt {}/{})",
                        player.m_36316_().getName(),
                        chosen,
                        result.reason,
                        attempt + 1,
                        3);
            }

            // Only one event can succeed per sample, since the loop breaks on the first success.
            if (successfulEvent != null) {
                postEventSuccess(player, s, successfulEvent, now, false);
                // After an event the next sample waits (200 + 0..20) × 1.5, i.e. 300 to 330 ticks.
                scheduleNextSample(s, now, 200, true);
                AlexHorrorMod.LOGGER.info("[Director] {} -> {} (tier {})",
                        player.m_36316_().getName(),
                        successfulEvent,
                        successfulEvent.tier);
            } else if (failureCount > 0) {
                // When every attempt failed, the next sample comes within 120 ticks instead of the
                // 200–220 set earlier; min keeps a sooner time if one was already set.
                s.nextSampleTick = Math.min(s.nextSampleTick, now + 120L);
                AlexHorrorMod.LOGGER.info("[Director] {} all attempts failed ({} tries, last={} reason={})",
                        player.m_36316_().getName(),
                        failureCount,
                        lastFailedEvent == null ? "none" : lastFailedEvent,
                        lastFailureReason == null ? "unknown" : lastFailureReason);
            }
        }

        // Any sample or global timer change marks the saved data dirty so the world save writes
        // it.
        if (stateChanged) {
            flagStateDirty();
        }
    }

    /**
     * Cleans the offline maps: players found online lose their stamps, and players offline for
     * seven real days (or, with no real-time stamp, 12,096,000 ticks of game time) are forgotten
     * entirely. The second pass handles real-time stamps that have no tick partner.
     */
    private static boolean pruneOfflineState(MinecraftServer server, long now, long nowMs) {
        boolean changed = false;
        // Both maps empty means nothing to prune and nothing changed.
        if (STATE.offlineSinceTick.isEmpty() && STATE.offlineSinceRealMs.isEmpty()) {
            return false;
        }

        var it = STATE.offlineSinceTick.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID id = e.getKey();
            long offlineSince = e.getValue();
            // A missing real-time stamp reads as 0, which selects the tick-based fallback below.
            long offlineSinceMs = STATE.offlineSinceRealMs.getOrDefault(id, 0L);

            if (server.m_6846_().m_11259_(id) != null) {
                // Player is online now; clear stale offline marker.
                STATE.offlineSinceRealMs.remove(id);
                it.remove();
                changed = true;
                continue;
            }

            // 604,800,000 ms is 7 × 24 × 3600 × 1000; the tick fallback below applies only when
            // the real-time stamp is missing.
            boolean forgetByRealTime = offlineSinceMs > 0L
                    && (nowMs - offlineSinceMs) >= 604800000L;
            boolean forgetByTickFallback = offlineSinceMs <= 0L
                    && (now - offlineSince) >= 12096000L;
            if (forgetByRealTime || forgetByTickFallback) {
                // Forgetting removes the entire PlayerState, so a returning player starts again
                // with a new joinTick and join grace.
                STATE.players.remove(id);
                removeAllGlimpsesForPlayer(id, server);
                STATE.offlineSinceRealMs.remove(id);
                // Removal goes through the iterator so the map can be changed during the loop.
                it.remove();
                changed = true;
            }
        }

        var realIt = STATE.offlineSinceRealMs.entrySet().iterator();
        while (realIt.hasNext()) {
            var e = realIt.next();
            UUID id = e.getKey();
            // Entries that also have a tick stamp were already decided by the first pass.
            if (STATE.offlineSinceTick.containsKey(id)) {
                continue;
            }

            if (server.m_6846_().m_11259_(id) != null) {
                realIt.remove();
                changed = true;
                continue;
            }

            long offlineSinceMs = e.getValue();
            // Without a tick stamp only the real-time rule applies.
            if ((nowMs - offlineSinceMs) >= 604800000L) {
                STATE.players.remove(id);
                removeAllGlimpsesForPlayer(id, server);
                realIt.remove();
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Adjusts a returning player's state by real time away: seven days or more deletes it;
     * otherwise time the world was not running is shifted out of stored deadlines, absences over
     * 24 hours cool heat, and absences of an hour or more grant a return bonus.
     */
    private static void applyOfflineRecovery(ServerPlayer player, Long offlineSinceTick, long offlineSinceRealMs) {
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return;

        long nowMs = System.currentTimeMillis();
        // Clamped at zero, so a wall clock that moved backwards counts as no absence.
        long offlineMs = Math.max(0L, nowMs - offlineSinceRealMs);
        if (offlineMs >= 604800000L) {
            STATE.players.remove(player.m_20148_());
            removeAllGlimpsesForPlayer(player.m_20148_(), player.m_20194_());
            return;
        }

        float cooling = computeOfflineCooling(offlineMs);
        long nowTick = player.m_9236_().m_46467_();

        // Example: 2 hours away is 7,200,000 ms or 144,000 real ticks; if the world advanced
        // 24,000 ticks meanwhile, 120,000 ticks count as paused and are taken off stored deadlines
        // so they keep their remaining length.
        long realElapsedTicks = offlineMs / 50L;
        // Without a tick stamp the game elapsed time is taken as zero, so the whole real absence
        // counts as paused.
        long gameElapsedTicks = offlineSinceTick == null ? 0L : Math.max(0L, nowTick - offlineSinceTick);
        long pausedTicks = Math.max(0L, realElapsedTicks - gameElapsedTicks);
        if (pausedTicks > 0L) {
            advanceTemporalStateForPausedTime(state, pausedTicks);
        }
        // Heat/pressure is preserved unless the player was away for more than 1 day real time.
        if (cooling > 0.0f) {
            // Cooling is zero for absences up to 24 hours, so shorter breaks keep all heat.
            applyOfflineCooling(state, cooling);
        }

        // Returning after an hour or more grants a small grace period.
        if (offlineMs >= 60L * 60L * 1000L) {
            // max keeps an existing longer bonus; computeDesire adds 0.06 while now is before this
            // tick.
            state.afkReturnBonusUntilTick = Math.max(state.afkReturnBonusUntilTick, nowTick + 6000L);
        }
    }

    /**
     * Maps real absence to a cooling fraction: 0 up to 24 hours, rising linearly to 0.1 at 72
     * hours, then from 0.1 toward 0.3 at seven days, and 1.0 at seven days or more. Example: 48
     * hours gives t = 24/48 = 0.5, cooling 0.05; 120 hours gives t = 48/96 = 0.5, cooling 0.2.
     */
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
            // The band's slope factor is just above 0.2, so the cooling approaches about 0.3 as
            // the absence nears seven days.
            return 0.10f + (Mth.m_14036_(t, 0.0f, 1.0f) * 0.20000002f);
        }
        return 1.0f;
    }

    /**
     * Moves a stored tick earlier by the paused span; zero or negative values mean unset and are
     * returned unchanged so they keep meaning unset.
     */
    private static long shiftPastBy(long value, long ticks) {
        return value > 0L ? value - ticks : value;
    }

    /**
     * Shifts the player's stored absolute deadlines and last-seen ticks back by the paused span,
     * so timers measured against the world clock behave as if the world had kept running while the
     * player was away. Example: nextSampleTick 150,000 with 120,000 paused ticks becomes 30,000,
     * so the player is sampled at once.
     */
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

        // Every cooldown deadline is shifted too, so a cooldown does not last longer because the
        // world was paused.
        for (Cooldown cooldown : state.cooldowns.values()) {
            cooldown.nextAllowedTick = shiftPastBy(cooldown.nextAllowedTick, pausedTicks);
        }
    }

    /**
     * Rebuilds the deque in the same order with every tick shifted; order is preserved, which
     * pruneSignBudgetHistory relies on, and null entries become 0.
     */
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

    /**
     * Scales heat by keep = 1 − cooling: narrative and session counts are floored, fatigue is
     * multiplied, profile scores cool at half the rate, and the oldest history and suppressed
     * entries are trimmed by half the cooling. Example: cooling 0.2 gives keep 0.8, hintCount 3 →
     * floor(2.4) = 2, profileKeep 0.9, and 12 history records lose floor(1.2) = 1.
     */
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
        // removeFirst drops the oldest records, since pushHistory and recordSuppressedOpportunity
        // append at the tail.
        while (trimRecent-- > 0 && !state.recentHistory.isEmpty()) {
            state.recentHistory.removeFirst();
        }

        int trimSuppressed = Mth.m_14143_(state.suppressedHistory.size() * cooling * 0.5f);
        while (trimSuppressed-- > 0 && !state.suppressedHistory.isEmpty()) {
            state.suppressedHistory.removeFirst();
        }
    }

    /**
     * The director only targets players who are alive, pass the two excluded-state checks on the
     * next line, and are in the overworld; every sample, scripted sign start and debug trigger
     * runs this first.
     */
    private static boolean isValidTarget(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;
        if (player.m_5833_() || player.m_7500_()) return false;
        return player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    // ── Profile update ────────────────────────────────────────────────────────

    private static void updateProfile(ServerPlayer player, PlayerState s, long now) {
        // Every score first decays by elapsed ticks / 200 and then gains from this sample's
        // signals, each clamped to 0..10. Example: 220 ticks since the last update removes 1.1
        // from each score before the +0.5 miner or +0.3 traveler gain is added.
        long dt = now - s.profile.lastProfileUpdateTick;
        // A zero or negative gap, such as a stamp from a restored state lying in the future, still
        // applies the decay of one tick.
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
            // Below Y 60 counts as a mining signal regardless of whether the player is actually in
            // a cave.
            s.profile.minerScore = Math.min(10.0f, s.profile.minerScore + 0.5f);
        }

        // Horizontal speed as traveler signal
        if (player.m_20184_().m_165924_() > 0.2) {
            // Horizontal speed above 0.2 blocks per tick at the sampled instant counts as
            // travelling.
            s.profile.travelerScore = Math.min(10.0f, s.profile.travelerScore + 0.3f);
        }
    }

    // ── Environment update ────────────────────────────────────────────────────

    private static void updateEnvironment(ServerPlayer player, PlayerState s, long now) {
        // Refreshes the cached environment flags that canTrigger, computeDesire, cave escalation
        // and the sign context read, and maintains the transition timestamps; the live checks here
        // run once per sample.
        boolean inCave = isInCave(player);
        boolean mining = isMining(player);
        boolean lowSky = hasLowSkyLight(player);
        boolean stoneDense = isStoneDense(player);
        Vec3 currentPos = player.m_20182_();
        double movedSinceLast = 0.0;
        if (s.env.lastSamplePos != null) {
            // Blocks moved since the previous sample, 0 on the first; samples are usually 200–330
            // ticks apart, so the thresholds below are per-sample distances.
            movedSinceLast = s.env.lastSamplePos.m_82554_(currentPos);
        }
        s.env.lastSamplePos = currentPos;
        s.env.lastSampleTick = now;

        // Track cave entry/exit for react delay
        if (inCave != s.env.inCave) {
            // A cave entry or exit opens a 400-tick react window, during which the observe chance
            // drops to 0.22 and desire gains 0.02.
            s.env.inCave = inCave;
            s.reactUntilTick = now + 400L; // ~20 second react delay on transition
            s.reactReason = inCave ? "enter_cave" : "exit_cave";
            if (inCave) {
                s.env.caveEnterTick = now;
                // The entry Y is the reference for depth: computeDesire and the context strings
                // measure depth as entry Y minus current Y.
                s.env.caveEntryY = player.m_20183_().m_123342_();
                s.env.minCaveY = s.env.caveEntryY;
                // Zero marks surface time as not running while underground.
                s.env.surfaceSinceTick = 0L;
                // Strength 2 cannot replace an active strength-3 intent, and an intent of the same
                // kind that is still active is not extended.
                tryLockIntent(s, DirectorIntent.STALK_CAVE, now, "enter_cave", 2);
            } else {
                s.env.caveLastExitTick = now;
                s.env.caveEnterTick = 0L;
                s.env.caveEntryY = 0;
                s.env.minCaveY = 0;
                // Leaving the cave resets the depth markers and starts the surface timer at this
                // tick.
                s.env.surfaceSinceTick = now;
            }
        }

        // Refresh max depth progression while player remains underground.
        if (s.env.inCave) {
            // minCaveY tracks the lowest Y reached during the current cave stay.
            s.env.minCaveY = Math.min(s.env.minCaveY, player.m_20183_().m_123342_());
        }

        if (mining != s.env.mining) {
            // Mining state changes open the same 400-tick react window as cave transitions; a
            // later transition overwrites the earlier reason.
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
            // Covers players who have not entered a cave since the state was created, whose
            // surfaceSinceTick is still 0.
            s.env.surfaceSinceTick = now;
        }

        // Staying within 1.5 blocks on the surface while not mining starts or continues the
        // home-stay timer; any other sample resets it.
        if (!inCave && !mining && movedSinceLast <= 1.5) {
            if (s.env.homeStayStartTick == 0L) {
                s.env.homeStayStartTick = now;
            }
        } else {
            s.env.homeStayStartTick = 0L;
        }

        // Moving at least 4 blocks between samples on the surface starts the explore timer; only a
        // near-still sample (≤ 1 block) clears it, so moderate movement or a cave visit leave it
        // running.
        if (!inCave && movedSinceLast >= 4.0) {
            if (s.env.exploreStartTick == 0L) {
                s.env.exploreStartTick = now;
            }
        } else if (movedSinceLast <= 1.0) {
            s.env.exploreStartTick = 0L;
        }

        // These two flags are replaced each sample; the cave and mining flags above change only on
        // transitions.
        s.env.lowSkyLight = lowSky;
        s.env.stoneDense = stoneDense;
    }

    // ── Fatigue decay ─────────────────────────────────────────────────────────

    private static void decayFatigue(PlayerState s, long now) {
        // Removes 0.25 per elapsed second from total fatigue and half that from each sub-pool.
        // Example: 300 ticks = 15 seconds removes 3.75 from total and 1.875 from alexPresence and
        // ambientOnly, each floored at 0.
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
            // A state with no hints yet has lastHintTick 0, so this only re-zeroes an already zero
            // count once the clock passes 72,000.
            s.narrative.hintCount = 0;
        }
        if (now - s.narrative.lastPressureTick > 72000L) {
            s.narrative.pressureCount = 0;
        }
    }

/**
 * Advances the hint → pressure → manifestation chain for a successful non-ambient event and may
 * lock ESCALATE_PRESENCE; a manifestation spends the build-up by taking one hint, zeroing pressure
 * and clearing the intent.
 */
private static void updateNarrativeOnSuccess(PlayerState state, EventType type, long now) {
    switch (type.role) {
        case HINT -> {
            state.narrative.hintCount++;
            state.narrative.lastHintTick = now;
        }
        case PRESSURE -> {
            state.narrative.pressureCount++;
            state.narrative.lastPressureTick = now;
            // With the count just incremented, this holds unless the stored count was negative, so
            // each pressure event tries a strength-3 ESCALATE_PRESENCE lock.
            if (state.narrative.pressureCount >= 1) {
                tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "pressure_threshold", 3);
            }
        }
        case MANIFESTATION -> {
            state.narrative.lastManifestationTick = now;
            state.narrative.hintCount = Math.max(0, state.narrative.hintCount - 1);
            state.narrative.pressureCount = 0;
            // Clearing lets a cave or mining transition lock a fresh intent right away.
            clearIntent(state, "manifestation");
        }
    }

    // Threshold check: receiving hints opens the path to pressure.
    if (type.role == NarrativeRole.HINT && state.narrative.hintCount >= 2) {
        // Strength 2 takes effect only if no intent is active or the active one is weaker and has
        // held 2400 ticks.
        tryLockIntent(state, DirectorIntent.ESCALATE_PRESENCE, now, "hint_threshold", 2);
    }
}

    /**
     * After a forced cave escalation event, guarantees the chain advanced even if the event's role
     * added nothing: stage 1 ensures at least one more hint than before, stage 2 one more pressure
     * step. Example: hintBefore 0 and an ambient event left hintCount at 0, so it is set to 1 with
     * lastHintTick now.
     */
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
            // Stages 3 and 4 need nothing here because attemptCaveEscalationEventAtStage raises
            // the counts before firing.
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

    /**
     * Refills 0.04 per minute of elapsed ticks, capped at 1.0; at least one tick counts, and a
     * spend of 0.6 from full takes 15 minutes to regain.
     */
    private static void regenAlexPresenceBudget(PlayerState state, long now) {
        long dt = Math.max(1, now - state.alexPresence.lastRegenTick);
        state.alexPresence.lastRegenTick = now;
        float minutes = dt / 1200f;
        float regen = minutes * 0.04f;
        state.alexPresence.budget = Math.min(1.0f, state.alexPresence.budget + regen);
    }

    /**
     * joinTick is set only when a PlayerState is created, so this one-minute grace follows a new
     * or forgotten state rather than every login.
     */
    private static boolean isJoinGraceActive(PlayerState state, long now) {
        return now - state.joinTick < 1200;
    }

    /**
     * worldStartTick below zero means not yet recorded, in which case there is no hush.
     */
    private static boolean isGlobalHushActive(long now) {
        return STATE.worldStartTick >= 0 && now - STATE.worldStartTick < 600;
    }

    /**
     * Silence comes from either the server-wide window set by setSilentForTicks or the player's
     * own window set after events and glimpses.
     */
    private static boolean isSilentActive(PlayerState state, long now) {
        return now < STATE.globalSilentUntilTick || now < state.silentUntilTick;
    }

    /**
     * Caps the requested duration at 72,000 ticks (one hour) and only extends, never shortens, an
     * existing global silence.
     */
    public static void setSilentForTicks(long ticks, long now) {
        long duration = Math.min(ticks, 20 * 60 * 60L);
        STATE.globalSilentUntilTick = Math.max(STATE.globalSilentUntilTick, now + duration);
        flagStateDirty();
    }

    /**
     * Clears only the global window; per-player silence windows keep running.
     */
    public static void clearSilent() {
        STATE.globalSilentUntilTick = 0L;
        flagStateDirty();
    }

    public static void setDebugEnabled(boolean enabled) {
        DEBUG = enabled;
    }

    /**
     * Changes only the flag reported by isAutonomousControllersEnabled; the director's own event
     * choice does not read it.
     */
    public static void setAutonomousControllersEnabled(boolean enabled) {
        AUTONOMOUS_CONTROLLERS_ENABLED = enabled;
    }

    public static boolean isAutonomousControllersEnabled() {
        return AUTONOMOUS_CONTROLLERS_ENABLED;
    }

    /**
     * Compared by enum constant name against the config's disabled list; canTrigger checks this
     * first for every type.
     */
    public static boolean isEventEnabled(String eventName) {
        return !DiscLootConfig.disabledEvents().contains(eventName);
    }

    /**
     * Lets other code request a specific event by enum name. It applies the active-event,
     * incompatibility, cooldown, silence, fatigue and canTrigger gates, but not role, intent, join
     * grace or the random pacing gates; success is bookkept as escalation-forced, which cuts the
     * silence window to 20–30%.
     */
    public static boolean tryMomentEvent(ServerPlayer player, String eventName) {
        EventType type;
        try {
            // An unknown name returns false instead of throwing.
            type = EventType.valueOf(eventName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        PlayerState state = STATE.players.get(player.m_20148_());
        // A player without a state, i.e. never seen by a sample or sign hook, cannot receive
        // moment events.
        if (state == null) return false;
        long now = player.m_9236_().m_46467_();
        if (isActiveEventBlocking(state, type, now) || isIncompatibleWithActive(state, type, now)) return false;
        if (!isCooldownReady(state, type, now)) return false;
        if (!SILENCE_BYPASS.contains(type) && isSilentActive(state, now)) return false;
        // Unlike chooseEvent, the fatigue tier check applies here to ambient types and whispering
        // spirits as well.
        if (!isTierAllowed(state, type.tier) || !canTrigger(player, type, state, now)) return false;
        ControllerResult result = executeEvent(player, type);
        // A failed request backs the type off for 20–90 seconds, as in regular sampling.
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

    /**
     * Clears an expired active event as a side effect and reports true only for a non-ambient one
     * still running.
     */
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

    /**
     * Ends the crawling tunnel's active block early; a different active event is left untouched.
     */
    public static void completeCrawlingTunnel(ServerPlayer player) {
        if (player == null) return;
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null || state.activeEvent != EventType.CRAWLING_TUNNEL) return;
        state.activeEvent = null;
        state.activeEventExpiresTick = 0;
        flagStateDirty();
    }

    /**
     * Multi-line snapshot of one player's director state plus shared sign, silence and cave laugh
     * state; nothing is changed by reading it.
     */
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
            // Only cooldowns still in the future are listed.
            if (entry.getValue().nextAllowedTick > player.m_9236_().m_46467_()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue().nextAllowedTick).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Manual trigger that still needs canTrigger but skips cooldown, fatigue and postEventSuccess,
     * so it leaves no cooldown, history or silence behind.
     */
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

    /**
     * Calls the glimpse spawner directly with the visible-spot search enabled, skipping canTrigger
     * and the presence budget; the glimpse caps still apply, and tickGlimpses later applies the
     * seen or unseen outcome as usual.
     */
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

/**
 * Calls the tree peek spawner directly, skipping canTrigger; the glimpse caps still apply inside.
 */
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

/**
 * Calls the hard cut directly, skipping canTrigger; the server-wide cooldown is still checked
 * inside, and the target may be any qualifying player in the level.
 */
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

    /**
     * Convenience form with no exclusions and all pacing gates active.
     */
    private static EventType chooseEvent(ServerPlayer player, PlayerState state, long now) {
        return chooseEvent(player, state, now, EnumSet.noneOf(EventType.class), false);
    }

    /**
     * Filters every event through the gates, buckets survivors by tier, then decides: a forced
     * SIGN_LISTENING roll, showcase mode, retry mode (highest non-empty tier), or the normal path
     * of observe roll, desire roll, suppressed payoff and tier skipping. null means no event; the
     * observe, desire and silence paths also record a suppressed opportunity that later lowers
     * that type's weight and may lock an intent.
     */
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
        // The role gate runs before the others, so a type not yet unlocked by the narrative chain
        // is rejected whatever its cooldown.
        if (!isRoleAllowed(state, type, now)) {
            logReject(player, type, "role_gate");
            continue;
        }
        // Showcase mode skips the intent block so unseen events are not held back by the current
        // intent.
        if (!isCreatorShowcaseEnabled() && !isIntentAllowed(state, type, now)) {
            logReject(player, type, "intent_block");
            continue;
        }
        // Checked before incompatibility because it rejects every non-ambient type while any event
        // is active.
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
        // Only the five listed ambient types may fire during silence.
        if (!SILENCE_BYPASS.contains(type) && isSilentActive(state, now)) {
            logReject(player, type, "silent");
            continue;
        }
        // Ambient types and whispering spirits are exempt from the fatigue ceiling.
        if (type != EventType.WHISPERING_SPIRITS && !type.ambient && !isTierAllowed(state, type.tier)) {
            logReject(player, type, "fatigue");
            continue;
        }
        // canTrigger is last, so its world and controller checks only run for types that passed
        // the state gates.
        if (!canTrigger(player, type, state, now)) {
            logReject(player, type, "canTrigger=false");
            continue;
        }
        // A tier outside 1–3 lands in the tier 0 bucket.
        switch (type.tier) {
            case 3 -> tier3.add(type);
            case 2 -> tier2.add(type);
            case 1 -> tier1.add(type);
            default -> tier0.add(type);
        }
    }


    // --- ambient SIGN_LISTENING gate ---
    if (tier0.contains(EventType.SIGN_LISTENING)) {
        // A ready listening sign is returned before any other choice with probability 0.90 for one
        // player online, down to 0.68 for four or more; otherwise it stays in tier 0 for the
        // normal pick.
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

    // In showcase mode all eligible types compete in one pick and the observe, desire and skip
    // gates are not applied.
    if (isCreatorShowcaseEnabled() && hasCandidates) {
        List<EventType> showcaseCandidates = getShowcaseCandidates(tier3, tier2, tier1, tier0);
        if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] {} showcase pick from {} eligible events", player.m_36316_().getName(), showcaseCandidates.size());
        return weightedShowcasePick(player, state, showcaseCandidates, now);
    }

    // Retries after a failed attempt take the highest non-empty tier directly so a failure does
    // not fall back into another random silence.
    if (bypassPacingGates) {
        List<EventType> chosenList = chooseHighestAvailableTierList(tier3, tier2, tier1, tier0);
        if (chosenList == null || chosenList.isEmpty()) {
            return null;
        }
        int tier = chosenList.get(0).tier;
        logTierChosen(player, tier, chosenList.size());
        return weightedPick(player, state, chosenList, now);
    }

    // Observe chance: 0.35, or 0.22 inside the react window; an active intent with aligned
    // candidates lowers it by 0.2 (floor 0.05), one without raises it by 0.2 (cap 0.95). Example:
    // react window plus aligned intent gives max(0.05, 0.02) = 0.05.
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
            // The suppressed record uses the highest non-empty tier so the held-back opportunity
            // reflects the strongest available event.
            recordSuppressedOpportunity(player, state, pickSuppressionList(tier3, tier2, tier1, tier0), now, "observe" + (inReactWindow ? "(" + state.reactReason + ")" : ""));
        }
        logReject(player, null, "observe" + (inReactWindow ? "(" + state.reactReason + ")" : ""));
        return null;
    }

    // Desire is the probability that this sample fires at all; see computeDesire for the parts.
    float desire = computeDesire(player, state, now);

    if (isIntentActive(state, now) && hasIntentAlignedCandidates(state, now, tier3, tier2, tier1, tier0)) {
        // The +0.03 intent bonus can lift desire up to 0.2 but not beyond.
        desire = Math.min(0.2f, desire + 0.03f);
    }
    // The sample passes only when the roll is at most desire, so with desire in 0.02–0.2 at most
    // one sample in five gets past this gate.
    if (STATE.rng.nextFloat() > desire) {
        if (hasCandidates) {
            recordSuppressedOpportunity(player, state, pickSuppressionList(tier3, tier2, tier1, tier0), now, "desire_gate");
        }
        logReject(player, null, "desire_gate");
        return null;
    }

    // A payoff returns an older suppressed type directly, bypassing tier skipping and weights.
    EventType payoff = tryPayoffSuppressed(player, state, now, tier3, tier2, tier1, tier0);
    if (payoff != null) return payoff;

    TierChoice choice = chooseTierWithSkipping(player, tier3, tier2, tier1, tier0);
    if (choice == null) return null;
    // A silence result from tier skipping is recorded as suppressed and ends the sample without an
    // event.
    if (choice.suppressed != null && !choice.suppressed.isEmpty()) {
        recordSuppressedOpportunity(player, state, choice.suppressed, now, choice.suppressReason);
        return null;
    }
    List<EventType> chosenList = choice.chosen;
    if (chosenList == null || chosenList.isEmpty()) {
        return null; // no valid tier/candidates
    }
    // Each list holds one tier only, so the first element's tier names the list.
    int tier = chosenList.get(0).tier;
    logTierChosen(player, tier, chosenList.size());
    return weightedPick(player, state, chosenList, now);
}

    private static boolean isCreatorShowcaseEnabled() {
        return com.example.alexhorror.config.DiscLootConfig.creatorShowcaseEnabled();
    }

    /**
     * Concatenated highest tier first; the order matters only for the cumulative scan and its
     * last-element fallback.
     */
    private static List<EventType> getShowcaseCandidates(List<EventType> tier3, List<EventType> tier2,
                                                         List<EventType> tier1, List<EventType> tier0) {
        List<EventType> all = new ArrayList<>();
        all.addAll(tier3);
        all.addAll(tier2);
        all.addAll(tier1);
        all.addAll(tier0);
        return all;
    }

    /**
     * Roulette selection: a roll in [0, total) returns the first type whose running sum reaches
     * it, and the last candidate covers float rounding; the weights are computed twice and match
     * because nothing changes in between.
     */
    private static EventType weightedShowcasePick(ServerPlayer player, PlayerState state, List<EventType> candidates, long now) {
        float totalWeight = 0.0f;
        for (EventType type : candidates) {
            totalWeight += getShowcaseWeight(state, type, now);
        }
        // An empty list or all-zero weights yield no pick.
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

    /**
     * An unseen showcase type gets max(weight, 0.5) × 20. Example: an unseen MISSING_FAVORITE_ITEM
     * with weight 0.18 becomes 0.5 × 20 = 10, far above seen types near 1.0.
     */
    private static float getShowcaseWeight(PlayerState state, EventType type, long now) {
        float weight = getAdjustedWeight(state, type, now);
        if (isShowcaseEvent(type) && !state.seenShowcaseEvents.contains(type)) {
            weight = Math.max(0.5f, weight) * 20.0f;
        }
        return weight;
    }

    /**
     * The three ambient sound types are not counted as showcase events and never enter
     * seenShowcaseEvents.
     */
    private static boolean isShowcaseEvent(EventType type) {
        return type != EventType.CAVE_AMBIANCE_SOUND
                && type != EventType.ALEX_SUDDEN_BREATH
                && type != EventType.ALEX_BREATHING_SOUND;
    }
    /**
     * Returns the first non-empty list from tier 3 down, or null when all are empty.
     */
    private static List<EventType> chooseHighestAvailableTierList(List<EventType> tier3, List<EventType> tier2,
                                                                  List<EventType> tier1, List<EventType> tier0) {
        if (!tier3.isEmpty()) return tier3;
        if (!tier2.isEmpty()) return tier2;
        if (!tier1.isEmpty()) return tier1;
        if (!tier0.isEmpty()) return tier0;
        return null;
    }

    /**
     * Result of tier skipping: either the chosen list, or a suppressed list with its reason; each
     * factory sets only one of them.
     */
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

    /**
     * Walks the tiers from 3 down; each non-empty tier is kept unless a skip roll passes (0.40,
     * 0.35, 0.20), and a passed skip has a further 0.25 chance of silence, which suppresses that
     * tier. Example with only tiers 3 and 1: tier 3 chosen 0.6, silenced 0.1, and in the remaining
     * 0.3 tier 1 is chosen with 0.8.
     */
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
        // Reached when every list is empty or the lower tiers are empty after skips.
        return null;
    }

    private static boolean rollSkip(float chance) {
        return STATE.rng.nextFloat() < chance;
    }

    private static boolean rollSilence() {
        // 25% chance to return nothing (silence)
        return STATE.rng.nextFloat() < 0.25f;
    }

    /**
     * Builds this sample's event probability: the 0.09 base scaled by session age, plus bonuses
     * for isolation, night, cave depth and time, playstyle, narrative state, react window and
     * return from AFK, then damped by events this session, scaled by the intensity preset and
     * clamped to 0.02–0.20.
     */
    private static float computeDesire(ServerPlayer player, PlayerState state, long now) {
        float desire = 0.09f;

        long sessionTicks = Math.max(1L, now - state.joinTick);
        float sessionMinutes = sessionTicks / 1200f;
        // Example: 6 minutes into a session gives 6/30 = 0.2, clamped to 0.35, so the base becomes
        // 0.0315; after 30 minutes it stays 0.09.
        float sessionFactor = Mth.m_14036_(sessionMinutes / 30.0f, 0.35f, 1.0f); // ramps up over the first 30 minutes
        desire *= sessionFactor;

        boolean inCave = state.env.inCave;
        // Isolation is judged live within 32 blocks by the world context helper.
        boolean isolated = isPlayerIsolated(player, 32.0);

        // Time in the current cave stay or on the surface; 0 when the stamp is unset.
        long caveStateTicks = state.env.caveEnterTick > 0 ? Math.max(0, now - state.env.caveEnterTick) : 0L;
        long surfaceStateTicks = state.env.surfaceSinceTick > 0 ? Math.max(0, now - state.env.surfaceSinceTick) : 0L;

        // Isolation bonus
        float isolationBonus = 0.0f;
        if (isolated) {
            float base = 0.03f;
            long stateTicks = inCave ? caveStateTicks : surfaceStateTicks;
            float stateMinutes = stateTicks / 1200f;
            // Example: isolated on the surface for 30 minutes gives a duration factor of 1.5,
            // bonus 0.045; from 47 minutes the product passes 0.07 and is capped there.
            float duration = Mth.m_14036_(stateMinutes / 20.0f, 1.0f, 2.5f);
            isolationBonus = Math.min(0.07f, base * duration);
        }

        // Night bonus
        float nightBonus = 0.0f;
        if (isNight(player)) {
            if (isolated) {
                // Night counts most when isolated in a cave (0.06), less when isolated outside
                // (0.04), and barely when others are near (0.01).
                nightBonus = inCave ? 0.06f : 0.04f;
            } else {
                nightBonus = 0.01f;
            }
        }

        float caveBonus = 0.0f;
        if (inCave) {
            // Depth below the cave entry point, not absolute Y; standing above the entry counts as
            // 0.
            int depthDelta = Math.max(0, state.env.caveEntryY - player.m_20183_().m_123342_());
            float caveMinutes = caveStateTicks / 1200f;

            float depthFactor = Mth.m_14036_(depthDelta / 30.0f, 0.0f, 1.0f);   // depth below cave entry, up to 30 blocks
            float durationFactor = Mth.m_14036_(caveMinutes / 15.0f, 0.0f, 1.0f); // up to 15 minutes
            // Example: 15 blocks down after 10 minutes gives 0.05 × 0.5 × 0.667 ≈ 0.017, and 0.025
            // if isolated.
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
        // Only a dominant score above 3 counts; ties favour miner, then traveler, then base
        // dweller, and an explorer-dominant profile gets no bonus.
        if (dominantScore > 3.0f) {
            if (miner >= explorer && miner >= traveler && miner >= baseDweller) {
                if (inCave) profileBonus = 0.02f;
            } else if (traveler >= miner && traveler >= explorer && traveler >= baseDweller) {
                if (!inCave && isolated) profileBonus = 0.02f;
            } else if (baseDweller >= miner && baseDweller >= explorer && baseDweller >= traveler) {
                if (state.env.homeStayStartTick > 0) {
                    // The base-dweller bonus grows with the current home stay, reaching 0.02 after
                    // 30 minutes.
                    float homeMins = Math.max(0, now - state.env.homeStayStartTick) / 1200f;
                    float homeFactor = Mth.m_14036_(homeMins / 30.0f, 0.0f, 1.0f);
                    profileBonus = 0.02f * homeFactor;
                }
            }
        }

        // Narrative state bonus
        float narrativeBonus = 0.0f;
        if (state.narrative.hintCount > 0) {
            // 0.015 per hint, capped at 0.04, which three hints already reach.
            narrativeBonus += Math.min(0.04f, state.narrative.hintCount * 0.015f);
        }
        if (state.narrative.pressureCount > 0) {
            narrativeBonus += 0.02f;
        }
        // After a manifestation, desire drops slightly for a while
        if (state.narrative.lastManifestationTick > 0) {
            // Within 6000 ticks of a manifestation the narrative bonus drops by 0.03 and can go
            // negative.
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

        // Example: 4 events this session gives 1/(1 + 0.6) = 0.625; from 5 events on the 0.6 floor
        // holds.
        float sessionDamping = (float) (1.0 / (1.0 + state.sessionEventsCount * 0.15f));
        sessionDamping = Mth.m_14036_(sessionDamping, 0.6f, 1.0f);
        desire *= sessionDamping;

        // The preset multiplier applies after damping, so NIGHTMARE's ×2 can push the sum past
        // 0.2, where the clamp stops it.
        float presetMultiplier = getDesirePresetMultiplier();
        desire *= presetMultiplier;

        return Mth.m_14036_(desire, 0.02f, 0.20f);
    }

    private static boolean isNight(ServerPlayer player) {
        if (player.m_9236_() instanceof ServerLevel level) {
            // Day time modulo 24,000 at 13,000 or later counts as night until the cycle wraps to
            // 0.
            long timeOfDay = level.m_46468_() % 24000L;
            return timeOfDay >= 13000L;
        }
        return false;
    }

    /**
     * HINT is always allowed; PRESSURE needs the preset's hint count; MANIFESTATION also needs one
     * pressure and 3600 ticks since the last manifestation, which a state with
     * lastManifestationTick 0 meets once the clock passes 3600.
     */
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

    /**
     * Unknown preset names give the neutral 1.0.
     */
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
        // An unexpired active event blocks every non-ambient type; an expired one is cleared when
        // read, so active events expire lazily on the next check.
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
        // Only the active event's set is consulted; the candidate's own set is not.
        Set<EventType> blocked = INCOMPATIBLE.get(state.activeEvent);
        return blocked != null && blocked.contains(type);
    }

    /**
     * Example: base 200 with jitter 13 after an event gives (200 + 13) × 1.5 = 319 ticks to the
     * next sample.
     */
    private static void scheduleNextSample(PlayerState state, long now, int baseInterval, boolean afterEvent) {
        int jitter = STATE.rng.nextInt(21); // 0..20 ticks
        float multiplier = afterEvent ? 1.5f : 1.0f;
        state.nextSampleTick = now + (long) ((baseInterval + jitter) * multiplier);
    }

    /**
     * A distant glimpse needs 6000 ticks since the last presence spend, a budget of at least 0.6
     * and two hints; it reads the state map itself, so a player without state fails.
     */
    private static boolean canTriggerAlexPresence(ServerPlayer player) {
        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return false;
        long now = player.m_9236_().m_46467_();
        if (now - state.alexPresence.lastPresenceTick < 6000) return false;
        if (state.alexPresence.budget < 0.6f) return false;
        return state.narrative.hintCount >= 2;
    }

    /**
     * Keys are the active event and values are what it blocks; where both directions should hold,
     * both pairs are listed, as with the three-way set among SKY_TELEPORT, HORROR_SUMMON and
     * MASSIVE_NULL_EVENT.
     */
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

    /**
     * One entry of recentHistory, newest at the tail; getAdjustedWeight reads the type, and the
     * other fields are saved with it.
     */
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

    /**
     * An event the director could have fired but held back, with when and why; for 36,000 ticks it
     * lowers that type's weight, and after 2400 ticks it can be paid off.
     */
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


    /**
     * Merges into any set already present for the key, so a key may be listed more than once.
     */
    private static void addIncompatible(Map<EventType, Set<EventType>> map, EventType key, EventType... incompatible) {
        Set<EventType> set = map.computeIfAbsent(key, k -> EnumSet.noneOf(EventType.class));
        set.addAll(List.of(incompatible));
    }


    /**
     * Higher tiers need lower fatigue: tier 3 at most 2.5, tier 2 at most 4, tier 1 at most 6,
     * others at most 8. Example: a tier 2 then a tier 1 event leave fatigue 3, blocking tier 3
     * until 0.5 has decayed, 2 seconds at 0.25 per second.
     */
    private static boolean isTierAllowed(PlayerState state, int tier) {
        float weight = state.fatigue.total;
        return switch (tier) {
            case 1 -> weight <= 6.0F;
            case 2 -> weight <= 4.0F;
            case 3 -> weight <= 2.5F;
            default -> weight <= 8.0F;
        };
    }

    /**
     * Same roulette as the showcase pick, over getAdjustedWeight; returns null when all weights
     * sum to zero or less.
     */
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

    /**
     * Multiplies the base weight by ×0.25 if it was the last event, ×0.5 if it appears twice in
     * history, ×0.4 per suppression within 36,000 ticks, and under an active intent ×1.6 if
     * aligned or ×0.25 if neither aligned nor ambient. Example: GHOST_MINING 0.75, last event,
     * twice in history, suppressed once, OBSERVE_MINING active: 0.75 × 0.25 × 0.5 × 0.4 × 1.6 =
     * 0.06.
     */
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
        // The count includes the last event, so a type that was last and appears twice gets both
        // penalties.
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
            // Example: two suppressions in the window give 0.4² = 0.16.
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

    /**
     * Highest non-empty tier, the same order chooseHighestAvailableTierList uses.
     */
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

    /**
     * Picks one representative from the pool by adjusted weight, skips it if the same type was
     * recorded within 1200 ticks, appends it, may lock an intent from it, and trims the history to
     * 24 entries, oldest first.
     */
    private static void recordSuppressedOpportunity(ServerPlayer player, PlayerState state, List<EventType> pool,
                                                    long now, String reason) {
        if (pool == null || pool.isEmpty()) {
            return;
        }
        EventType candidate = pickSuppressedCandidate(state, pool, now);
        if (candidate == null) {
            return;
        }
        // Duplicates within 1200 ticks are dropped so one blocked type does not stack ×0.4
        // penalties several times per minute.
        if (isSuppressedDuplicate(state, candidate, now)) {
            return;
        }
        state.suppressedHistory.addLast(new SuppressedOpportunity(candidate, now, reason));
        // The intent lock runs even before trimming, so an entry that is trimmed right away can
        // still have set an intent.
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

    /**
     * Scans the whole history; any entry of the type no older than 1200 ticks counts.
     */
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

    /**
     * With chance 0.05, or 0.15 under an active intent, returns the oldest suppressed type at
     * least 2400 ticks old that is a candidate in this sample.
     */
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
        // The roll must be at most payoffChance to continue, so most samples skip the payoff.
        if (STATE.rng.nextFloat() > payoffChance) {
            return null;
        }
        EnumSet<EventType> candidates = EnumSet.noneOf(EventType.class);
        candidates.addAll(tier3);
        candidates.addAll(tier2);
        candidates.addAll(tier1);
        candidates.addAll(tier0);

        // Iterating from the head finds the oldest qualifying opportunity first.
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

    /**
     * With a non-positive total it returns the first pool entry instead of null, so a non-empty
     * pool always yields a candidate to record.
     */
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

    /**
     * Drops entries older than 36,000 ticks from the head, stopping at the first younger one; this
     * works because entries are appended in tick order.
     */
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

    /**
     * An intent counts only while now is at or before its end tick.
     */
    private static boolean isIntentActive(PlayerState state, long now) {
        return state.intent != DirectorIntent.NONE && now <= state.intentUntilTick;
    }

    /**
     * Clears an expired intent, so a new lock from any strength can replace it.
     */
    private static void decayIntent(PlayerState state, long now) {
        if (state.intent == DirectorIntent.NONE) {
            return;
        }
        if (now > state.intentUntilTick) {
            clearIntent(state, "expired");
        }
    }

    /**
     * The event types each intent favours; NONE aligns with everything so it never penalises. The
     * same lists drive the ×1.6 and ×0.25 weights, the chooseEvent filter and the silence window's
     * ×0.8 or ×1.2.
     */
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

    /**
     * While an intent is active, non-ambient types outside its list are filtered out.
     */
    private static boolean isIntentAllowed(PlayerState state, EventType type, long now) {
        if (!isIntentActive(state, now)) {
            return true;
        }
        if (type.ambient) {
            return true;
        }
        return isIntentAligned(state.intent, type);
    }

    /**
     * True if any candidate in any tier is aligned with the active intent; false without an active
     * intent.
     */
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

    /**
     * Locks an intent for 6000–18,000 ticks. Re-locking the same active intent does nothing, so it
     * is not extended; a different intent replaces an active one only if it is stronger and the
     * current one has held 2400 ticks. Example: STALK_CAVE strength 2 from tick 10,000;
     * ESCALATE_PRESENCE strength 3 is refused at 11,000 and accepted at 12,400.
     */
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
        // nextInt(12001) gives 0 to 12,000, so the duration ends between 6000 and 18,000 ticks.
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

    /**
     * Resets all four intent fields so isIntentActive and the override rule start from a clean
     * slate.
     */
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

    /**
     * Maps a suppressed tier 2+ type, or either mining type, to the intent that favours it and
     * locks it at strength 3; a type with no mapping locks WAIT_FOR_ISOLATION when someone is
     * within 32 blocks.
     */
    private static void maybeLockIntentFromSuppressed(ServerPlayer player, PlayerState state, EventType suppressed, long now, String reason) {
        if (suppressed == null) {
            return;
        }
        // Other suppressed types below tier 2 do not steer intent.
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

    /**
     * Sends the sound packet only to this player's connection at their position, so other players
     * do not hear it; the seed comes from the level's random source.
     */
    private static void playSoundForPlayer(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch) {
        player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound), source, player.m_20185_(), player.m_20186_(), player.m_20189_(), volume, pitch, player.m_9236_().f_46441_.m_188505_()));
    }

    /**
     * Same as playSoundForPlayer but at a chosen position, still heard only by this player.
     */
    private static void playSoundAtPos(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        player.f_8906_.m_9829_(new ClientboundSoundPacket(BuiltInRegistries.f_256894_.m_263177_(sound), source, x, y, z, volume, pitch, player.m_9236_().f_46441_.m_188505_()));
    }

    /**
     * Ticks of cave time for stages 1–4 per preset; the default 4800/12,000/18,000/24,000 is 4,
     * 10, 15 and 20 minutes.
     */
    private static long[] getCaveEscalationThresholds() {
        return switch (DiscLootConfig.horrorIntensity()) {
            case "CALM" -> new long[]{6000L, 15000L, 22000L, 36000L};
            case "INTENSE" -> new long[]{2400L, 6000L, 10800L, 15600L};
            case "NIGHTMARE" -> new long[]{1200L, 3600L, 6000L, 9600L};
            default -> new long[]{4800L, 12000L, 18000L, 24000L};
        };
    }

    /**
     * INTENSE and NIGHTMARE unlock pressure after one hint, other presets after two.
     */
    private static int getHintsRequiredForPressure() {
        return switch (DiscLootConfig.horrorIntensity()) {
            case "INTENSE", "NIGHTMARE" -> 1;
            default -> 2;
        };
    }

    /**
     * Forces events the longer a player stays underground: cave time maps to a stage through the
     * preset thresholds, and each newly reached stage fires one event from that stage's pool, at
     * most once per 1200 ticks. Stage 4 may repeat after half its threshold; leaving the cave
     * resets the stage.
     */
    private static void tickCaveEscalation(ServerPlayer player, PlayerState state, long now) {
        if (!state.env.inCave) {
            state.caveEscalationStage = 0;
            return;
        }

        // A cave state with no entry tick waits for a fresh transition before escalating.
        if (state.env.caveEnterTick <= 0L) {
            return;
        }

        long caveTimeTicks = Math.max(0L, now - state.env.caveEnterTick);
        long[] thresholds = getCaveEscalationThresholds();

        long minGapTicks = 1200L;
        // The last-forced tick is only set when an event fires, so failed attempts retry on the
        // next sample.
        if (now - state.caveEscalationLastForcedTick < minGapTicks) {
            return;
        }

        int targetStage;
        // Only the highest reached stage is tried; if cave time jumps past two thresholds between
        // samples, the lower stage's pool is not replayed.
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

        // A stage already fired is not fired again, except stage 4, which repeats under the gap
        // rule below.
        if (targetStage == state.caveEscalationStage && targetStage < 4) {
            return;
        }

        // The final stage may repeat, but only after half its threshold has passed
        if (targetStage == 4 && state.caveEscalationStage >= 4) {
            // Example: with the default preset, stage 4 at 24,000 ticks repeats only after another
            // 12,000.
            long repeatGap = thresholds[3] / 2L;
            if (now - state.caveEscalationLastForcedTick < repeatGap) {
                return;
            }
        }

        boolean fired = attemptCaveEscalationEventWithFallback(player, state, now, targetStage);
        if (fired) {
            // max keeps the stage from moving backwards when a fallback stage fired.
            state.caveEscalationStage = Math.max(state.caveEscalationStage, targetStage);
            state.caveEscalationLastForcedTick = now;
        }
    }

    /**
     * Until stripMiningTrapTriggered is set, every sample tries STRIP_MINING_TRAP before normal
     * selection, ignoring cooldown, silence, role, intent, join grace and fatigue; only an active
     * or incompatible event and canTrigger stop it. The flag is set by
     * markStripMiningTrapCompleted, not here.
     */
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

        // canTrigger also applies the config disable list and the broken-event set.
        if (!canTrigger(player, EventType.STRIP_MINING_TRAP, state, now)) {
            return false;
        }

        ControllerResult result = executeEvent(player, EventType.STRIP_MINING_TRAP);
        if (!result.success) {
            // A failure still records a 20–90 second backoff for the regular selection.
            applyFailureBackoff(state, EventType.STRIP_MINING_TRAP, now);
            return false;
        }

        // Counted as escalation-forced, so its silence window is cut to 20–30%.
        postEventSuccess(player, state, EventType.STRIP_MINING_TRAP, now, true);
        // The day number is world age / 24,000 + 1; 360,000 ticks marks the end of day 15.
        AlexHorrorMod.LOGGER.info("[Director] prioritized first STRIP_MINING_TRAP for {} at worldDay={} deadlineStatus={}",
                player.m_36316_().getName(),
                (worldAgeTicks / 24000L) + 1L,
                worldAgeTicks <= 360000L ? "within_first_15_days" : "overdue");
        return true;
    }

    /**
     * Creates a state if needed so the completion flag sticks even before the player's first
     * sample.
     */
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

    /**
     * Stages 1–3 try only their own pool; stage 4 falls back to the stage 3 and then stage 2 pools
     * when none of its events can fire.
     */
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

    /**
     * Event pools per escalation stage; stage 1 mixes ambient sounds with low-tier events, stage 4
     * and beyond hold the heaviest ones.
     */
    private static EventType[] getCaveEscalationPool(int stage) {
        switch (stage) {
            case 1:
                return new EventType[]{
                    EventType.CAVE_AMBIANCE_SOUND,
                    EventType.ALEX_SUDDEN_BREATH,
                    EventType.FOOTSTEPS_BEHIND,
                    EventType.CAVE_CRY,
                    EventType.GHOST_MINING,
                    EventType.SIGN_AMBIENT
                };
            case 2:
                return new EventType[]{
                    EventType.GHOST_MINING,
                    EventType.DOOR_KNOCK,
                    EventType.VOICE_ECHO,
                    EventType.INVISIBLE_PUSH,
                    EventType.CAVE_CRY
                };
            case 3:
                return new EventType[]{
                    EventType.BEHIND_YOU,
                    EventType.RIGHT_BEHIND_YOU,
                    EventType.DEFORMED_ALEX_REACH,
                    EventType.ALEX_BOLT,
                    EventType.CRAWLING_TUNNEL,
                    EventType.THEY_ARE_WATCHING_T2,
                    EventType.STALKER,
                    EventType.FAKE_PLAYER
                };
            default:
                // Stage 4 and above.
                return new EventType[]{
                    EventType.NECK_SNAP,
                    EventType.THEY_ARE_WATCHING_T3,
                    EventType.HORROR_SUMMON
                };
        }
    }

    /**
     * Shuffles the stage's pool and fires the first candidate that is off cooldown, compatible and
     * passes canTrigger, ignoring silence, fatigue, role and the active-event block; stages 3 and
     * above first raise hints and pressure to the manifestation thresholds.
     */
    private static boolean attemptCaveEscalationEventAtStage(ServerPlayer player, PlayerState state, long now, int targetStage, int stageToTry) {
        EventType[] pool = getCaveEscalationPool(stageToTry);
        List<EventType> candidates = new ArrayList<>(List.of(pool));
        // Seeding with now + stage × 31 makes the order fixed for a given tick and stage; a new
        // Random is created for each call.
        Collections.shuffle(candidates, new Random(now + stageToTry * 31L));

        // Higher stages skip the hint/pressure build-up.
        if (stageToTry >= 3) {
            // The counts are raised before firing so the forced event's own narrative update
            // starts from the unlocked state.
            int hintsRequired = getHintsRequiredForPressure();
            if (state.narrative.hintCount < hintsRequired) {
                state.narrative.hintCount = hintsRequired;
                state.narrative.lastHintTick = now;
            }
            if (state.narrative.pressureCount < 1) {
                state.narrative.pressureCount = 1;
                state.narrative.lastPressureTick = now;
            }
        }

        for (EventType type : candidates) {
            if (!isCooldownReady(state, type, now)) {
                continue;
            }
            if (isIncompatibleWithActive(state, type, now)) {
                continue;
            }
            if (!canTrigger(player, type, state, now)) {
                // A type whose precondition fails is backed off 30–60 seconds so the next
                // escalation skips it.
                applyEscalationFailureBackoff(state, type, now);
                continue;
            }
            // Counts before execution let applyEscalationNarrativeProgress check whether the event
            // itself advanced them.
            int hintBefore = state.narrative.hintCount;
            int pressureBefore = state.narrative.pressureCount;
            ControllerResult result = executeEvent(player, type);
            if (result.success) {
                postEventSuccess(player, state, type, now, true);
                // Runs after postEventSuccess so the guarantee applies on top of whatever the
                // event's role already added.
                applyEscalationNarrativeProgress(state, now, stageToTry, hintBefore, pressureBefore);
                if (stageToTry == targetStage) {
                    AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} fired {} for {}", targetStage, type, player.m_36316_().getName());
                } else {
                    AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} fallback_stage={} fired {} for {}", targetStage, stageToTry, type, player.m_36316_().getName());
                }
                return true;
            }
            applyEscalationFailureBackoff(state, type, now);
        }

        return false;
    }

    /**
     * Runs the event. On an exception or linkage error the event is recorded as broken,
     * logged, and the player is told via chat with a [Click here to send a report] link.
     */
    private static ControllerResult executeEvent(ServerPlayer player, EventType type) {
        // Only this guard catches errors from controllers; callers rely on it to turn every
        // failure into a result.
        try {
            return executeEventUnguarded(player, type);
        } catch (Exception | LinkageError e) {
            // Once listed, canTrigger rejects the type until the set is emptied on server stop.
            BROKEN_EVENTS.add(type);
            AlexHorrorMod.LOGGER.error("[Director] {} failed with an error and is off until restart (player={})",
                    type, player.m_36316_().getName(), e);
            // The clickable part of the chat message below runs this command for the player.
            String report = "/alexreport " + type.name() + " stopped working";
            player.m_213846_(
                Component.m_237113_("Something in The Other Alex went wrong (" + type.name() + "), so that event is turned off for now. ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("[Click here to send a report]")
                        .m_130938_(style -> style
                            .m_131140_(ChatFormatting.AQUA)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, report))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Sends your game log to NightOwlDev, the developer")))))
            );
            // Counts as a normal failure for the caller, which then applies the usual backoff.
            return ControllerResult.failure("EVENT_ERROR");
        }
    }

    /** The actual dispatch, wrapped by executeEvent above. */
    private static ControllerResult executeEventUnguarded(ServerPlayer player, EventType type) {
        // Each type maps to one controller call; the two sign types share one trigger, and the
        // three sound types are played here directly.
        switch (type) {
            case GHOST_MINING: return GhostMiningController.forceEventForPlayer(player);
            case MIRRORED_MINING: return MirroredMiningController.forceTrigger(player);
            case BEHIND_YOU: return BehindYouController.triggerBehindYou(player);
            case RIGHT_BEHIND_YOU: return RightBehindYouController.forceTrigger(player);
            case DEFORMED_ALEX_REACH: return DeformedAlexController.triggerReach(player);
            case ALEX_BOLT: return AlexBoltController.forceTrigger(player);
            case CRAWLING_TUNNEL: return CrawlingTunnelController.trigger(player);
            case STALKER: return FakePlayerStalkerController.forceTrigger(player);
            case FAKE_PLAYER: return FakePlayerController.forceTrigger(player);
            case CAVE_CRY: return CaveCryingController.forceTrigger(player);
            case ALEX_DISTANT_GLIMPSE: return triggerAlexDistantGlimpse(player);
            case STALKER_TREE_PEEK: return triggerTreePeekStalker(player);
            case HEROBRINE_BRIDGE_GLIMPSE: return HerobrineBridge.tryTriggerNearPlayer(player, 64);
            case HORROR_SUMMON: return HorrorSummonController.trigger(player.m_284548_(), player);
            case SKY_TELEPORT: return SkyTeleportController.teleportToSky(player);
            case MASSIVE_NULL_EVENT: return MassiveNullEventController.trigger(player);
            case NECK_SNAP: return NeckSnapController.trigger(player);
            case INVITATION_TRAIL: return InvitationTrailController.forceTrigger(player);
            case LAVA_PIT: return LavaPitController.forceTrigger(player);
            case THEY_ARE_WATCHING_T2: return TheyAreWatchingController.forceTriggerTier2(player);
            case THEY_ARE_WATCHING_T3: return TheyAreWatchingController.forceTriggerTier3(player);
            case SHES_WATCHING: return ShesWatchingController.forceTrigger(player);
            case HAUNTED_IRON_GOLEM: return HauntedIronGolemController.forceSpawn(player);
            case WHISPERING_SPIRITS: return WhisperingSpiritsBridge.forceTrigger(player);
            case ALEX_WINDOW_PEEK: return AlexWindowPeekController.trigger(player);
            case STAIRWAY_PEEK: return StairwayPeekController.trigger(player);
            case ALEX_THROW: return AlexThrowController.trigger(player);
            case CAVE_SILHOUETTE: return CaveSilhouetteController.trigger(player);
            case DEFORMED_ALEX_SIGHTING: return DeformedAlexController.triggerSighting(player);
            case LEAFLESS_HARD_CUT: return triggerLeaflessHardCut(player);
            case MOON_EYES_NIGHT: return MoonEyesController.trigger(player);
            case SIGN_AMBIENT: return SignController.forceTrigger(player);
            case SIGN_LISTENING: return SignController.forceTrigger(player);
            case TUNNEL_PASS_BY: return TunnelPassByController.trigger(player);
            case STRIP_MINING_TRAP: return StripMiningTrapController.forceTrigger(player);
            case ANOMALY_RUN_WARNING: return AnomalyRunWarningController.forceTrigger(player);
            case ANOMALY_VOID_STAIRWAY: return AnomalyVoidStairwayController.forceTrigger(player);
            case DOOR_KNOCK: return DoorKnockingController.forceTrigger(player);
            case VOICE_ECHO:
                // Voice echo fails with its own reason when the voice chat integration is absent,
                // instead of calling the controller.
                return VoiceChatCompat.isVoiceChatInstalled() ? VoiceEchoController.forceTrigger(player) : ControllerResult.failure("VOICECHAT_NOT_INSTALLED");
            case PHOTO_MEMORY: return PhotoMemoryController.forceTrigger(player);
            case ALEX_THEME_RAIN: return AlexThemeRainController.forceTrigger(player);
            case STARING_ENTITY: return StaringEntitiesController.forceTrigger(player);
            case HORSE_FREEZE: return HorseFreezeController.forceTrigger(player);
            case MOB_ALERT: return MobAlertController.forceTrigger(player);
            case MISSING_FAVORITE_ITEM: return MissingFavoriteItemController.forceTrigger(player, 180);
            case LOG_PLAYER_SIGHTING: return LogPlayerSightingController.forceTrigger(player);
            case MOOG_CITY: return MoogCityController.trigger(player);
            case HEROBREE_COW: return HerobreeCowController.forceTrigger(player);
            case HUMANOID_PET: return HumanoidPetController.trigger(player);
            case LIGHTNING: return LightningStrikeController.forceTrigger(player);
            case INVISIBLE_PUSH: return InvisiblePushController.forceTrigger(player);
            case FOOTSTEPS_BEHIND: return FootstepsBehindController.trigger(player);
            case MIDNIGHT_GROVE: return MidnightGroveMeetingController.forceTrigger(player);
            case STRUCTURE_THROW: return StructureThrowController.trigger(player);
            case TWILIGHT_INVITATION: return TwilightInvitationController.trigger(player);
            case HOME_REPLICA: return HomeReplicaController.forceTrigger(player);

            case THE_ONE_WHO_STAYED: return TheOneWhoStayedController.forceTrigger(player);
            case CAVE_AMBIANCE_SOUND:
                // Heard only by this player, then recorded for the observation service with the
                // wall-clock time.
                playSoundForPlayer(player, ModSounds.CAVE_AMBIANCE.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                AlexEventObservationService.recordCaveAmbienceAudio(player, System.currentTimeMillis());
                return ControllerResult.success();
            case ALEX_BREATHING_SOUND:
                playSoundForPlayer(player, ModSounds.ALEX_BREATHING.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                AlexEventObservationService.recordAlexBreathingAudio(player, false, System.currentTimeMillis());
                return ControllerResult.success();
            case ALEX_SUDDEN_BREATH: {
                    // breath comes from just behind the player's head
                    Vec3 look = player.m_20154_();
                    // The offset uses only the horizontal look components, 1.5 blocks behind, and
                    // 1 block above the feet; the vertical look component is ignored.
                    double bx = player.m_20185_() - look.f_82479_ * 1.5;
                    double by = player.m_20186_() + 1.0;
                    double bz = player.m_20189_() - look.f_82481_ * 1.5;
                    playSoundAtPos(player, ModSounds.ALEX_SUDDEN_SUPRISE_BREATH.get(), SoundSource.HOSTILE, 1.0F, 1.0F, bx, by, bz);
                    AlexEventObservationService.recordAlexBreathingAudio(player, true, System.currentTimeMillis());
                    return ControllerResult.success();
                }
            // Reached only by a type without a case; the error is a LinkageError, which
            // executeEvent catches and turns into a broken-event failure.
            default: throw new IncompatibleClassChangeError();
        }
    }


    /**
     * Bookkeeping after every successful event, shared by regular picks, moment events, the strip
     * trap priority and cave escalation: showcase and timestamps, session count, fatigue,
     * narrative, whispering flags, presence spend, active event, sign pacing, cooldown, leafless
     * global cooldown, history, silence window, then the what-was-that line and cave laugh.
     */
    private static void postEventSuccess(ServerPlayer player, PlayerState state, EventType type, long now, boolean escalationForced) {
        state.lastEventTick = now;
        if (isShowcaseEvent(type)) {
            state.seenShowcaseEvents.add(type);
        }

        if (type.alexInvolved) {
            state.lastAlexTick = now;
        }
        // Ambient and presence events do not count toward session damping in computeDesire.
        if (!type.ambient && !type.alexPresence) {
            state.sessionEventsCount++;
        }

        // fatigue is not incremented for ambient events
        if (!type.ambient) {
            // Fatigue per tier is 0.5, 1, 2 or 3; Alex events add the same to alexPresence, others
            // add half to ambientOnly.
            float tierFatigue = switch (type.tier) {
                case 1 -> 1.0F;
                case 2 -> 2.0F;
                case 3 -> 3.0F;
                default -> 0.5F;
            };
            state.fatigue.total += tierFatigue;
            if (type.alexInvolved) {
                state.fatigue.alexPresence += tierFatigue;
            } else {
                state.fatigue.ambientOnly += tierFatigue * 0.5F;
            }
        }
        // narrative progression: only non-ambient events advance the hint chain.
        if (!type.ambient) {
            // Ambient events never advance hints, so sign and sound events alone cannot unlock
            // pressure.
            updateNarrativeOnSuccess(state, type, now);
        }


        if (type == EventType.WHISPERING_SPIRITS) {
            // Both flags are set so canTriggerWhisperingSpirits refuses every later attempt.
            state.whisperingTriggered = true;
            state.whisperingAttempted = true;
            state.whisperingAttemptTick = now;
        }


        // presence events other than the distant glimpse and tree peek spend presence budget.
        if (type.alexPresence
                && type != EventType.ALEX_DISTANT_GLIMPSE
                && type != EventType.STALKER_TREE_PEEK) {
            // The distant glimpse spends its budget in applyGlimpseOutcome when it is seen.
            state.alexPresence.lastPresenceTick = now;
            state.alexPresence.budget = Math.max(0, state.alexPresence.budget - 0.6F);
        }

        // flag active events (skip ambient and presence events)
        if (!type.ambient && !type.alexPresence) {
            // Example: a tier 2 event is active for 100 ticks, blocking other non-ambient types
            // for 5 seconds.
            setActiveEvent(state, type, now, getActiveDurationTicks(type));
        }

        if (type == EventType.SIGN_AMBIENT || type == EventType.SIGN_LISTENING) {
            // Both sign types update the per-player and global sign budgets and push out the
            // global sign cooldown.
            applyDirectorSignCooldown(player, state, now);

            if (STATE.signFocusPlayerId != null && STATE.signFocusPlayerId.equals(player.m_20148_())) {
                STATE.signFocusEvents++;
                // Reaching the focus quota of 2–4 sign events hands the sign focus on before its
                // time runs out.
                if (STATE.signFocusMaxEvents > 0 && STATE.signFocusEvents >= STATE.signFocusMaxEvents) {
                    MinecraftServer server = player.m_20194_();
                    if (server != null) {
                        releaseSignFocus(server, now, "event_quota");
                    }
                }
            }
        }

        boolean isGlimpseType = type == EventType.ALEX_DISTANT_GLIMPSE || type == EventType.STALKER_TREE_PEEK;
        // Glimpse types get a flat 30-second cooldown without fatigue scaling; applyGlimpseOutcome
        // replaces it once the entity is seen or times out.
        setCooldown(state, type, now, isGlimpseType ? 30 : type.cooldownSeconds, !isGlimpseType);

        if (type == EventType.LEAFLESS_HARD_CUT) {
            // Example: 7200 seconds becomes 144,000 ticks of server-wide cooldown, on top of the
            // per-player one.
            long globalDuration = Math.max(20L, (long) type.cooldownSeconds * 20L);
            STATE.leaflessHardCutGlobalCooldownUntilTick = Math.max(STATE.leaflessHardCutGlobalCooldownUntilTick, now + globalDuration);
        }

        pushHistory(state, new EventRecord(type, now, type.tier, type.alexInvolved));
        if (!type.ambient) {
            // Ambient events start no silence window; escalationForced shrinks the window to
            // 20–30%.
            startSilenceWindow(state, type, now, escalationForced);
        }
        maybePlayWhatWasThat(player, state, type, now);
        maybeScheduleCaveLaughAfterTier2Success(player, type, now);
    }

    /**
     * Package-level hooks for scripted sign sequences: they use the same target check, pacing,
     * focus and budgets as the director's ambient sign.
     */
    static boolean isValidScriptedSignTarget(ServerPlayer player) {
        return isValidTarget(player);
    }

    static boolean canStartScriptedSign(ServerPlayer player, long now) {
        if (!isValidTarget(player)) {
            return false;
        }
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(now));
        // Pacing may set a cooldown or a global penalty as a side effect, even when this returns
        // false.
        return canTriggerSignByPacing(player, state, EventType.SIGN_AMBIENT, now) && isSignCommunicationAllowed(player, now);
    }

    /**
     * Holds the global sign cooldown at least one tick ahead and up to untilTick, never shortening
     * a longer existing cooldown.
     */
    static void reserveScriptedSignLane(long now, long untilTick) {
        STATE.signGlobalCooldownUntilTick = Math.max(STATE.signGlobalCooldownUntilTick, Math.max(now + 1L, untilTick));
        flagStateDirty();
    }

    static void recordScriptedSignSpawn(ServerPlayer player, long now) {
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(now));
        applyDirectorSignCooldown(player, state, now);
        flagStateDirty();
    }

    /**
     * Records the sign in the per-player and global hour budgets and pushes the global sign
     * cooldown out by a random span that grows with players online. Example: 3 players gives 220 +
     * 160 = 380 to 700 + 280 = 980 ticks.
     */
    private static void applyDirectorSignCooldown(ServerPlayer player, PlayerState state, long now) {
        state.lastSignTick = now;
        // Pruning first keeps the deques limited to the last 72,000 ticks before the new entry is
        // added.
        pruneSignBudgetHistory(now, state);
        state.recentSignTicks.addLast(now);
        STATE.recentGlobalSignTicks.addLast(now);
        // global cooldown grows with the number of online players
        int online = getOnlinePlayerCount(player);
        int minGlobal = 220 + Math.max(0, online - 1) * 80;
        int maxGlobal = 700 + Math.max(0, online - 1) * 140;
        STATE.signGlobalCooldownUntilTick = Math.max(STATE.signGlobalCooldownUntilTick, now + randomRange(minGlobal, maxGlobal));
    }

    /**
     * At most once per 2400 ticks per player and with 70% chance, plays the line to the player
     * alone at a random pitch.
     */
    private static void maybePlayWhatWasThat(ServerPlayer player, PlayerState state, EventType type, long now) {
        if (!WHAT_WAS_THAT_TRIGGERS.contains(type)) return;
        if (now - state.lastWhatWasThatTick < 2400L) return; // 2-minute spam protection
        if (STATE.rng.nextFloat() > 0.70F) return; // 70% chance
        // The span is just under 0.6, so the pitch ranges from 0.7 to about 1.3.
        float pitch = 0.7F + STATE.rng.nextFloat() * 0.59999996F;
        playSoundForPlayer(player, ModSounds.WHAT_WAS_THAT.get(), SoundSource.AMBIENT, 1.0F, pitch);
        state.lastWhatWasThatTick = now;
        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} what_was_that pitch={}", player.m_36316_().getName(), String.format("%.2f", pitch));
        }
    }

    /**
     * Picks a silence length by tier, stretches only its random part by session age (×1 to ×2 over
     * 90 minutes), then adjusts for intent and forced escalation; the result only extends the
     * current window. Example: tier 2 at 135 minutes has factor 1.5; a roll of 8400 gives 13,200 +
     * 12,600 = 25,800 ticks, ×0.8 if intent-aligned = 20,640.
     */
    private static void startSilenceWindow(PlayerState state, EventType type, long now, boolean escalationForced) {
        long sessionTicks = Math.max(1L, now - state.joinTick);
        float sessionMinutes = sessionTicks / 1200.0F;
        float sessionFactor = Mth.m_14036_(sessionMinutes / 90.0F, 1.0F, 2.0F);

        int minTicks;
        int maxTicks;
        if (type == EventType.ALEX_DISTANT_GLIMPSE) {
            minTicks = 90 * 20;
            maxTicks = 210 * 20;
        } else if (type.tier >= 3) {
            minTicks = 30 * 60 * 20;
            maxTicks = 60 * 60 * 20;
        } else if (type.tier == 2) {
            minTicks = 11 * 60 * 20;
            maxTicks = 25 * 60 * 20;
        } else if (type.tier == 1) {
            minTicks = 210 * 20;
            maxTicks = 9 * 60 * 20;
        } else {
            minTicks = 105 * 20;
            maxTicks = 270 * 20;
        }
        int span = Math.max(0, maxTicks - minTicks);
        // The session factor multiplies only the random part, so a tier 2 window can reach 13,200
        // + 16,800 × 2 = 46,800 ticks.
        long duration = minTicks + (long) (STATE.rng.nextInt(span + 1) * sessionFactor);

        if (isIntentActive(state, now)) {
            if (isIntentAligned(state.intent, type)) {
                duration = (long) (duration * 0.8F);
            } else {
                duration = (long) (duration * 1.2F);
            }
        }

        if (escalationForced) {
            // Interpolates between 0.2 and 0.3 by a random fraction; the result is at least 20
            // ticks.
            float forcedMultiplier = Mth.m_14179_(STATE.rng.nextFloat(), 0.2F, 0.3F);
            duration = Math.max(20L, (long) (duration * forcedMultiplier));
        }
        state.silentUntilTick = Math.max(state.silentUntilTick, now + duration);
    }

    /**
     * Keeps the newest 12 records at the tail.
     */
    private static void pushHistory(PlayerState state, EventRecord record) {
        state.recentHistory.addLast(record);
        while (state.recentHistory.size() > 12) {
            state.recentHistory.removeFirst();
        }
    }

    /**
     * No entry means the type has never fired, so it is ready.
     */
    private static boolean isCooldownReady(PlayerState state, EventType type, long now) {
        Cooldown cd = state.cooldowns.get(type);
        return cd == null || now >= cd.nextAllowedTick;
    }

    private static void setCooldown(PlayerState state, EventType type, long now, int seconds) {
        setCooldown(state, type, now, seconds, true);
    }

    /**
     * Fatigue lengthens cooldowns by 5% per point up to ×3, and every cooldown lasts at least 20
     * ticks. Example: 600 seconds at fatigue 4 gives ×1.2 = 14,400 ticks.
     */
    private static void setCooldown(PlayerState state, EventType type, long now, int seconds, boolean scaleWithFatigue) {
        Cooldown cd = state.cooldowns.computeIfAbsent(type, k -> new Cooldown());
        cd.baseSeconds = seconds;
        cd.multiplier = scaleWithFatigue ? Math.min(3.0f, 1.0f + (state.fatigue.total * 0.05f)) : 1.0f;
        
        long ticks = (long)(seconds * 20L * cd.multiplier);
        cd.nextAllowedTick = now + Math.max(20, ticks);
    }

    /**
     * A failed event waits one sixth of its cooldown, clamped to 20–90 seconds, without fatigue
     * scaling. Example: LIGHTNING's 240 seconds gives 40; DOOR_KNOCK's 900 gives 150, clamped to
     * 90.
     */
    private static void applyFailureBackoff(PlayerState state, EventType type, long now) {
        int baseSeconds = type.cooldownSeconds;
        int backoffSeconds = Mth.m_14045_(baseSeconds / 6, 20, 90);
        setCooldown(state, type, now, backoffSeconds, false);
    }

    /**
     * A random 30–60 seconds inclusive, without fatigue scaling.
     */
    private static void applyEscalationFailureBackoff(PlayerState state, EventType type, long now) {
        int minSeconds = 30;
        int spreadSeconds = Math.max(0, 30);
        int backoffSeconds = minSeconds + STATE.rng.nextInt(spreadSeconds + 1);
        setCooldown(state, type, now, backoffSeconds, false);
    }

    /**
     * Overwrites any previous active event; the expiry is what isActiveEventBlocking and
     * isIncompatibleWithActive compare against.
     */
    private static void setActiveEvent(PlayerState state, EventType type, long now, long activeTicks) {
        state.activeEvent = type;
        state.activeEventExpiresTick = now + activeTicks;
        if (DEBUG) AlexHorrorMod.LOGGER.info("[Director] activeEvent set: {} until {}", type, state.activeEventExpiresTick);
    }

    /**
     * How long a non-ambient event blocks others: 60, 100 or 200 ticks for tiers 1–3 and none for
     * tier 0; two types have fixed lengths of 3220 and 24,000 ticks. A zero length sets an active
     * event that has already expired.
     */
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

    /**
     * First the config disable list and the broken set, then the type's own precondition;
     * director-side checks use the env flags cached by updateEnvironment, while controller checks
     * query live state.
     */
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
                // Ambient signs are held back while a listening ticket is pending.
                if (SignController.hasPendingListeningTicket(player)) return false;
                return canTriggerSignByPacing(player, state, EventType.SIGN_AMBIENT, now)
                    && isSignCommunicationAllowed(player, now);
            case SIGN_LISTENING:
                // Listening signs need a ready ticket plus the same pacing and focus gates as
                // ambient ones.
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
            // This one checks the live cave state rather than the cached flag.
            case CAVE_AMBIANCE_SOUND: return isInCave(player);
            case ALEX_SUDDEN_BREATH:
            case ALEX_BREATHING_SOUND: return true;
            default: return true;
        }
    }

    /**
     * Probability that a ready listening sign is forced at the start of chooseEvent; it falls as
     * more players are online.
     */
    private static float getListeningSignForceChance(ServerPlayer player) {
        int online = getOnlinePlayerCount(player);
        if (online <= 1) return 0.90f;
        if (online == 2) return 0.82f;
        if (online == 3) return 0.75f;
        return 0.68f;
    }

    /**
     * Checks the rolling budget, then context (which can set penalties or a cooldown as side
     * effects), then the minimum gap since this player's last sign; missing player or state
     * passes.
     */
    private static boolean canTriggerSignByPacing(ServerPlayer player, PlayerState state, EventType type, long now) {
        if (player == null || state == null) return true;

        if (!isSignBudgetAllowed(player, state, type, now)) return false;
        if (!isSignContextAllowed(player, state, type, now)) return false;
        if (state.lastSignTick <= 0L) return true;

        int minGapTicks = computeSignMinGapTicks(player, type);
        long sinceLast = Math.max(0L, now - state.lastSignTick);
        return sinceLast >= minGapTicks;
    }

    /**
     * Base 700 ticks for listening and 1100 for ambient, plus 120 per extra player up to five
     * extra; a solo listening sign gets 120 off with a floor of 500. Example: ambient with 4
     * online is 1100 + 360 = 1460 ticks; solo listening is 580.
     */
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

    /**
     * Counts at least one player so caps and gaps never use zero.
     */
    private static int getOnlinePlayerCount(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return 1;
        return Math.max(1, player.m_20194_().m_6846_().m_11314_().size());
    }

    /**
     * Rolling one-hour budget: the global count must be under a cap of 6–10 by players online and
     * the player's count under a soft cap of 4, 3 or 2, with one extra allowed in strong context.
     * Ambient caps scale by the config rate, minimum 1. Example: 2 online with scale 0.5 gives
     * global round(3.5) = 4 and soft round(1.5) = 2.
     */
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
        // Allows exactly one sign above the soft cap.
        return count < playerSoftCap + 1;
    }

    /**
     * With at least 3 sign outcomes in the last 20 minutes (1,200,000 ms) and 55% or more
     * fallbacks, sets a 1800–3600 tick global sign cooldown and refuses. Otherwise strong context
     * passes, and weak context passes with 12%, reduced by the fallback ratio down to ×0.15.
     */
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
            // Example: ratio 0.4 over 5 outcomes gives 0.12 × 0.6 = 0.072.
            allowChance *= Math.max(0.15f, (float) (1.0D - fallbackRatio));
        }

        if (STATE.rng.nextFloat() < allowChance) return true;

        // A refused weak context puts the type on its full cooldown without scaling, so later
        // samples do not re-roll for it until it ends.
        setCooldown(state, type, now, type.cooldownSeconds, false);
        return false;
    }

    /**
     * Listening signs count as strong context; ambient ones are strong with a context signal in
     * the last 8 minutes (480,000 ms), while mining in a cave, or while any intent is active.
     */
    private static boolean isStrongSignContext(ServerPlayer player, EventType type) {
        if (type == EventType.SIGN_LISTENING) return true;
        
        if (com.example.alexhorror.sign.SignController.hasStrongContextSignal(player, 480_000L)) return true;

        PlayerState state = STATE.players.get(player.m_20148_());
        if (state == null) return false;

        if (state.env.inCave && state.env.mining) return true;

        return isIntentActive(state, player.m_9236_().m_46467_());
    }

    /**
     * 6 for one player rising to 10 for six or more; the clamp keeps the result in 6–10.
     */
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

    /**
     * Per-player soft cap: 4 solo, 3 for two or three players, 2 for more.
     */
    private static int computePerPlayerSignSoftCap(int online) {
        if (online <= 1) return 4;
        if (online <= 3) return 3;
        return 2;
    }

    /**
     * Drops ticks older than 72,000 from the front of both deques; this relies on ticks being
     * appended in ascending order.
     */
    private static void pruneSignBudgetHistory(long now, PlayerState state) {
        long start = now - 72_000L;
        while (!STATE.recentGlobalSignTicks.isEmpty() && STATE.recentGlobalSignTicks.peekFirst() < start) {
            STATE.recentGlobalSignTicks.removeFirst();
        }
        while (!state.recentSignTicks.isEmpty() && state.recentSignTicks.peekFirst() < start) {
            state.recentSignTicks.removeFirst();
        }
    }

    /**
     * Signs go to one focused player at a time: an expired or invalid focus is released, the idle
     * and global cooldown windows refuse, and if nobody is focused a new focus is assigned; only
     * the focused player passes.
     */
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

    /**
     * Releases focus when the focused player is offline, dead, in an excluded state, or past
     * signFocusUntilTick; returns whether anything changed.
     */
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

    /**
     * Chooses a random eligible online player, avoiding the previous focus when others exist, for
     * 1200–3600 ticks (×0.75 with three or more candidates, at least 200) and a quota of 2–4 sign
     * events. Eligibility here has no dimension check.
     */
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
        // nextInt(3) gives 0–2, so the quota is 2 to 4 events.
        STATE.signFocusMaxEvents = 2 + STATE.rng.nextInt(3);
        flagStateDirty();
        return true;
    }

    /**
     * Remembers the released player for rotation and may start an idle gap of 600–2400 ticks:
     * chance 0.25 solo, 0.40 for two, 0.55 for more, plus 0.10 when released by quota.
     */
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

    /**
     * Inclusive random integer; an empty or inverted range returns the minimum.
     */
    private static int randomRange(int minInclusive, int maxInclusive) {
        if (maxInclusive <= minInclusive) return minInclusive;
        return minInclusive + STATE.rng.nextInt(maxInclusive - minInclusive + 1);
    }

    /**
     * When the scheduled tick arrives the schedule is consumed first so it runs once; unless the
     * global laugh cooldown holds, the laugh plays near the scheduled player or, if they left the
     * cave, a random player in a cave, followed by a 2400–4200 tick cooldown. Returns true
     * whenever a schedule was consumed.
     */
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

        // The fallback target may be a different player from the one whose event scheduled the
        // laugh.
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

    /**
     * After a tier 2+ event in a cave (except CAVE_CRY and HORROR_SUMMON), with chance between 0.5
     * and 0.6, schedules one laugh 300–400 ticks later for a random player currently in a cave;
     * only one laugh can be pending.
     */
    private static void maybeScheduleCaveLaughAfterTier2Success(ServerPlayer player, EventType type, long now) {
        if (type.tier < 2) {
            return;
        }

        if (type == EventType.CAVE_CRY || type == EventType.HORROR_SUMMON) {
            return;
        }

        if (player == null || player.m_20194_() == null) {
            return;
        }

        if (!isInCave(player)) {
            return;
        }

        if (now < STATE.caveLaughGlobalCooldownUntilTick) {
            return;
        }

        // A laugh already pending in the future blocks scheduling another.
        if (STATE.caveLaughScheduledTick > now) {
            return;
        }

        // The chance itself is random in [0.5, 0.6], so the overall chance averages 0.55.
        float scheduleChance = Mth.m_14179_(STATE.rng.nextFloat(), 0.50f, 0.60f);
        if (STATE.rng.nextFloat() > scheduleChance) {
            return;
        }

        List<ServerPlayer> candidates = collectCaveLaughCandidates(player.m_20194_());
        if (candidates.isEmpty()) {
            return;
        }

        ServerPlayer chosen = candidates.get(STATE.rng.nextInt(candidates.size()));

        int delayTicks = randomRange(300, 400);
        STATE.caveLaughTargetPlayerId = chosen.m_20148_();
        STATE.caveLaughScheduledTick = now + delayTicks;
        flagStateDirty();

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} scheduled cave_echo_laugh for {} in {} ticks (chance={})",
                    player.m_36316_().getName(),
                    chosen.m_36316_().getName(),
                    delayTicks,
                    String.format("%.2f", scheduleChance));
        }
    }

    private static List<ServerPlayer> collectCaveLaughCandidates(MinecraftServer server) {
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (!isValidTarget(candidate) || !isInCave(candidate)) {
                continue;
            }
            candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * Played through the level with no excluded player, so players near the sound position hear it
     * too, unlike playSoundForPlayer.
     */
    private static void playCaveLaughNearPlayer(ServerPlayer anchor) {
        if (!(anchor.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 soundPos = computeCaveLaughSoundPos(anchor);
        float pitch = Mth.m_14179_(STATE.rng.nextFloat(), 0.95f, 1.05f);

        level.m_6263_(null,
                soundPos.f_82479_,
                soundPos.f_82480_,
                soundPos.f_82481_,
                ModSounds.ALEX_ECHO_LAUGH.get(),
                SoundSource.HOSTILE,
                1.1F,
                pitch);
    }

    // Picks a point a few blocks in front of, behind, or beside the player, at roughly chest height.
    private static Vec3 computeCaveLaughSoundPos(ServerPlayer anchor) {
        // Picks one of four directions around the anchor at 2.5–4.75 blocks.
        Vec3 look = anchor.m_20154_();
        if (look.m_82556_() < 0.0001D) {
            // A zero look vector falls back to +Z so normalising does not divide by zero.
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();

        // Crossing the look with up gives a sideways axis; looking straight up or down makes it
        // zero, hence the +X fallback.
        Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();

        Vec3 direction;
        switch (STATE.rng.nextInt(4)) {
            case 0 -> direction = look;
            case 1 -> direction = look.m_82490_(-1.0D);
            case 2 -> direction = right;
            default -> direction = right.m_82490_(-1.0D);
        }

        float distance = Mth.m_14179_(STATE.rng.nextFloat(), 2.5F, 4.75F);
        Vec3 base = anchor.m_20182_().m_82520_(0.0D, anchor.m_20192_() * 0.55D, 0.0D);
        return base.m_82549_(direction.m_82490_(distance));
    }

    /**
     * Needs the cached cave and low-sky flags, underground mining within 1200 ticks as reported by
     * the controller, nobody within 32 blocks, no recent combat and no silence, then the
     * controller's own check.
     */
    private static boolean canTriggerAlexBolt(ServerPlayer player, PlayerState state, long now) {
        if (!state.env.inCave || !state.env.lowSkyLight) {
            return false;
        }
        if (!AlexBoltController.hasRecentUndergroundMining(player, now, 60L * 20L)) {
            return false;
        }
        if (!isPlayerIsolated(player, 32.0D)) {
            return false;
        }
        if (isPlayerInCombat(player)) {
            return false;
        }
        if (isSilentActive(state, now)) {
            return false;
        }
        return AlexBoltController.canTrigger(player);
    }

    /**
     * Uses live cave and mining checks rather than the cached flags, then isolation, combat and
     * silence.
     */
    private static boolean canTriggerMirroredMining(ServerPlayer player, PlayerState state, long now) {
        if (!isInCave(player)) {
            return false;
        }
        if (!isMining(player)) {
            return false;
        }
        if (!isPlayerIsolated(player, 32.0D)) {
            return false;
        }
        if (isPlayerInCombat(player)) {
            return false;
        }
        if (isSilentActive(state, now)) {
            return false;
        }
        return MirroredMiningController.canTrigger(player, now);
    }

    /**
     * Uses the three cached environment flags plus the current Y below 60.
     */
    private static boolean canTriggerGhostMining(ServerPlayer player, PlayerState state) {
        return state.env.inCave
            && state.env.lowSkyLight
            && state.env.stoneDense
            && player.m_20186_() < 60.0D;
    }

    private static boolean canTriggerCaveAmbush(ServerPlayer player, PlayerState state) {
        return state.env.inCave && state.env.lowSkyLight;
    }

    /**
     * Delegates to the shared world context helper; several checks here call it live.
     */
    public static boolean isInCave(ServerPlayer player) {
        return AlexWorldContext.isInCave(player);
    }

    /**
     * Sky light at the player's block of 3 or less on the 0–15 scale counts as low.
     */
    private static boolean hasLowSkyLight(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int sky = player.m_9236_().m_45517_(LightLayer.SKY, pos);
        return sky <= 3;
    }

    /**
     * Counts non-air blocks in the 5 × 3 × 5 box around the player (75 positions), skipping
     * unloaded ones; needs more than 10 solid and at least 22% carrying the block tag. Example: 40
     * solid with 9 tagged gives 0.225, enough; 8 gives 0.2, not enough.
     */
    private static boolean isStoneDense(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        BlockPos origin = player.m_20183_();
        int stone = 0;
        int solidTotal = 0;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(pos)) {
                        continue;
                    }

                    BlockState bs = level.m_8055_(pos);
                    if (bs.m_60795_()) {
                        continue;
                    }

                    solidTotal++;
                    if (bs.m_204336_(BlockTags.f_13061_)) {
                        stone++;
                    }
                }
            }
        }

        if (solidTotal <= 10) {
            return false;
        }
        float ratio = stone / (float) solidTotal;
        return ratio >= 0.22f;
    }

    /**
     * Both the player flag and the held item's tag must hold at the moment of the call, so a
     * sample catches mining only while it is happening.
     */
    public static boolean isMining(ServerPlayer player) {
        return player.f_20911_ && player.m_21205_().m_204117_(ItemTags.f_271360_);
    }

    /**
     * Builds a one-line bracketed summary of live checks and, when a state exists, stored intent,
     * narrative and timers; without state only the five live flags are returned.
     */
    public static String getLlmPlayerStateContext(ServerPlayer player) {
        if (player == null) {
            return "state=unknown";
        }

        boolean cave = isInCave(player);
        boolean mining = isMining(player);
        boolean isolated = isPlayerIsolated(player, 32.0D);
        boolean lowSky = hasLowSkyLight(player);
        boolean stoneDense = isStoneDense(player);

        PlayerState ps = STATE.players.get(player.m_20148_());
        if (ps == null) {
            return "state[minimal,cave=" + cave
                    + ",mining=" + mining
                    + ",isolated=" + isolated
                    + ",lowSky=" + lowSky
                    + ",stoneDense=" + stoneDense + "]";
        }

        long now = player.m_9236_().m_46467_();
        long caveTicks = ps.env.caveEnterTick > 0 ? Math.max(0L, now - ps.env.caveEnterTick) : 0L;
        long miningTicks = ps.env.miningStartTick > 0 ? Math.max(0L, now - ps.env.miningStartTick) : 0L;
        long surfaceTicks = ps.env.surfaceSinceTick > 0 ? Math.max(0L, now - ps.env.surfaceSinceTick) : 0L;
        int depthDelta = ps.env.inCave ? Math.max(0, ps.env.caveEntryY - player.m_20183_().m_123342_()) : 0;
        // Uses computeCaveEscalationStage, a time-and-depth stage independent of the preset
        // thresholds tickCaveEscalation uses.
        int caveStage = ps.env.inCave ? computeCaveEscalationStage(caveTicks, depthDelta) : 0;

        // Checks go in order, so a cave always wins over the surface profile comparisons; the
        // profile branches need a lead of more than 1.0.
        String focus = "ambient";
        if (ps.env.inCave && ps.env.mining) {
            focus = "cave_mining";
        } else if (ps.env.inCave) {
            focus = "cave";
        } else if (!ps.env.inCave && ps.profile.baseDwellerScore > ps.profile.travelerScore + 1.0F) {
            focus = "base_dwelling";
        } else if (ps.profile.travelerScore > ps.profile.baseDwellerScore + 1.0F) {
            focus = "exploring";
        }

        // Ties keep the earlier profile, since each later one must be strictly greater.
        String dominantProfile = "miner";
        float best = ps.profile.minerScore;
        if (ps.profile.explorerScore > best) {
            best = ps.profile.explorerScore;
            dominantProfile = "explorer";
        }
        if (ps.profile.builderScore > best) {
            best = ps.profile.builderScore;
            dominantProfile = "builder";
        }
        if (ps.profile.travelerScore > best) {
            best = ps.profile.travelerScore;
            dominantProfile = "traveler";
        }
        if (ps.profile.baseDwellerScore > best) {
            dominantProfile = "base_dweller";
        }

        return "state[intent=" + ps.intent
            + ",active=" + ps.activeEvent
            + ",silent=" + (player.m_9236_().m_46467_() < ps.silentUntilTick)
            + ",tierHints=" + ps.narrative.hintCount
            + ",tierPressure=" + ps.narrative.pressureCount
                + ",cave=" + cave
                + ",mining=" + mining
                + ",isolated=" + isolated
                + ",lowSky=" + lowSky
                + ",stoneDense=" + stoneDense
                + ",focus=" + focus
                + ",caveStage=" + caveStage
                + ",caveMinutes=" + (caveTicks / 1200L)
                + ",miningMinutes=" + (miningTicks / 1200L)
                + ",surfaceMinutes=" + (surfaceTicks / 1200L)
                + ",depthDelta=" + depthDelta
            + ",profile=" + dominantProfile + "]";
    }

    /**
     * Computes stages 0–4 for cave, mining, house, exploration and social pressure and reports the
     * highest; the cave stage is taken first and later ones replace it only when strictly higher.
     */
    public static String getLlmEscalationContext(ServerPlayer player) {
        if (player == null) {
            return "escalation[focus=ambient,stage=0,reason=unknown]";
        }

        PlayerState ps = STATE.players.get(player.m_20148_());
        if (ps == null) {
            return "escalation[focus=ambient,stage=0,reason=no_state]";
        }

        long now = player.m_9236_().m_46467_();
        long caveTicks = ps.env.caveEnterTick > 0 ? Math.max(0L, now - ps.env.caveEnterTick) : 0L;
        long miningTicks = ps.env.miningStartTick > 0 ? Math.max(0L, now - ps.env.miningStartTick) : 0L;
        long houseTicks = ps.env.homeStayStartTick > 0 ? Math.max(0L, now - ps.env.homeStayStartTick) : 0L;
        long exploreTicks = ps.env.exploreStartTick > 0 ? Math.max(0L, now - ps.env.exploreStartTick) : 0L;
        long surfaceTicks = ps.env.surfaceSinceTick > 0 ? Math.max(0L, now - ps.env.surfaceSinceTick) : 0L;
        int depthDelta = ps.env.inCave ? Math.max(0, ps.env.caveEntryY - player.m_20183_().m_123342_()) : 0;

        int caveStage = ps.env.inCave ? computeCaveEscalationStage(caveTicks, depthDelta) : 0;
        int miningStage = computeStageBySeconds(miningTicks / 20L, 2L * 60L, 5L * 60L, 9L * 60L, 14L * 60L);
        int houseStage = computeStageBySeconds(houseTicks / 20L, 5L * 60L, 10L * 60L, 20L * 60L, 30L * 60L);
        int exploreStage = computeStageBySeconds(exploreTicks / 20L, 4L * 60L, 10L * 60L, 18L * 60L, 28L * 60L);
        // Each pressure step counts as 120 seconds, so 1 gives stage 1 and 4 or more give stage 4.
        int socialStage = computeStageBySeconds(ps.narrative.pressureCount * 120L, 2L * 60L, 4L * 60L, 6L * 60L, 8L * 60L);

        String focus = "ambient";
        int stage = 0;
        String reason = "low_signal";

        // caveStage is never negative, so being in a cave always sets the cave focus, even at
        // stage 0.
        if (ps.env.inCave && caveStage >= stage) {
            focus = ps.env.mining ? "cave_mining" : "cave";
            stage = caveStage;
            if (depthDelta >= 12) {
                reason = "deepening";
            } else if (caveTicks >= 1200L) {
                reason = "prolonged_cave";
            } else {
                reason = "enter_cave";
            }
        }

        if (miningStage > stage) {
            focus = "mining";
            stage = miningStage;
            reason = "sustained_mining";
        }

        if (houseStage > stage) {
            focus = "house";
            stage = houseStage;
            reason = "long_indoor_stay";
        }

        if (exploreStage > stage) {
            focus = "explore";
            stage = exploreStage;
            reason = "long_exploration";
        }

        if (socialStage > stage) {
            focus = "social";
            stage = socialStage;
            reason = "rising_social_pressure";
        }

        // Five minutes on the surface adds a marker to whatever reason was chosen.
        if (!ps.env.inCave && surfaceTicks >= 20L * 60L * 5L) {
            reason = reason + "|surface_stabilized";
        }

        return "escalation[focus=" + focus
            + ",stage=" + stage
            + ",reason=" + reason
            + ",caveMinutes=" + (caveTicks / 1200L)
            + ",miningMinutes=" + (miningTicks / 1200L)
            + ",houseMinutes=" + (houseTicks / 1200L)
            + ",exploreMinutes=" + (exploreTicks / 1200L)
            + ",surfaceMinutes=" + (surfaceTicks / 1200L)
            + ",depthDelta=" + depthDelta + "]";
    }

    // Reads the stage value back out of the escalation summary string.
    public static int getLlmEscalationStage(ServerPlayer player) {
        // Parses the stage produced by getLlmEscalationContext, so it depends on that string
        // keeping the stage= field.
        if (player == null) {
            return 0;
        }
        String snapshot = getLlmEscalationContext(player);
        int idx = snapshot.indexOf("stage=");
        if (idx < 0) {
            return 0;
        }
        int start = idx + "stage=".length();
        // In the format above a comma follows the stage; the ']' search covers a snapshot where it
        // comes last, and anything unparsable gives 0.
        int end = snapshot.indexOf(',', start);
        if (end < 0) {
            end = snapshot.indexOf(']', start);
        }
        if (end < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(snapshot.substring(start, end));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns the highest threshold reached, 0 below the first.
     */
    private static int computeStageBySeconds(long seconds, long s1, long s2, long s3, long s4) {
        if (seconds >= s4) {
            return 4;
        }
        if (seconds >= s3) {
            return 3;
        }
        if (seconds >= s2) {
            return 2;
        }
        if (seconds >= s1) {
            return 1;
        }
        return 0;
    }

    /**
     * 2, 6, 10 and 15 minutes give stages 1–4, and being 12 and 20 blocks below the entry each add
     * one, capped at 4. Example: 7 minutes at 22 blocks down gives stage 2 + 2 = 4.
     */
    private static int computeCaveEscalationStage(long caveTicks, int depthDelta) {
        long seconds = caveTicks / 20L;
        int stage = 0;
        if (seconds >= 2L * 60L) {
            stage = 1;
        }
        if (seconds >= 6L * 60L) {
            stage = 2;
        }
        if (seconds >= 10L * 60L) {
            stage = 3;
        }
        if (seconds >= 15L * 60L) {
            stage = 4;
        }

        if (depthDelta >= 12) {
            stage = Math.min(4, stage + 1);
        }
        if (depthDelta >= 20) {
            stage = Math.min(4, stage + 1);
        }
        return stage;
    }

    private static ControllerResult triggerAlexDistantGlimpse(ServerPlayer player) {
        return triggerAlexDistantGlimpse(player, false);
    }

    /**
     * Spawns a gaze-locked Alex at a distant visible spot and registers it in STATE.glimpses,
     * where tickGlimpses watches for the player to notice it; caps of 8 glimpses overall and 1 per
     * player apply.
     */
    private static ControllerResult triggerAlexDistantGlimpse(ServerPlayer player, boolean debugPreferVisible) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Cap failures return before any terrain search.
        if (!canCreateGlimpseFor(player)) {
            logReject(player, EventType.ALEX_DISTANT_GLIMPSE, "glimpse_cap");
            return ControllerResult.failure("GLIMPSE_CAP");
        }

        // debugPreferVisible tries the closer forward-biased search first.
        Vec3 spawnPos = findGlimpseSpawn(level, player, debugPreferVisible);
        if (spawnPos == null) {
            if (DEBUG) {
                AlexHorrorMod.LOGGER.info("[Director] Glimpse spawn failed for {} at pos={} (debugMode={})",
                        player.m_36316_().getName(),
                        player.m_20183_(),
                        debugPreferVisible);
            }
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        alex.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        alex.m_20225_(true);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);

        // Yaw is atan2(−dx, dz) and pitch the negated atan2 of dy over horizontal distance, both
        // in degrees, from the entity's eyes to the player's eyes.
        Vec3 toPlayer = player.m_146892_().m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(toPlayer.f_82479_ * toPlayer.f_82479_ + toPlayer.f_82481_ * toPlayer.f_82481_);
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0D / Math.PI));
        float pitch = (float) -(Mth.m_14136_(toPlayer.f_82480_, horiz) * (180.0D / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);

        // Registered only after the entity is added; tickGlimpses drops the entry if the entity
        // can no longer be found.
        level.m_7967_(alex);
        STATE.glimpses.put(alex.m_20148_(), new GlimpseState(player.m_20148_(), level.m_46467_()));

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] Glimpse spawned for {} at {} (dist={})",
                    player.m_36316_().getName(),
                    String.format("%.2f, %.2f, %.2f", spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
                    String.format("%.2f", spawnPos.m_82554_(player.m_20182_())));
        }

        return ControllerResult.success();
    }

    /**
     * Tracks one glimpse entity, keyed by its UUID in STATE.glimpses: its player, spawn tick, and
     * a pending vanish tick with reason once noticed.
     */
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

    /**
     * DISTANT glimpses vanish after being looked at with a delay; TREE_PEEK ones vanish at once on
     * crosshair or close facing.
     */
    private enum GlimpseMode {
        DISTANT,

        TREE_PEEK
    }

    /**
     * A player whose surroundings qualify for the hard cut, with the counts found.
     */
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

    /**
     * Same spawning as the distant glimpse, but placed by the tree peek helper and registered in
     * TREE_PEEK mode, which times out after 800 ticks.
     */
    private static ControllerResult triggerTreePeekStalker(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!canCreateGlimpseFor(player)) {
            logReject(player, EventType.STALKER_TREE_PEEK, "glimpse_cap");
            return ControllerResult.failure("GLIMPSE_CAP");
        }

        Vec3 spawnPos = findTreePeekSpawn(level, player);
        if (spawnPos == null) return ControllerResult.failure("NO_VALID_SPAWN");

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");

        alex.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        alex.m_20225_(true);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);

        Vec3 toPlayer = player.m_146892_().m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(toPlayer.f_82479_ * toPlayer.f_82479_ + toPlayer.f_82481_ * toPlayer.f_82481_);
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0 / Math.PI));
        float pitch = (float) (-(Mth.m_14136_(toPlayer.f_82480_, horiz) * (180.0 / Math.PI)));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);

        level.m_7967_(alex);
        // The mode decides the timeout, vanish rule and which type gets the outcome cooldown.
        STATE.glimpses.put(alex.m_20148_(), new GlimpseState(player.m_20148_(), level.m_46467_(), GlimpseMode.TREE_PEEK));

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] TreePeek spawned for {} at {} (dist={})",
                    player.m_36316_().getName(),
                    String.format("%.2f, %.2f, %.2f", spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
                    String.format("%.2f", spawnPos.m_82554_(player.m_20182_())));
        }
        return ControllerResult.success();
    }

    private static Vec3 findTreePeekSpawn(ServerLevel level, ServerPlayer player) {
        return TreePeekPlacementHelper.findSinglePeekSpawn(level, player);
    }

    private static boolean canTriggerTreePeek(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        return TreePeekPlacementHelper.hasNearbyPeekTrees(level, player);
    }

    /**
     * Checks the server-wide cooldown, then whether the player's own surroundings qualify.
     */
    private static boolean canTriggerLeaflessHardCut(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        long now = level.m_46467_();
        if (now < STATE.leaflessHardCutGlobalCooldownUntilTick) return false;

        LeaflessHardCutCandidate candidate = evaluateLeaflessHardCutCandidate(level, player);
        return candidate != null;
    }

    /**
     * Picks a random qualifying player in the level, who may not be the sampled player, plays a
     * sound to them, and clears up to 16,000 leaf blocks within 56 blocks; fewer than 150
     * available or removed counts as failure.
     */
    private static ControllerResult triggerLeaflessHardCut(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");

        long now = level.m_46467_();
        if (now < STATE.leaflessHardCutGlobalCooldownUntilTick) return ControllerResult.failure("GLOBAL_COOLDOWN");

        List<LeaflessHardCutCandidate> candidates = collectLeaflessHardCutCandidates(level);
        if (candidates.isEmpty()) return ControllerResult.failure("NO_ELIGIBLE_FOREST_TARGET");

        // Every player in the level is evaluated, so the cost grows with players in wooded biomes.
        LeaflessHardCutCandidate chosen = candidates.get(STATE.rng.nextInt(candidates.size()));
        ServerPlayer target = chosen.player;

        BlockPos center = target.m_20183_();
        List<BlockPos> treeBases = leaflessTreeBases(level, center);
        // Leaves are collected again around the target with the full cap, since evaluation stopped
        // counting at 150.
        Set<BlockPos> leaves = collectLeafBlocksForHardCut(level, center, treeBases, 16000);
        if (leaves.size() < 150) return ControllerResult.failure("NOT_ENOUGH_LEAVES");

        playSoundForPlayer(target, ModSounds.CAVE2_FROM_FOG.get(), SoundSource.HOSTILE, 0.85f, 0.9f);

        int removed = 0;
        for (BlockPos leafPos : leaves) {
            if (!level.m_46749_(leafPos)) continue;
            var state = level.m_8055_(leafPos);
            if (!state.m_204336_(BlockTags.f_13035_)) continue;

            // Flags 3 sends the block change to clients and updates neighbours; setting air drops nothing.
            level.m_7731_(leafPos, Blocks.f_50016_.m_49966_(), 3);
            // Only positions still tagged as leaves are cleared.
            removed++;
        }
        if (removed < 150) return ControllerResult.failure("LEAF_REMOVAL_TOO_LOW");

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} leafless_hard_cut target={} removed={} trees={} clustered={} leaves={} radius={}",
                    player.m_36316_().getName(),
                    target.m_36316_().getName(),
                    removed,
                    treeBases.size(),
                    chosen.clusteredTrees,
                    chosen.leafCount,
                    56);
        }
        return ControllerResult.success();
    }

    private static List<LeaflessHardCutCandidate> collectLeaflessHardCutCandidates(ServerLevel level) {
        List<LeaflessHardCutCandidate> candidates = new ArrayList<>();
        for (ServerPlayer target : level.m_6907_()) {
            LeaflessHardCutCandidate candidate = evaluateLeaflessHardCutCandidate(level, target);
            if (candidate != null) candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * Needs an eligible player, at least 8 tree bases within 56 blocks, 5 of them clustered within
     * 6 blocks, and 150 leaf blocks; the leaf count stops at 150.
     */
    private static LeaflessHardCutCandidate evaluateLeaflessHardCutCandidate(ServerLevel level, ServerPlayer target) {
        if (!isLeaflessHardCutEligiblePlayer(target)) return null;

        BlockPos center = target.m_20183_();
        List<BlockPos> treeBases = leaflessTreeBases(level, center);
        if (treeBases.size() < 8) return null;

        int clusteredTrees = TreePeekPlacementHelper.countClusteredTrees(treeBases, 6);
        if (clusteredTrees < 5) return null;

        int leafCount = countLeafBlocksForHardCut(level, center, treeBases, 150);
        if (leafCount < 150) return null;

        return new LeaflessHardCutCandidate(target, clusteredTrees, leafCount);
    }

    /**
     * Eligible players are alive, pass the two excluded-state checks, and stand in a biome
     * carrying the checked tag.
     */
    private static boolean isLeaflessHardCutEligiblePlayer(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;
        if (player.m_5833_() || player.m_7500_()) return false;
        return player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
    }

    /**
     * Passes radius 56, a 16,000 cap, and the same 8 log and 12 leaf block minimums as
     * TREE_CLUSTER_MIN_LOG_BLOCKS and TREE_CLUSTER_MIN_LEAF_BLOCKS.
     */
    private static List<BlockPos> leaflessTreeBases(ServerLevel level, BlockPos center) {
        return TreePeekPlacementHelper.findNearbyVanillaTreeBases(level, center,
                56,
                16000,
                8,
                12);
    }

    /**
     * The size of the collected set, which stops at cap.
     */
    private static int countLeafBlocksForHardCut(ServerLevel level, BlockPos center, List<BlockPos> treeBases, int cap) {
        return collectLeafBlocksForHardCut(level, center, treeBases, cap).size();
    }

        private static Set<BlockPos> collectLeafBlocksForHardCut(ServerLevel level, BlockPos center, List<BlockPos> treeBases, int cap) {
        // 3136 is 56²; the circle holds roughly π × 56² ≈ 9850 columns, each scanned over the full
        // build height until the cap is reached.
        int radiusSqr = 3136;
        Set<BlockPos> leaves = new HashSet<>();

        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Scan every loaded column within a 56-block circle around the target for leaf blocks.
        int minX = center.m_123341_() - 56;
        int maxX = center.m_123341_() + 56;
        int minZ = center.m_123343_() - 56;
        int maxZ = center.m_123343_() + 56;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int cdx = x - center.m_123341_();
                int cdz = z - center.m_123343_();
                // Columns outside the 56-block circle are skipped.
                if ((cdx * cdx) + (cdz * cdz) > radiusSqr) continue;
                for (int y = minY; y <= maxY; y++) {
                    cursor.m_122178_(x, y, z);
                    if (!level.m_46749_(cursor)) continue;
                    if (level.m_8055_(cursor).m_204336_(BlockTags.f_13035_)) {
                        // A copy of the cursor is stored, because the same mutable cursor is
                        // reused for every position.
                        leaves.add(cursor.m_7949_());
                        if (leaves.size() >= cap) return leaves;
                    }
                }
            }
        }
        return leaves;
    }

    /**
     * Samples 64 random columns 50–180 blocks away, keeps standable ones within 36 blocks of the
     * player's height, not behind the player and visibly exposed, and scores each as mountain, far
     * plain and any. Preference: best mountain, best far plain, best any, then the relaxed search,
     * then the emergency sweep with and without line of sight.
     */
    private static Vec3 findGlimpseSpawn(ServerLevel level, ServerPlayer player, boolean debugPreferVisible) {
        if (debugPreferVisible) {
            Vec3 debugVisible = findDebugVisibleGlimpseSpawn(level, player);
            if (debugVisible != null) return debugVisible;
        }

        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 bestMountain = null;
        double bestMountainScore = Double.NEGATIVE_INFINITY;
        Vec3 bestPlainFar = null;
        double bestPlainFarScore = Double.NEGATIVE_INFINITY;
        Vec3 bestAny = null;
        double bestAnyScore = Double.NEGATIVE_INFINITY;

        int rejectedUnloadedOrNoStand = 0;
        int rejectedNoStand = 0;
        int rejectedVertical = 0;
        int rejectedLos = 0;

        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = STATE.rng.nextDouble() * Math.PI * 2.0;
            double dist = 50.0 + STATE.rng.nextDouble() * 130.0;
            // Offsets are rounded and added to the truncated player position to give a block
            // column.
            int dx = (int) Math.round(Math.cos(angle) * dist);
            int dz = (int) Math.round(Math.sin(angle) * dist);
            int x = (int) origin.f_82479_ + dx;
            int z = (int) origin.f_82481_ + dz;

            BlockPos standPos = findStandablePosAtColumn(level, x, z);
            if (standPos == null) {
                rejectedUnloadedOrNoStand++;
                continue;
            }

            int y = standPos.m_123342_();
            BlockPos pos = standPos;
            // More than 36 blocks above or below the player is rejected.
            if (Math.abs(y - player.m_20183_().m_123342_()) > 36) {
                rejectedVertical++;
                continue;
            }

            Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
            Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
            double forwardDot = look.m_82526_(toCandidate);

            // A forward dot below −0.2 means the spot is more than about 100 degrees from the look
            // direction.
            if (forwardDot < -0.20) {
                rejectedLos++;
                continue;
            }

            if (!isVisiblyExposedFromPlayer(level, player, candidate)) {
                rejectedLos++;
                continue;
            }

            double heightDelta = candidate.f_82480_ - player.m_20186_();
            int terrainRelief = getTerrainRelief(level, pos, 6);
            double prominence = getLocalProminence(level, x, z, 5);

            // Mountain: at least 12 blocks above the player, 6 above the surrounding average and
            // 10 of relief within 6 blocks.
            boolean mountainCandidate = dist >= 48.0
                    && heightDelta >= 12.0
                    && prominence >= 6.0
                    && terrainRelief >= 10;

            if (mountainCandidate) {
                // A mountain seed moves to the best nearby peak within 10 blocks, and its metrics
                // are recomputed for scoring.
                BlockPos refinedPeak = refineToMountainPeak(level, player, pos, 10);
                if (refinedPeak != null) {
                    pos = refinedPeak;
                    x = pos.m_123341_();
                    z = pos.m_123343_();
                    y = pos.m_123342_();
                    candidate = new Vec3(x + 0.5, y, z + 0.5);
                    heightDelta = candidate.f_82480_ - player.m_20186_();
                    terrainRelief = getTerrainRelief(level, pos, 6);
                    prominence = getLocalProminence(level, x, z, 5);
                    toCandidate = candidate.m_82546_(origin).m_82541_();
                    forwardDot = look.m_82526_(toCandidate);
                }
                double offCenter = offCenterPreference(forwardDot);
                // Example: height 20, prominence 8, relief 14, distance 120, off-center 1 gives 40
                // + 22.4 + 12.6 + 2.4 + 2.2 = 79.6.
                double mountainScore = heightDelta * 2.0 + prominence * 2.8 + terrainRelief * 0.9 + dist * 0.02 + offCenter * 2.2;
                if (mountainScore > bestMountainScore) {
                    bestMountainScore = mountainScore;
                    bestMountain = candidate;
                }
            }

            // Far plain: at least 95 blocks away and within 8 blocks of the player's height; the
            // score favours distance and flat ground.
            boolean plainFarCandidate = dist >= 95.0 && Math.abs(heightDelta) <= 8.0;
            if (plainFarCandidate) {
                double offCenter = offCenterPreference(forwardDot);
                double plainScore = dist * 0.06 - terrainRelief * 0.25 - Math.abs(heightDelta) * 0.20 + offCenter * 2.2;
                if (plainScore > bestPlainFarScore) {
                    bestPlainFarScore = plainScore;
                    bestPlainFar = candidate;
                }
            }

            double offCenter = offCenterPreference(forwardDot);
            // Every accepted spot competes here, favouring height above the player, prominence and
            // an off-center angle.
            double anyScore = dist * 0.025 + Math.max(0.0, heightDelta) * 1.2 + prominence * 0.8 + offCenter * 2.2 + forwardDot * 0.40;
            if (anyScore > bestAnyScore) {
                bestAnyScore = anyScore;
                bestAny = candidate;
            }
        }

        // A mountain is preferred even when a plain or other spot scored higher on its own scale.
        if (bestMountain != null) return bestMountain;
        if (bestPlainFar != null) return bestPlainFar;
        if (bestAny != null) return bestAny;

        // Relaxed fallback: closer range, no height or terrain requirements.
        Vec3 relaxed = findRelaxedGlimpseSpawn(level, player);
        if (relaxed != null) return relaxed;

        // Emergency fallback: try a visible spot first, then any spot.
        Vec3 emergencyVisible = findEmergencyGlimpseSpawn(level, player, true);
        if (emergencyVisible != null) return emergencyVisible;
        Vec3 emergencyAny = findEmergencyGlimpseSpawn(level, player, false);
        if (emergencyAny != null) return emergencyAny;

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] Glimpse NO_VALID_SPAWN diagnostics for {}: strict[unloadedOrNoStand={}, stand={}, vertical={}, los={}]",
                    player.m_36316_().getName(),
                    rejectedUnloadedOrNoStand,
                    rejectedNoStand,
                    rejectedVertical,
                    rejectedLos);
        }
        return null;
    }

    /**
     * Closer search (36–72 blocks) around the look direction, from 8 below to 16 above the player;
     * a mountain wins, otherwise the best off-center forward score.
     */
    private static Vec3 findDebugVisibleGlimpseSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.m_20182_();
        player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3 bestMountain = null;
        double bestMountainScore = Double.NEGATIVE_INFINITY;

        // Closer, forward-biased search; a mountain spot wins over the best plain one.
        for (int attempt = 0; attempt < 96; attempt++) {
            // (−0.5..0.5) × 1.3π gives up to about ±117 degrees from the look direction.
            double angleOffset = (STATE.rng.nextDouble() - 0.5) * Math.PI * 1.3; // mostly forward-biased
            double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
            double angle = baseAngle + angleOffset;
            double dist = 36.0 + STATE.rng.nextDouble() * 36.0;

            int dx = (int) Math.round(Math.cos(angle) * dist);
            int dz = (int) Math.round(Math.sin(angle) * dist);
            int x = (int) origin.f_82479_ + dx;
            int z = (int) origin.f_82481_ + dz;

            BlockPos standPos = findStandablePosAtColumn(level, x, z);
            if (standPos == null) continue;
            int y = standPos.m_123342_();
            if (y < player.m_20183_().m_123342_() - 8 || y > player.m_20183_().m_123342_() + 16) continue;

            BlockPos pos = standPos;
            Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
            if (!isVisiblyExposedFromPlayer(level, player, candidate)) continue;

            Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
            double forwardDot = look.m_82526_(toCandidate);
            // A forward dot below −0.12 rejects spots behind the player.
            if (forwardDot < -0.12) continue;

            double heightDelta = candidate.f_82480_ - player.m_20186_();
            int terrainRelief = getTerrainRelief(level, pos, 5);
            double prominence = getLocalProminence(level, x, z, 4);
            boolean mountainCandidate = heightDelta >= 12.0 && prominence >= 6.0 && terrainRelief >= 10;
            if (mountainCandidate) {
                double mountainScore = forwardDot * 2.2 + heightDelta * 1.7 + prominence * 1.8 + terrainRelief * 0.6;
                if (mountainScore > bestMountainScore) {
                    bestMountainScore = mountainScore;
                    bestMountain = candidate;
                }
            }

            double heightPenalty = Math.abs(candidate.f_82480_ - player.m_20186_()) * 0.08;
            double offCenter = offCenterPreference(forwardDot);
            double score = forwardDot * 1.2 + dist * 0.01 - heightPenalty + offCenter * 3.0;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return bestMountain != null ? bestMountain : best;
    }

    /**
     * 96 random columns 32–120 blocks away at any height, visible and not behind the player.
     */
    private static Vec3 findRelaxedGlimpseSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = STATE.rng.nextDouble() * Math.PI * 2.0;
            double dist = 32.0 + STATE.rng.nextDouble() * 88.0;
            int dx = (int) Math.round(Math.cos(angle) * dist);
            int dz = (int) Math.round(Math.sin(angle) * dist);
            int x = (int) origin.f_82479_ + dx;
            int z = (int) origin.f_82481_ + dz;

            BlockPos standPos = findStandablePosAtColumn(level, x, z);
            if (standPos == null) continue;

            int y = standPos.m_123342_();
            BlockPos pos = standPos;
            Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
            if (!isVisiblyExposedFromPlayer(level, player, candidate)) continue;

            Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
            double forwardDot = look.m_82526_(toCandidate);
            // −0.0 equals 0.0, so spots exactly to the side pass.
            if (forwardDot < -0.0) continue;

            double offCenter = offCenterPreference(forwardDot);
            double score = forwardDot * 0.9 + dist * 0.01 + offCenter * 2.2;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

   /**
    * Deterministic sweep over 7 distances and 17 angles 7.5 degrees apart (π/24), covering ±60
    * degrees around the look; with requireLos false, visibility is not checked.
    */
   private static Vec3 findEmergencyGlimpseSpawn(ServerLevel level, ServerPlayer player, boolean requireLos) {
      Vec3 origin = player.m_20182_();
      Vec3 look = player.m_20154_().m_82541_();
      Vec3 eye = player.m_146892_();
      int[] distances = new int[]{40, 50, 60, 72, 84, 96, 112};
      Vec3 best = null;
      double bestScore = Double.NEGATIVE_INFINITY;

      for (int distance : distances) {
         for (int step = -8; step <= 8; step++) {
            double angleOffset = step * 0.1308996938995747;
            double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
            double angle = baseAngle + angleOffset;
            int x = (int)Math.floor(origin.f_82479_ + Math.cos(angle) * distance);
            int z = (int)Math.floor(origin.f_82481_ + Math.sin(angle) * distance);
            BlockPos standPos = findStandablePosAtColumn(level, x, z);
            if (standPos != null) {
               int y = standPos.m_123342_();
               if (Math.abs(y - player.m_20183_().m_123342_()) > 36) {
                  continue;
               }

               BlockPos pos = standPos;
               Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
               if (!requireLos || isVisiblyExposedFromPlayer(level, player, candidate)) {
                  Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
                  double forward = look.m_82526_(toCandidate);
                  double offCenter = offCenterPreference(forward);
                  // Favours forward spots, distance and height close to the player, plus the
                  // off-center preference.
                  double score = forward * 1.0 + distance * 0.03 - Math.abs(y - player.m_20186_()) * 0.05 + offCenter * 2.2;
                  if (score > bestScore) {
                     bestScore = score;
                     best = candidate;
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * Casts rays from the player's eyes to five points on a standing figure at the candidate: head
    * at 1.62, torso at 1.0, feet at 0.2 and shoulders 0.35 to either side along the player's right
    * axis; the head ray must be clear and at least three of the five.
    */
   private static boolean isVisiblyExposedFromPlayer(ServerLevel level, ServerPlayer player, Vec3 candidateFeet) {
      Vec3 from = player.m_146892_();
      Vec3 targetEye = candidateFeet.m_82520_(0.0, 1.62, 0.0);
      Vec3 targetTorso = candidateFeet.m_82520_(0.0, 1.0, 0.0);
      Vec3 targetFeet = candidateFeet.m_82520_(0.0, 0.2, 0.0);
      // Looking straight up or down makes the cross product zero, so +X is used as the sideways
      // axis.
      Vec3 right = player.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0));
      if (right.m_82556_() < 1.0E-6) {
         right = new Vec3(1.0, 0.0, 0.0);
      }

      right = right.m_82541_().m_82490_(0.35);
      Vec3 targetLeftShoulder = targetTorso.m_82546_(right);
      Vec3 targetRightShoulder = targetTorso.m_82549_(right);
      int clear = 0;
      if (hasLineOfSight(level, from, targetEye, player)) {
         clear++;
      }

      if (hasLineOfSight(level, from, targetTorso, player)) {
         clear++;
      }

      if (hasLineOfSight(level, from, targetFeet, player)) {
         clear++;
      }

      if (hasLineOfSight(level, from, targetLeftShoulder, player)) {
         clear++;
      }

      if (hasLineOfSight(level, from, targetRightShoulder, player)) {
         clear++;
      }

      boolean eyeClear = hasLineOfSight(level, from, targetEye, player);
      return eyeClear && clear >= 3;
   }

   /**
    * Peaks at 1 when the forward dot is 0.25, about 75 degrees off the look, and falls linearly to
    * 0 at 0.65 away. Example: dot 0.6 gives 1 − 0.35/0.65 ≈ 0.46; dot −0.4 or 0.9 gives 0.
    */
   private static double offCenterPreference(double forwardDot) {
      double delta = Math.abs(forwardDot - 0.25);
      double normalized = 1.0 - Math.min(1.0, delta / 0.65);
      return Math.max(0.0, normalized);
   }

   /**
    * Scans the (2r + 1)² columns around the seed for standable, visible, not-behind spots with
    * relief of at least 6 within 4 blocks, scoring height most (y × 1.4); returns null when none
    * qualify.
    */
   private static BlockPos refineToMountainPeak(ServerLevel level, ServerPlayer player, BlockPos seed, int radius) {
      Vec3 origin = player.m_20182_();
      Vec3 look = player.m_20154_().m_82541_();
      BlockPos best = null;
      double bestScore = Double.NEGATIVE_INFINITY;

      for (int dx = -radius; dx <= radius; dx++) {
         for (int dz = -radius; dz <= radius; dz++) {
            int x = seed.m_123341_() + dx;
            int z = seed.m_123343_() + dz;
            BlockPos standPos = findStandablePosAtColumn(level, x, z);
            if (standPos != null) {
               int y = standPos.m_123342_();
               if (Math.abs(y - player.m_20183_().m_123342_()) > 36) {
                  continue;
               }

               Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
               if (isVisiblyExposedFromPlayer(level, player, candidate)) {
                  Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
                  double forward = look.m_82526_(toCandidate);
                  if (!(forward < -0.2)) {
                     int relief = getTerrainRelief(level, standPos, 4);
                     if (relief >= 6) {
                        double prominence = getLocalProminence(level, x, z, 4);
                        double offCenter = offCenterPreference(forward);
                        double score = y * 1.4 + prominence * 2.2 + relief * 1.0 + offCenter * 2.2;
                        if (score > bestScore) {
                           bestScore = score;
                           best = standPos;
                        }
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * Maximum minus minimum surface height over the (2r + 1)² square, e.g. 169 columns for r = 6.
    */
   private static int getTerrainRelief(ServerLevel level, BlockPos center, int radius) {
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;

      for (int dx = -radius; dx <= radius; dx++) {
         for (int dz = -radius; dz <= radius; dz++) {
            int x = center.m_123341_() + dx;
            int z = center.m_123343_() + dz;
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            minY = Math.min(minY, surface);
            maxY = Math.max(maxY, surface);
         }
      }

      return minY != Integer.MAX_VALUE && maxY != Integer.MIN_VALUE ? maxY - minY : 0;
   }

   /**
    * Scans down from two above the surface height to at most 48 below it, never within 2 of the
    * world bottom, and returns the first feet position canStandHere accepts.
    */
   private static BlockPos findStandablePosAtColumn(ServerLevel level, int x, int z) {
      int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 2;
      int minY = Math.max(level.m_141937_() + 2, topY - 48);

      for (int y = topY; y >= minY; y--) {
         BlockPos feet = new BlockPos(x, y, z);
         if (level.m_46749_(feet) && canStandHere(level, feet)) {
            return feet;
         }
      }

      return null;
   }

   /**
    * Centre surface height minus the average of the (2r + 1)² − 1 surrounding columns. Example:
    * centre 90 with neighbours averaging 82 gives 8.
    */
   private static double getLocalProminence(ServerLevel level, int x, int z, int radius) {
      int center = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      long sum = 0L;
      int count = 0;

      for (int dx = -radius; dx <= radius; dx++) {
         for (int dz = -radius; dz <= radius; dz++) {
            if (dx != 0 || dz != 0) {
               int sample = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
               sum += sample;
               count++;
            }
         }
      }

      if (count == 0) {
         return 0.0;
      } else {
         double average = (double)sum / count;
         return center - average;
      }
   }

   /**
    * A block ray using collision shapes and ignoring fluids; any block hit counts as blocked.
    */
   private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer player) {
      ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
      HitResult hit = level.m_45547_(ctx);
      return hit.m_6662_() == HitResult.Type.MISS;
   }

   /**
    * A feet spot needs a loaded position, a floor below with a non-empty collision shape that is
    * not air, not leaves, not the second checked tag and holds no fluid, and feet and head blocks
    * free of fluid and liquid blocks, each either air or passing the same state check applied to
    * the floor.
    */
   private static boolean canStandHere(ServerLevel level, BlockPos pos) {
      if (!level.m_46749_(pos)) {
         return false;
      } else {
         BlockPos below = pos.m_7495_();
         BlockState belowState = level.m_8055_(below);
         boolean hasFloor = !belowState.m_60795_()
            && !belowState.m_247087_()
            && !belowState.m_60812_(level, below).m_83281_();
         if (!hasFloor) {
            return false;
         } else if (!belowState.m_204336_(BlockTags.f_13035_) && !belowState.m_204336_(BlockTags.f_13106_)) {
            if (!belowState.m_60819_().m_76178_()) {
               return false;
            } else {
               BlockState state = level.m_8055_(pos);
               BlockState above = level.m_8055_(pos.m_7494_());
               if (state.m_60819_().m_76178_() && above.m_60819_().m_76178_()) {
                  if (state.m_60734_() instanceof LiquidBlock) {
                     return false;
                  } else if (above.m_60734_() instanceof LiquidBlock) {
                     return false;
                  } else if (belowState.m_60734_() instanceof LiquidBlock) {
                     return false;
                  } else {
                     return (state.m_60795_() || state.m_247087_()) && (above.m_60795_() || above.m_247087_());
                  }
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Each tick for every tracked glimpse: drop it if its player is offline or dead or the entity
    * is gone, keep it facing the player, time it out as unseen after 1200 ticks (800 for tree
    * peek), and otherwise vanish it once noticed.
    */
   private static void tickGlimpses(MinecraftServer server) {
      if (!STATE.glimpses.isEmpty()) {
         Iterator<Map.Entry<UUID, GlimpseState>> iterator = STATE.glimpses.entrySet().iterator();

         while (iterator.hasNext()) {
            Map.Entry<UUID, GlimpseState> entry = iterator.next();
            UUID alexId = entry.getKey();
            GlimpseState state = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId);
            // No outcome is applied when the player is gone, so no cooldown or silence is
            // recorded.
            if (player == null || !player.m_6084_()) {
               removeGlimpse(server, alexId);
               iterator.remove();
            } else {
               Entity entity = player.m_284548_().m_8791_(alexId);
               // The entity is looked up in the player's current level; if the player moved to
               // another level it is not found and the entry is dropped.
               if (!(entity instanceof AlexEntity)) {
                  removeGlimpse(server, alexId);
                  iterator.remove();
               } else {
                  AlexEntity alex = (AlexEntity)entity;
                  // Facing is refreshed every tick so the figure keeps looking at the player as
                  // they move.
                  alex.setForcedGazeTarget(player);
                  Vec3 toPlayer = player.m_146892_().m_82546_(alex.m_146892_());
                  double horiz = Math.sqrt(toPlayer.f_82479_ * toPlayer.f_82479_ + toPlayer.f_82481_ * toPlayer.f_82481_);
                  float yaw = (float)(Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0 / Math.PI));
                  float pitch = (float)(-(Mth.m_14136_(toPlayer.f_82480_, horiz) * (180.0 / Math.PI)));
                  alex.m_146922_(yaw);
                  alex.m_5616_(yaw);
                  alex.f_20883_ = yaw;
                  alex.m_146926_(pitch);
                  long nowTick = player.m_284548_().m_46467_();
                  long age = nowTick - state.spawnTick;
                  int maxTicks = state.mode == GlimpseMode.TREE_PEEK ? 800 : 1200;
                  if (age >= maxTicks) {
                     alex.m_146870_();
                     applyGlimpseOutcome(player, state, false);
                     iterator.remove();
                     logGlimpseRemoval(player, "timeout");
                  } else if (state.mode == GlimpseMode.TREE_PEEK) {
                     // Tree peek has no delay or minimum age: crosshair contact or facing it up
                     // close vanishes it at once.
                     if (isPlayerCrosshairOnEntity(player, alex) || isPlayerFacingCloseToEntity(player, alex)) {
                        alex.m_146870_();
                        applyGlimpseOutcome(player, state, true);
                        iterator.remove();
                        logGlimpseRemoval(player, "crosshair");
                     }
                  } else {
                     // A scheduled vanish fires even if the player has since looked away.
                     if (state.pendingVanishTick > 0L && nowTick >= state.pendingVanishTick) {
                        alex.m_146870_();
                        applyGlimpseOutcome(player, state, true);
                        iterator.remove();
                        logGlimpseRemoval(player, state.pendingReason.isBlank() ? "noticed" : state.pendingReason);
                        continue;
                     }

                     // A distant glimpse is only judged after 40 ticks (2 seconds) of existence.
                     if (age >= 40L) {
                        boolean crosshairLocked = isPlayerCrosshairOnEntity(player, alex);
                        if (crosshairLocked) {
                           int delayTicks = STATE.rng.nextInt(31);
                           long candidateTick = nowTick + delayTicks;
                           // A crosshair hit can only bring a pending vanish earlier, never push
                           // it back.
                           if (state.pendingVanishTick <= 0L || candidateTick < state.pendingVanishTick) {
                              state.pendingVanishTick = candidateTick;
                              state.pendingReason = delayTicks == 0 ? "crosshair_instant" : "crosshair_delay";
                           }
                        } else if (state.pendingVanishTick <= 0L && isPlayerClearlySeeing(player, alex)) {
                           // A clear look without the crosshair schedules the vanish 50–100 ticks
                           // later, only when none is pending.
                           int span = 50;
                           int delayTicks = 50 + STATE.rng.nextInt(span + 1);
                           state.pendingVanishTick = nowTick + delayTicks;
                           state.pendingReason = "visible_los";
                        }

                        if (state.pendingVanishTick > 0L && nowTick >= state.pendingVanishTick) {
                           alex.m_146870_();
                           applyGlimpseOutcome(player, state, true);
                           iterator.remove();
                           logGlimpseRemoval(player, state.pendingReason.isBlank() ? "noticed" : state.pendingReason);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Searches every level, since the entity may not be where the player is, and discards the first
    * match.
    */
   private static void removeGlimpse(MinecraftServer server, UUID alexId) {
      for (ServerLevel level : server.m_129785_()) {
         Entity entity = level.m_8791_(alexId);
         if (entity != null) {
            entity.m_146870_();
            break;
         }
      }
   }

   /**
    * Iterates a copy so entries can be removed from the live map; no outcome is applied.
    */
   private static void removeAllGlimpsesForPlayer(UUID playerId, MinecraftServer server) {
      if (server != null) {
         for (Map.Entry<UUID, GlimpseState> entry : new ArrayList<>(STATE.glimpses.entrySet())) {
            if (entry.getValue().playerId.equals(playerId)) {
               removeGlimpse(server, entry.getKey());
               STATE.glimpses.remove(entry.getKey());
            }
         }
      }
   }

   /**
    * Refuses when 8 glimpses exist in total or this player already has one.
    */
   private static boolean canCreateGlimpseFor(ServerPlayer player) {
      if (STATE.glimpses.size() >= 8) {
         return false;
      } else {
         int count = 0;

         for (GlimpseState gs : STATE.glimpses.values()) {
            if (gs.playerId.equals(player.m_20148_())) {
               count++;
            }
         }

         return count < 1;
      }
   }

   /**
    * A dot of at least 0.85 is within about 32 degrees of the view centre, plus the visibility
    * check.
    */
   private static boolean isPlayerLookingAt(ServerPlayer player, AlexEntity alex) {
      Vec3 playerLook = player.m_20154_().m_82541_();
      Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_()).m_82541_();
      double dot = playerLook.m_82526_(toAlex);
      return dot >= 0.85F && player.m_142582_(alex);
   }

   /**
    * A dot of at least 0.25 is within about 75 degrees of the view centre, plus the visibility
    * check.
    */
   private static boolean isPlayerClearlySeeing(ServerPlayer player, AlexEntity alex) {
      Vec3 playerLook = player.m_20154_().m_82541_();
      Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_()).m_82541_();
      double dot = playerLook.m_82526_(toAlex);
      return (double)dot >= 0.25 && player.m_142582_(alex);
   }

   /**
    * Tests the 128-block look ray against the entity's box grown by 0.05, then visibility.
    */
   private static boolean isPlayerCrosshairOnEntity(ServerPlayer player, Entity target) {
      Vec3 from = player.m_146892_();
      Vec3 to = from.m_82549_(player.m_20154_().m_82490_(128.0));
      return target.m_20191_().m_82400_(0.05).m_82371_(from, to).isEmpty() ? false : player.m_142582_(target);
   }

   /**
    * Within 2.75 blocks and within about 45 degrees (dot of at least 0.7); at zero distance only
    * visibility is checked.
    */
   private static boolean isPlayerFacingCloseToEntity(ServerPlayer player, Entity target) {
      double maxClose = 2.75;
      double distanceSqr = player.m_20280_(target);
      if (distanceSqr > maxClose * maxClose) {
         return false;
      } else {
         Vec3 toTarget = target.m_146892_().m_82546_(player.m_146892_());
         double length = toTarget.m_82553_();
         if (length < 1.0E-6) {
            return player.m_142582_(target);
         } else {
            Vec3 dir = toTarget.m_82490_(1.0 / length);
            double dot = player.m_20154_().m_82541_().m_82526_(dir);
            return dot >= 0.7 && player.m_142582_(target);
         }
      }
   }

   private static void logGlimpseRemoval(ServerPlayer player, String reason) {
      if (DEBUG) {
         AlexHorrorMod.LOGGER.info("[Director] Glimpse removed for {} ({})", player.m_36316_().getName(), reason);
      }
   }

   /**
    * Seen: record the observation, set the full fatigue-scaled cooldown, spend 0.6 budget for the
    * distant glimpse and add 1800–4199 ticks of player silence. Unseen: a 60-second cooldown
    * without scaling so it can retry soon.
    */
   private static void applyGlimpseOutcome(ServerPlayer player, GlimpseState glimpseState, boolean playerSawIt) {
      if (player != null) {
         PlayerState state = STATE.players.get(player.m_20148_());
         if (state != null) {
            long now = player.m_9236_().m_46467_();
            EventType type = glimpseState.mode == GlimpseMode.TREE_PEEK ? EventType.STALKER_TREE_PEEK : EventType.ALEX_DISTANT_GLIMPSE;
            if (playerSawIt) {
               AlexEventObservationService.recordDistantGlimpseVisual(
                  player,
                  type == EventType.STALKER_TREE_PEEK ? "tree_peek_seen" : "glimpse_seen",
                  System.currentTimeMillis()
               );
               setCooldown(state, type, now, type.cooldownSeconds, true);
               if (type == EventType.ALEX_DISTANT_GLIMPSE) {
                  state.alexPresence.lastPresenceTick = now;
                  state.alexPresence.budget = Math.max(0.0F, state.alexPresence.budget - 0.6F);
               }

               // nextInt(2400) gives 0–2399, so the silence lasts 1800 to 4199 ticks.
               int silenceTicks = 1800 + STATE.rng.nextInt(Math.max(1, 2400));
               state.silentUntilTick = Math.max(state.silentUntilTick, now + silenceTicks);
               if (DEBUG) {
                  AlexHorrorMod.LOGGER
                     .info(
                        "[Director] Glimpse SEEN by {} type={} silence={}ticks cooldown={}s",
                        new Object[]{player.m_36316_().getName(), type, silenceTicks, type.cooldownSeconds}
                     );
               }
            } else {
               setCooldown(state, type, now, 60, false);
               if (DEBUG) {
                  AlexHorrorMod.LOGGER
                     .info(
                        "[Director] Glimpse UNSEEN by {} type={} minimal_cooldown={}s", new Object[]{player.m_36316_().getName(), type, 60}
                     );
               }
            }
         }
      }
   }

   /**
    * A one-time chance per player state: in the window 54,000–108,000 ticks after joinTick the
    * check rolls 2%, and a failed roll marks it attempted so it is never tried again; a passed
    * roll still needs night, Y below 60 or isolation, and if none holds nothing is marked.
    */
   private static boolean canTriggerWhisperingSpirits(ServerPlayer player, PlayerState state, long now) {
      if (!WhisperingSpiritsBridge.isWhisperingSpiritModPresent()) {
         return false;
      } else if (!(player.m_9236_() instanceof ServerLevel level)) {
         return false;
      } else if (state.whisperingTriggered) {
         return false;
      } else if (state.whisperingAttempted) {
         return false;
      } else {
         long sessionTicks = now - state.joinTick;
         if (sessionTicks >= 54000L && sessionTicks <= 108000L) {
            if (STATE.rng.nextFloat() > 0.02F) {
               state.whisperingAttempted = true;
               state.whisperingAttemptTick = now;
               logReject(player, EventType.WHISPERING_SPIRITS, "whispering_roll_failed");
               return false;
            } else {
               long timeOfDay = level.m_46468_() % 24000L;
               boolean night = timeOfDay >= 13000L;
               boolean underground = player.m_20186_() < 60.0;
               boolean isolated = isPlayerIsolated(player, 32.0);
               return night || underground || isolated;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Delegates to the shared world context helper.
    */
   public static boolean isPlayerIsolated(ServerPlayer player, double radius) {
      return AlexWorldContext.isPlayerIsolated(player, radius);
   }

   /**
    * True during either the global or the player's own silence; false for a player without state.
    */
   public static boolean isPlayerSilent(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         PlayerState state = STATE.players.get(player.m_20148_());
         if (state == null) {
            return false;
         } else {
            long now = player.m_9236_().m_46467_();
            return isSilentActive(state, now);
         }
      }
   }

   /**
    * Combat means a positive value in the checked timer field, or the last-hurt stamp within 200
    * ticks of the player's tick counter.
    */
   private static boolean isPlayerInCombat(ServerPlayer player) {
      if (player == null) {
         return false;
      } else {
         if (player.f_20916_ > 0) {
            return true;
         } else {
            int lastHurt = player.m_21213_();
            return lastHurt > 0 && player.f_19797_ - lastHurt < 200;
         }
      }
   }

    /**
     * Logs only when DEBUG and LOG_REJECTIONS are both on; a null type is shown as DIRECTOR.
     */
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

    /**
     * All mutable director state, server-wide and per player; rng is shared by every random
     * decision in the director.
     */
    private static class DirectorState {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private final Map<UUID, Long> offlineSinceTick = new HashMap<>();
        private final Map<UUID, Long> offlineSinceRealMs = new HashMap<>();
        private final Random rng = new Random();
        private final Map<UUID, GlimpseState> glimpses = new HashMap<>();
        /**
         * −1 means not yet recorded; onServerTick sets it on the first tick.
         */
        private long worldStartTick = -1L;
        private long globalSilentUntilTick = 0L;
        private long leaflessHardCutGlobalCooldownUntilTick = 0L;
        /**
         * Sign focus: the player currently allowed signs, the previous one for rotation, the end
         * tick and the used and maximum event counts.
         */
        private UUID signFocusPlayerId = null;
        private UUID signLastFocusedPlayerId = null;
        private long signFocusUntilTick = 0L;
        private int signFocusEvents = 0;
        private int signFocusMaxEvents = 0;
        private long signIdleUntilTick = 0L;
        private long signGlobalCooldownUntilTick = 0L;
        /**
         * Global sign ticks in ascending order, pruned to the last hour.
         */
        private final Deque<Long> recentGlobalSignTicks = new ArrayDeque<>();
        /**
         * At most one cave laugh can be pending; a scheduled tick of 0 means none.
         */
        private UUID caveLaughTargetPlayerId = null;
        private long caveLaughScheduledTick = 0L;
        private long caveLaughGlobalCooldownUntilTick = 0L;
        /**
         * Set by ensurePersistenceLoaded; flagStateDirty marks it so the world save writes the
         * state.
         */
        private DirectorSavedData savedData = null;
        private boolean persistenceLoaded = false;
    }

    /**
     * Holds the serialized state tag; deserializeState builds STATE from the loaded copy, and
     * saving re-serializes the live STATE.
     */
    private static class DirectorSavedData extends SavedData {
        private CompoundTag stateTag = new CompoundTag();

        private static DirectorSavedData load(CompoundTag tag) {
            DirectorSavedData data = new DirectorSavedData();
            // A copy is kept so later changes to the loaded tag do not alter the stored snapshot.
            data.stateTag = tag.m_6426_();
            return data;
        }

        @Override
        public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
            // Only the live instance re-serializes the current state; stale instances write their snapshot
            if (STATE.savedData == this) {
                // An instance no longer linked to STATE writes its last snapshot instead of the
                // current state.
                this.stateTag = serializeState(STATE);
            }
            tag.m_128391_(this.stateTag.m_6426_());
            return tag;
        }
    }

    /**
     * Loads or creates the saved data once per DirectorState; since onServerStopped replaces
     * STATE, the next server start loads again.
     */
    private static void ensurePersistenceLoaded(MinecraftServer server) {
        if (STATE.persistenceLoaded) {
            return;
        }
        // Without an overworld yet, loading waits for a later call.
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
        // A fresh state drops all players, glimpse records and the saved-data link, so the next
        // world loads its own.
        STATE = new DirectorState();
    }

    /**
     * Ignored until persistence is loaded, so changes made before loading are not marked.
     */
    private static void flagStateDirty() {
        if (!STATE.persistenceLoaded) {
            return;
        }
        STATE.savedData.m_77762_();
    }

    /**
     * Writes the global fields, each PlayerState, the offline stamps and the glimpse records into
     * one tag; the keys must match deserializeState, and zero or negative sign ticks are dropped.
     */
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
            // Pairs already written by the first loop are skipped so each player appears once.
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

    /**
     * Per-player director state; ticks are game times of the player's level, and 0 means unset for
     * most stamps.
     */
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

        /**
         * A new state starts the join grace now and delays its first sample by 200 ticks.
         */
        private PlayerState(long now) {
            this.joinTick = now;
            this.nextSampleTick = now + 200;
        }
    }

    /**
     * Playstyle scores kept in 0–10 by updateProfile and read by computeDesire and the context
     * strings.
     */
    private static class BehaviorProfile {
        private float minerScore = 0;
        private float explorerScore = 0;
        private float builderScore = 0;
        private float travelerScore = 0;
        private float baseDwellerScore = 0;
        private long lastProfileUpdateTick = 0;
    }

    /**
     * Raised per successful event tier and decayed per second; total gates tiers and lengthens
     * cooldowns.
     */
    private static class Fatigue {
        private float total = 0;
        private float alexPresence = 0;
        private float ambientOnly = 0;
        private long lastDecayTick = 0;
    }

    /**
     * Hint and pressure counts with their last ticks, which decayNarrative uses to reset stale
     * counts, plus the last manifestation tick.
     */
    private static class NarrativeState {
        private int hintCount = 0;
        private int pressureCount = 0;
        private long lastHintTick = 0;
        private long lastPressureTick = 0;
        private long lastManifestationTick = 0;
    }

    /**
     * Budget in 0–1 spent by seen distant glimpses and refilled by 0.04 per minute.
     */
    private static class AlexPresenceState {
        private float budget = 1.0F;
        private long lastPresenceTick = 0;
        private long lastRegenTick = 0;
    }

    /**
     * Cached results of the last sample's world checks and transition stamps; 0 means not set.
     */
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

    /**
     * Clears and refills the given state from a saved tag; missing keys read as 0, false or empty,
     * unknown enum names are skipped, and lists are trimmed to 12 history and 24 suppressed
     * entries.
     */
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
        // 10 is the compound tag type id, so only compound entries are read.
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
            // Entries without an id are skipped.
            if (!p.m_128403_("id")) continue;
            UUID id = p.m_128342_("id");
            long joinTick = p.m_128454_("joinTick");
            // The constructor's nextSampleTick is overwritten just below.
            PlayerState ps = new PlayerState(joinTick);
            ps.nextSampleTick = p.m_128454_("nextSampleTick");
            ps.lastEventTick = p.m_128454_("lastEventTick");
            ps.lastAlexTick = p.m_128454_("lastAlexTick");
            ps.sessionEventsCount = p.m_128451_("sessionEventsCount");
            ps.joinTick = joinTick;
            // 8 is the string tag type id; a missing or non-string value leaves the field at its
            // default.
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
            // 6 is the double tag type id; all three coordinates must be present to restore the
            // position.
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
                    // Types not counted as showcase events are dropped on load, as they are when
                    // recording.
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
            // Every entry keeps its tick stamp, including the zero written for real-time-only
            // players; pruneOfflineState then uses the real-time stamp when it is present.
            out.offlineSinceTick.put(id, off.m_128454_("tick"));
            // 4 is the long tag type id; a missing or zero stamp is not restored.
            long realMs = off.m_128425_("realMs", 4) ? off.m_128454_("realMs") : 0L;
            if (realMs > 0L) out.offlineSinceRealMs.put(id, realMs);
        }
        ListTag glimpseList = tag.m_128437_("glimpses", 10);
        for (int i = 0; i < glimpseList.size(); i++) {
            CompoundTag g = glimpseList.m_128728_(i);
            if (!g.m_128403_("alexId") || !g.m_128403_("playerId")) continue;
            // The mode stays DISTANT unless a valid saved mode is found.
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
