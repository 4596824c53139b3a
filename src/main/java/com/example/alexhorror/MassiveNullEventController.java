/*
 * Stages a scripted horror scene around one server player: sixty NullEntity followers in a grid
 * behind the player, plus one AlexEntity centred in front of them, which follow, freeze while
 * stared at, then chase. A trigger entry point runs preconditions, searches for a placement plan
 * (buildSpawnPlan → resolveSpawnPoint → trySkyFallback), spawns every entity and records a
 * SceneState in ACTIVE keyed by the player's UUID. Each server tick, onServerTick walks ACTIVE and
 * advances each scene through FOLLOW, STARE and CHASE in tickScene, ending it by timeout, catch or
 * lost entities. All state is static and shared. Removals requested while that walk is running are
 * queued and applied when it ends.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MassiveNullEventController {

    /**
     * Attached both as an entity tag and as a true boolean in persistent data on every spawned
     * scene entity.
     */
    private static final String TAG_EVENT_ENTITY = "alexhorror_massive_null_entity";

    /**
     * Must match the size of FORMATION_SLOTS (6 rows × 10 columns = 60); buildSpawnPlan discards
     * any attempt that resolves a different number of points.
     */
    private static final int NULL_COUNT = 60;

    /**
     * Compared as a square (2500) against other live, non-spectator players in the same level.
     */
    private static final double ISOLATION_RADIUS = 50.0;
    /**
     * Either this motion threshold or the f_20902_ input check in isMoving counts the player as
     * moving.
     */
    private static final double MIN_PLAYER_MOVE_SPEED = 0.06;

    /**
     * Stare timings are counted in level ticks from stareStartTick: the laugh plays at 40, an
     * early chase needs at least 60 plus 10 consecutive look-away ticks, and the chase starts
     * unconditionally at 120.
     */
    private static final int LAUGH_DELAY_TICKS = 40;
    private static final int CHASE_AFTER_STARE_TICKS = 120;
    private static final int EARLY_CHASE_MIN_STARE_TICKS = 60;
    private static final int EARLY_CHASE_LOOK_BREAK_TICKS = 10;
    /**
     * Limits are checked in onServerTick before tickScene runs: 18000 ticks from spawnTick for the
     * whole scene and 1200 ticks from chaseStartTick for the chase.
     */
    private static final int MAX_SCENE_TICKS = 18_000;
    private static final int MAX_CHASE_TICKS = 20 * 60;
    /**
     * In an ambush, the frozen pause between the player turning toward the scene and the chase
     * starting.
     */
    private static final int AMBUSH_GRACE_TICKS = 20;

    /**
     * Turning at least this far from initialForward counts as facing the scene even when no entity
     * is in view; 90 degrees alone is not enough.
     */
    private static final float TURN_AROUND_DEGREES = 95.0F;
    /**
     * Minimum dot product between the look vector and the direction to an eye point, a cone of
     * roughly 77 degrees around the look direction.
     */
    private static final double LOOK_DOT_THRESHOLD = 0.22;

    /**
     * Per-tick step lengths passed to moveToward, in blocks.
     */
    private static final double FOLLOW_MIN_SPEED = 0.12;
    private static final double FOLLOW_MAX_SPEED = 0.29;
    private static final double CHASE_SPEED = 0.42;

    /**
     * Squared catch distance (1.44), so any entity whose centre is within 1.2 blocks counts as
     * touching.
     */
    private static final double HIT_DISTANCE_SQR = 1.2 * 1.2;
    private static final float CATCH_DAMAGE = 8.0F;

    /**
     * Columns sit 2.05 apart laterally, which clears this, but rows are only 1.2 apart, so two
     * ground slots in the same column fail it and one must be nudged or lifted by the sky
     * fallback.
     */
    private static final double MIN_SLOT_SEPARATION = 1.95;
    private static final double MIN_SLOT_SEPARATION_SQR = MIN_SLOT_SEPARATION * MIN_SLOT_SEPARATION;

    /**
     * Offsets tried around a slot's centre along rightDir and backDir; 9 × 5 gives 45 ground
     * candidates per slot, tried centre first and then in widening alternation.
     */
    private static final double[] LATERAL_NUDGE = new double[] { 0.0, 0.55, -0.55, 1.10, -1.10, 1.65, -1.65, 2.20, -2.20 };
    private static final double[] BACK_NUDGE = new double[] { 0.0, 0.45, -0.45, 0.90, -0.90 };
    /**
     * Heights above baseY tried in order when a ground candidate is rejected; the first clear,
     * separated and visible one wins.
     */
    private static final double[] SKY_FALLBACK_Y_OFFSETS = new double[] { 2.2, 3.0, 3.8, 4.6, 5.4 };

    /**
     * The search order is 11 yaw offsets × 5 lateral shifts × 3 back shifts, giving 165 origin
     * attempts before the plan search gives up.
     */
    private static final List<Double> ORIENTATION_OFFSETS_DEGREES = List.of(
            0.0, 6.0, -6.0, 12.0, -12.0, 18.0, -18.0, 24.0, -24.0, 30.0, -30.0);
    private static final List<Double> CENTER_LATERAL_SHIFTS = List.of(0.0, -1.0, 1.0, -2.0, 2.0);
    private static final List<Double> CENTER_BACK_SHIFTS = List.of(0.0, 0.7, 1.4);

    private static final List<FormationSlot> FORMATION_SLOTS = buildFormationSlots();
    /**
     * Alex stands 4.7 behind the player, just ahead of the first null row at 5.2, on the ground
     * and centred.
     */
    private static final FormationSlot ALEX_SLOT = new FormationSlot(4.7, 0.0, 0.0, false);
    /**
     * Footstep cadence: a sound needs both the tick gap and 0.82 blocks of accumulated player
     * travel.
     */
    private static final int FOOTSTEP_MIN_INTERVAL_TICKS = 5;
    private static final int FOOTSTEP_MAX_INTERVAL_TICKS = 9;
    private static final float FOOTSTEP_VOLUME = 1.35F;
    private static final float FOOTSTEP_BASE_PITCH = 0.95F;
    private static final double FOOTSTEP_DISTANCE_PER_STEP = 0.82;

    /**
     * One scene per player UUID; a second trigger for the same player fails with ALREADY_ACTIVE.
     */
    private static final Map<UUID, SceneState> ACTIVE = new HashMap<>();
    /**
     * Set only for the duration of the onServerTick loop. While it is set, removals from ACTIVE
     * are queued here rather than applied, because removing directly while the entry-set iterator
     * is open would make the next it.next() throw ConcurrentModificationException.
     */
    private static final List<UUID> DEFERRED_REMOVALS = new ArrayList<>();
    private static boolean TICKING_ACTIVE_SCENES = false;

    private MassiveNullEventController() {
    }

    /**
     * Runs the same gates as a normal trigger, then a full, silent plan search, so a true result
     * means a formation could be placed now. The check is as costly as a real trigger's search.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (!isBasicPlayerValid(player))
            return false;
        if (!isPlayerIsolated(player, ISOLATION_RADIUS))
            return false;
        if (!isMoving(player))
            return false;
        if (!hasOpenSky(player))
            return false;
        if (ACTIVE.containsKey(player.m_20148_()))
            return false;
        SpawnPlan plan = buildSpawnPlan(player, false, false);
        return plan != null;
    }

    /**
     * Normal trigger: all gates apply and there is no forced placement.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        return triggerInternal(player, false, false);
    }

    /**
     * Skips the isolation, movement and open-sky gates but still needs a valid formation.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return triggerInternal(player, true, false);
    }

    /**
     * Skips the gates, and if no valid formation exists it forces one with placeAnyway; the scene
     * skips STARE and Alex joins the chase.
     */
    public static ControllerResult ambush(ServerPlayer player) {
        return triggerInternal(player, true, true);
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Removes the scene's entities in every level, then drops the ACTIVE entry, or queues the drop
     * if called from inside the tick loop.
     */
    public static ControllerResult forceStop(ServerPlayer player) {
        if (player == null)
            return ControllerResult.failure("NO_PLAYER");
        UUID playerId = player.m_20148_();
        SceneState state = ACTIVE.get(playerId);
        if (state == null)
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        cleanupScene(player.m_284548_(), state, "force_stop");
        deferOrRemoveActiveScene(playerId);
        return ControllerResult.success();
    }

    /**
     * Reports the phase and the number of null ids still tracked; collectNulls prunes dead ones
     * each tick, so the count can fall below 60.
     */
    public static String debugStatus(ServerPlayer player) {
        if (player == null)
            return "player=null";
        SceneState state = ACTIVE.get(player.m_20148_());
        if (state == null)
            return "inactive";
        return "active phase=" + state.phase + " nulls=" + state.nullSlots.size();
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        UUID playerId = player.m_20148_();
        SceneState state = ACTIVE.get(playerId);
        if (state == null)
            return;
        cleanupScene(player.m_284548_(), state, "logout");
        deferOrRemoveActiveScene(playerId);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ACTIVE.clear();
        DEFERRED_REMOVALS.clear();
        TICKING_ACTIVE_SCENES = false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty())
            return;

        // Raised before the iterator is created and lowered in finally, so
        // deferOrRemoveActiveScene always sees the correct state, even if a scene throws.
        TICKING_ACTIVE_SCENES = true;
        try {
            Iterator<Map.Entry<UUID, SceneState>> it = ACTIVE.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<UUID, SceneState> entry = it.next();
                SceneState state = entry.getValue();
                // The player is looked up by UUID each tick rather than held by reference.
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());

                // Cleanup needs a level obtained from the player, so when the lookup returns null
                // the entry is only removed from the map and no entities are searched for.
                if (!isBasicPlayerValid(player)) {
                    if (player != null) {
                        cleanupScene(player.m_284548_(), state, "player_invalid");
                    }
                    it.remove();
                    continue;
                }

                ServerLevel level = player.m_284548_();
                long now = level.m_46467_();
                // Timeouts are checked before tickScene, so a timed-out scene gets no further
                // movement on its last tick.
                if (now - state.spawnTick > MAX_SCENE_TICKS) {
                    cleanupScene(level, state, "scene_timeout");
                    it.remove();
                    continue;
                }
                if (state.phase == Phase.CHASE && now - state.chaseStartTick > MAX_CHASE_TICKS) {
                    cleanupScene(level, state, "chase_timeout");
                    it.remove();
                    continue;
                }

                // A false result means tickScene has already cleaned up, so only the map entry is
                // left to drop.
                boolean keepScene = tickScene(level, player, state, now);
                if (!keepScene) {
                    it.remove();
                }
            }
        } finally {
            TICKING_ACTIVE_SCENES = false;
            // Applies removals queued by forceStop or logout while the loop was running.
            flushDeferredRemovals();
        }
    }

    /**
     * Gates apply in order (valid player, not already active, then the three environment checks
     * unless bypassed), and the first failure returns its code. A plan is then built with failure
     * logging, and the entities are spawned.
     */
    private static ControllerResult triggerInternal(ServerPlayer player, boolean debugBypass, boolean ambush) {
        if (!isBasicPlayerValid(player))
            return ControllerResult.failure("INVALID_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_()))
            return ControllerResult.failure("ALREADY_ACTIVE");

        if (!debugBypass) {
            if (!isPlayerIsolated(player, ISOLATION_RADIUS))
                return ControllerResult.failure("NOT_ISOLATED");
            if (!isMoving(player))
                return ControllerResult.failure("PLAYER_NOT_MOVING");
            if (!hasOpenSky(player))
                return ControllerResult.failure("NO_OPEN_SKY");
        }

        // In ambush mode buildSpawnPlan never returns null, so NO_VALID_FORMATION comes only from
        // the non-ambush paths.
        SpawnPlan plan = buildSpawnPlan(player, true, ambush);
        if (plan == null)
            return ControllerResult.failure("NO_VALID_FORMATION");

        ServerLevel level = player.m_284548_();
        List<NullEntity> spawnedNulls = new ArrayList<>();
        // Each null's UUID is mapped to the slot it was actually placed with, which can be a
        // sky-fallback flying slot rather than the original grid slot.
        Map<UUID, FormationSlot> slotByNull = new HashMap<>();
        AlexEntity alex = null;

        try {
            // Spawn the nulls, then Alex; on any failure everything spawned so far is removed.
            for (SpawnPoint point : plan.nullPoints) {
                NullEntity nullEntity = spawnNullEntity(level, player, point);
                if (nullEntity == null)
                    throw new IllegalStateException("null_spawn_failed");
                spawnedNulls.add(nullEntity);
                slotByNull.put(nullEntity.m_20148_(), point.slot);
            }

            alex = spawnAlexCenter(level, player, plan.alexPoint);
            if (alex == null)
                throw new IllegalStateException("alex_spawn_failed");

            long now = level.m_46467_();
            // backDir and rightDir come from the plan and may be rotated up to 30 degrees from the
            // player's look. initialForward is the player's flat look at spawn time and serves as
            // the reference for the turn-around check.
            SceneState scene = new SceneState(
                    player.m_20148_(),
                    alex.m_20148_(),
                    slotByNull,
                    plan.backDir,
                    plan.rightDir,
                    getFlatLook(player),
                    now,
                    ambush);
            // Registered only after every entity spawned, so a scene in ACTIVE never starts with
            // missing members.
            ACTIVE.put(player.m_20148_(), scene);

            AlexHorrorMod.LOGGER.info(
                    "[MassiveNull] scene_started player={} nulls={} baseY={} debugBypass={}",
                    player.m_36316_().getName(),
                    spawnedNulls.size(),
                    String.format("%.1f", plan.baseY),
                    debugBypass);
            return ControllerResult.success();
        } catch (Exception ex) {
            if (alex != null)
                alex.m_146870_();
            for (NullEntity e : spawnedNulls)
                e.m_146870_();
            AlexHorrorMod.LOGGER.warn("[MassiveNull] scene_start_failed player={} reason={}", player.m_36316_().getName(),
                    ex.getMessage());
            return ControllerResult.failure("SPAWN_FAILED");
        }
    }

    /**
     * Returns true to keep the scene. Every false path calls cleanupScene first, directly or
     * through onPlayerCaught, so the caller only removes the map entry.
     */
    private static boolean tickScene(ServerLevel level, ServerPlayer player, SceneState state, long now) {
        AlexEntity alex = getAlex(level, state.alexId);
        if (alex == null) {
            cleanupScene(level, state, "alex_missing");
            return false;
        }

        // Losing Alex or all nulls ends the scene; losing only some nulls lets it continue with
        // the rest.
        List<NullEntity> nulls = collectNulls(level, state);
        if (nulls.isEmpty()) {
            cleanupScene(level, state, "nulls_missing");
            return false;
        }

        // All entities turn toward the player every tick, whatever the phase.
        for (NullEntity nullEntity : nulls) {
            lookAtPlayer(nullEntity, player);
        }
        lookAtPlayer(alex, player);

        // Phase 1: the formation follows behind the player.
        if (state.phase == Phase.FOLLOW) {
            // The first tick the player turns toward the scene is recorded once; ambushSeenTick
            // stays -1 until then.
            if (state.ambush && state.ambushSeenTick < 0L && hasPlayerTurnedToFaceScene(player, state, nulls, alex)) {
                state.ambushSeenTick = now;
            }
            // After the ambush is seen, the group stays frozen and this branch returns early,
            // bypassing following, footsteps and STARE. After 20 ticks (seen at tick 1000, chase
            // at 1020) the phase jumps straight to CHASE.
            if (state.ambush && state.ambushSeenTick >= 0L) {
                freezeEntity(alex);
                for (NullEntity nullEntity : nulls) {
                    freezeEntity(nullEntity);
                }
                if (now - state.ambushSeenTick >= AMBUSH_GRACE_TICKS) {
                    state.phase = Phase.CHASE;
                    state.chaseStartTick = now;
                    level.m_6263_(
                            null,
                            player.m_20185_(),
                            player.m_20186_(),
                            player.m_20189_(),
                            ModSounds.NULL_CHASE_JUMPSCARE.get(),
                            SoundSource.HOSTILE,
                            2.2F,
                            1.0F);
                    AlexHorrorMod.LOGGER.info("[MassiveNull] phase=CHASE (ambush) player={}", player.m_36316_().getName());
                }
                return true;
            }

            // Alex always follows at the minimum speed toward ALEX_SLOT, while the nulls use the
            // variable followSpeed.
            updateFollowerPosition(alex, level, player, ALEX_SLOT, state, FOLLOW_MIN_SPEED);
            // The player's motion magnitude plus 0.03, bounded to 0.12–0.29. For example, 0.20
            // gives 0.23, and 0.30 gives 0.33, which is held to 0.29.
            double followSpeed = Mth.m_14008_(player.m_20184_().m_165924_() + 0.03, FOLLOW_MIN_SPEED, FOLLOW_MAX_SPEED);
            for (NullEntity nullEntity : nulls) {
                FormationSlot slot = state.nullSlots.get(nullEntity.m_20148_());
                if (slot == null)
                    continue;
                updateFollowerPosition(nullEntity, level, player, slot, state, followSpeed);
            }

            // Footsteps are tied to the player's own travel and played around Alex, so they sound
            // like someone walking close behind.
            maybePlayFollowerFootstep(level, player, state, now, alex);

            // The check runs after the group has moved this tick, so it judges their new
            // positions.
            if (hasPlayerTurnedToFaceScene(player, state, nulls, alex)) {
                state.phase = Phase.STARE;
                state.stareStartTick = now;
                freezeEntity(alex);
                for (NullEntity nullEntity : nulls) {
                    freezeEntity(nullEntity);
                }
                AlexHorrorMod.LOGGER.info("[MassiveNull] phase=STARE player={}", player.m_36316_().getName());
            }
            return true;
        }

        // Phase 2: everyone stands still while the player stares; laugh, then start the chase.
        if (state.phase == Phase.STARE) {
            // Freezing every tick keeps the group still even if other logic moves them.
            freezeEntity(alex);
            for (NullEntity nullEntity : nulls) {
                freezeEntity(nullEntity);
            }
            long stareTicks = now - state.stareStartTick;
            // lookBreakTicks counts consecutive ticks without looking, so one glance back resets
            // it to zero.
            boolean lookingNow = isPlayerLookingAtGroup(player, nulls, alex);
            if (lookingNow) {
                state.lookBreakTicks = 0;
            } else {
                state.lookBreakTicks++;
            }

            // laughPlayed guarantees the laugh sound plays only once per scene.
            if (!state.laughPlayed && stareTicks >= LAUGH_DELAY_TICKS) {
                level.m_6263_(
                        null,
                        alex.m_20185_(),
                        alex.m_20186_(),
                        alex.m_20189_(),
                        ModSounds.ALEX_WITH_HEROBRINE.get(),
                        SoundSource.HOSTILE,
                        1.8F,
                        1.0F);
                state.laughPlayed = true;
                AlexHorrorMod.LOGGER.info("[MassiveNull] laugh_played player={}", player.m_36316_().getName());
            }

            // For example, at stareTicks 70, with the player looking away for the last 10 ticks
            // and moving, the chase starts early; if the player keeps staring, it starts at tick
            // 120.
            boolean shouldChase = stareTicks >= CHASE_AFTER_STARE_TICKS
                    || (stareTicks >= EARLY_CHASE_MIN_STARE_TICKS
                            && state.lookBreakTicks >= EARLY_CHASE_LOOK_BREAK_TICKS
                            && isMoving(player));
            if (shouldChase) {
                state.phase = Phase.CHASE;
                state.chaseStartTick = now;
                level.m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        ModSounds.NULL_CHASE_JUMPSCARE.get(),
                        SoundSource.HOSTILE,
                        2.2F,
                        1.0F);
                AlexHorrorMod.LOGGER.info("[MassiveNull] phase=CHASE player={} stareTicks={}", player.m_36316_().getName(),
                        stareTicks);
            }

            return true;
        }

        // Phase 3: chase; any touch catches the player.
        if (state.ambush) {
            moveToward(alex, new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()), CHASE_SPEED);
            if (touchesPlayer(alex, player)) {
                onPlayerCaught(level, player, state);
                return false;
            }
        } else {
            // In a normal chase Alex stays in place and only the nulls pursue.
            freezeEntity(alex);
        }

        for (NullEntity nullEntity : nulls) {
            FormationSlot slot = state.nullSlots.get(nullEntity.m_20148_());
            if (slot == null)
                continue;
            // Flying nulls aim 2.5 blocks above the player's y, but touchesPlayer can still fire
            // through its distance or inflated-box tests.
            double targetY = slot.flying ? player.m_20186_() + 2.5 : player.m_20186_();
            moveToward(nullEntity, new Vec3(player.m_20185_(), targetY, player.m_20189_()), CHASE_SPEED);
            lookAtPlayer(nullEntity, player);
            if (touchesPlayer(nullEntity, player)) {
                onPlayerCaught(level, player, state);
                return false;
            }
        }
        return true;
    }

    /**
     * The catch applies CATCH_DAMAGE (8) through the damage source from m_269291_().m_269425_().
     * Non-ambush scenes also send a "Lights out" message through f_8906_. Removal from ACTIVE is
     * left to the caller.
     */
    private static void onPlayerCaught(ServerLevel level, ServerPlayer player, SceneState state) {
        player.m_6469_(player.m_269291_().m_269425_(), CATCH_DAMAGE);
        if (!state.ambush) {
            player.f_8906_.m_9942_(Component.m_237113_("Lights out"));
        }
        cleanupScene(level, state, "player_caught");
        AlexHorrorMod.LOGGER.info("[MassiveNull] player_caught player={} damage={}", player.m_36316_().getName(), CATCH_DAMAGE);
    }

    /**
     * Tries up to 165 origins, each resolving all 60 null slots in order and then Alex. The first
     * fully resolved origin wins. Each accepted point is added to nullPoints before the next slot,
     * so later slots must keep their distance from earlier ones. Without a valid origin, only
     * ambush mode builds a forced plan.
     */
    private static SpawnPlan buildSpawnPlan(ServerPlayer player, boolean logFailure, boolean ambush) {
        ServerLevel level = player.m_284548_();
        Vec3 playerPos = player.m_20182_();
        // baseY is the player's block-level y. All ground checks use baseY - 1 as the floor row,
        // so the formation is planned on the player's own level, not on terrain height at each
        // slot.
        double baseY = player.m_20183_().m_123342_();
        Vec3 forward = getFlatLook(player);
        Vec3 baseBack = forward.m_82490_(-1.0).m_82541_();
        BuildDiagnostics diagnostics = new BuildDiagnostics();

        for (double yawOffset : ORIENTATION_OFFSETS_DEGREES) {
            // back is the flat direction opposite the look, rotated by the yaw offset. right is
            // built as (-back.z, 0, back.x), which is perpendicular to back; for back (0,0,1),
            // right is (-1,0,0).
            Vec3 back = baseBack.m_82524_((float) Math.toRadians(yawOffset)).m_82541_();
            Vec3 right = new Vec3(-back.f_82481_, 0.0, back.f_82479_).m_82541_();

            for (double sideShift : CENTER_LATERAL_SHIFTS) {
                for (double backShift : CENTER_BACK_SHIFTS) {
                    diagnostics.attempts++;
                    // The origin replaces the player's position as the reference for every slot in
                    // this attempt.
                    Vec3 origin = playerPos.m_82549_(right.m_82490_(sideShift)).m_82549_(back.m_82490_(backShift));
                    List<SpawnPoint> nullPoints = new ArrayList<>(NULL_COUNT);
                    boolean failed = false;

                    for (FormationSlot slot : FORMATION_SLOTS) {
                        SpawnPoint point = resolveSpawnPoint(level, player, origin, baseY, slot, back, right, nullPoints,
                                diagnostics);
                        if (point == null) {
                            diagnostics.slotFailures++;
                            failed = true;
                            break;
                        }
                        nullPoints.add(point);
                    }
                    // One unresolvable slot abandons the whole origin, since a partial formation
                    // is never used.
                    if (failed || nullPoints.size() != NULL_COUNT)
                        continue;

                    // Alex is resolved last, against all 60 accepted null points. If column 5 of
                    // the first row sits unnudged on the ground, it is about 1.14 from Alex's
                    // centre, below 1.95, so Alex needs a nudge or a sky lift.
                    SpawnPoint alexPoint = resolveSpawnPoint(level, player, origin, baseY, ALEX_SLOT, back, right, nullPoints,
                            diagnostics);
                    if (alexPoint == null)
                        continue;
                    return new SpawnPlan(back, right, nullPoints, alexPoint, baseY);
                }
            }
        }

        if (logFailure) {
            AlexHorrorMod.LOGGER.info(
                    "[MassiveNull] NO_VALID_FORMATION player={} attempts={} slotFailures={} checked={} reject[floor={},column={},los={},separation={}]",
                    player.m_36316_().getName(), diagnostics.attempts, diagnostics.slotFailures,
                    diagnostics.candidatesChecked,
                    diagnostics.floorRejects, diagnostics.columnRejects, diagnostics.losRejects,
                    diagnostics.separationRejects);
            AlexHorrorMod.LOGGER.info("[MassiveNull] NO_VALID_FORMATION skyFallback[spawns={},rejects={}]",
                    diagnostics.skyFallbackSpawns, diagnostics.skyFallbackRejects);
        }

        // In non-ambush mode, null here tells callers that no formation fits.
        if (!ambush)
            return null;

        // Ambush fallback: place every slot even where no valid spot was found.
        Vec3 right = new Vec3(-baseBack.f_82481_, 0.0, baseBack.f_82479_).m_82541_();
        List<SpawnPoint> nullPoints = new ArrayList<>(NULL_COUNT);
        for (FormationSlot slot : FORMATION_SLOTS) {
            nullPoints.add(placeAnyway(level, player, playerPos, baseY, slot, baseBack, right, nullPoints, diagnostics));
        }
        SpawnPoint alexPoint = placeAnyway(level, player, playerPos, baseY, ALEX_SLOT, baseBack, right, nullPoints,
                diagnostics);
        return new SpawnPlan(baseBack, right, nullPoints, alexPoint, baseY);
    }

    /**
     * Tries the normal search from the player's position first. If that fails, it returns the
     * slot's raw grid position at baseY plus its yOffset, with no floor, clearance, sight or
     * spacing checks.
     */
    private static SpawnPoint placeAnyway(
            ServerLevel level,
            ServerPlayer player,
            Vec3 playerPos,
            double baseY,
            FormationSlot slot,
            Vec3 back,
            Vec3 right,
            List<SpawnPoint> accepted,
            BuildDiagnostics diagnostics) {
        SpawnPoint point = resolveSpawnPoint(level, player, playerPos, baseY, slot, back, right, accepted, diagnostics);
        if (point != null)
            return point;
        double x = playerPos.f_82479_ + back.f_82479_ * slot.distBehind + right.f_82479_ * slot.lateral;
        double z = playerPos.f_82481_ + back.f_82481_ * slot.distBehind + right.f_82481_ * slot.lateral;
        return new SpawnPoint(slot, new Vec3(x, baseY + slot.yOffset, z), BlockPos.m_274561_(x, baseY - 1.0, z));
    }

    /**
     * Tries 45 nudged candidates around the slot's centre. Each candidate must pass, in order, a
     * valid floor, a clear column, separation from accepted points, and the player's line of
     * sight. On any rejection the sky fallback is tried at the same x and z before the next nudge.
     * Returns null only if every candidate and every fallback fails.
     */
    private static SpawnPoint resolveSpawnPoint(
            ServerLevel level,
            ServerPlayer player,
            Vec3 playerPos,
            double baseY,
            FormationSlot slot,
            Vec3 back,
            Vec3 right,
            List<SpawnPoint> accepted,
            BuildDiagnostics diagnostics) {
        double centerX = playerPos.f_82479_ + back.f_82479_ * slot.distBehind + right.f_82479_ * slot.lateral;
        double centerZ = playerPos.f_82481_ + back.f_82481_ * slot.distBehind + right.f_82481_ * slot.lateral;

        for (double lateralNudge : LATERAL_NUDGE) {
            for (double backNudge : BACK_NUDGE) {
                diagnostics.candidatesChecked++;
                double x = centerX + right.f_82479_ * lateralNudge + back.f_82479_ * backNudge;
                double z = centerZ + right.f_82481_ * lateralNudge + back.f_82481_ * backNudge;

                // The floor is the block just below baseY at the candidate's x and z.
                BlockPos floor = BlockPos.m_274561_(x, baseY - 1.0, z);
                if (!isFloorValid(level, floor)) {
                    diagnostics.floorRejects++;
                    // The sky fallback is tried on every rejection, not only floor failures. For
                    // example, row 1 directly behind an accepted ground slot in row 0 is rejected
                    // at 1.2 apart, while the sky point 2.2 higher is about 2.51 away and passes
                    // separation.
                    SpawnPoint skyFallback = trySkyFallback(level, player, baseY, slot, x, z, accepted, diagnostics);
                    if (skyFallback != null)
                        return skyFallback;
                    continue;
                }
                BlockPos baseSpawnBlock = floor.m_7494_();

                if (!isColumnClear(level, baseSpawnBlock, slot.yOffset, slot.flying)) {
                    diagnostics.columnRejects++;
                    SpawnPoint skyFallback = trySkyFallback(level, player, baseY, slot, x, z, accepted, diagnostics);
                    if (skyFallback != null)
                        return skyFallback;
                    continue;
                }
                Vec3 spawnPos = new Vec3(x, baseY + slot.yOffset, z);
                // Separation is measured in 3D against the final positions, so height differences
                // between flying and ground slots count.
                if (!isSeparatedFromAccepted(spawnPos, accepted)) {
                    diagnostics.separationRejects++;
                    SpawnPoint skyFallback = trySkyFallback(level, player, baseY, slot, x, z, accepted, diagnostics);
                    if (skyFallback != null)
                        return skyFallback;
                    continue;
                }

                // The sight target is a flyer's point 0.8 up, or a ground entity's point 1.6 up,
                // to check that the player could see the entity, not just its feet.
                Vec3 visibilityPoint = new Vec3(spawnPos.f_82479_, spawnPos.f_82480_ + (slot.flying ? 0.8 : 1.6),
                        spawnPos.f_82481_);
                if (!hasLineOfSight(player, visibilityPoint)) {
                    diagnostics.losRejects++;
                    SpawnPoint skyFallback = trySkyFallback(level, player, baseY, slot, x, z, accepted, diagnostics);
                    if (skyFallback != null)
                        return skyFallback;
                    continue;
                }

                return new SpawnPoint(slot, spawnPos, floor);
            }
        }
        return null;
    }

    /**
     * Returns a new flying slot that keeps the grid offsets but uses skyOffset as its height. The
     * floor position is computed from baseY but never checked as a floor.
     */
    private static SpawnPoint trySkyFallback(
            ServerLevel level,
            ServerPlayer player,
            double baseY,
            FormationSlot baseSlot,
            double x,
            double z,
            List<SpawnPoint> accepted,
            BuildDiagnostics diagnostics) {
        for (double skyOffset : SKY_FALLBACK_Y_OFFSETS) {
            Vec3 spawnPos = new Vec3(x, baseY + skyOffset, z);
            // The block containing the position and the 2 above it must all pass SpawnValidation
            // and be air-like.
            if (!isClearAtPosition(level, spawnPos, 2)) {
                diagnostics.skyFallbackRejects++;
                continue;
            }
            if (!isSeparatedFromAccepted(spawnPos, accepted)) {
                diagnostics.skyFallbackRejects++;
                continue;
            }
            Vec3 visibilityPoint = new Vec3(spawnPos.f_82479_, spawnPos.f_82480_ + 0.8, spawnPos.f_82481_);
            if (!hasLineOfSight(player, visibilityPoint)) {
                diagnostics.skyFallbackRejects++;
                continue;
            }
            diagnostics.skyFallbackSpawns++;
            FormationSlot resolved = new FormationSlot(baseSlot.distBehind, baseSlot.lateral, skyOffset, true);
            BlockPos syntheticFloor = BlockPos.m_274561_(x, baseY - 1.0, z);
            return new SpawnPoint(resolved, spawnPos, syntheticFloor);
        }
        return null;
    }

    /**
     * Returns null if creation fails or the level rejects the entity, and triggerInternal turns
     * that into a full rollback.
     */
    private static NullEntity spawnNullEntity(ServerLevel level, ServerPlayer player, SpawnPoint point) {
        NullEntity entity = ModEntities.NULL.get().m_20615_(level);
        if (entity == null)
            return null;
        configureNullEntity(entity, player);
        // Entities spawn facing the player's current yaw, with zero pitch.
        entity.m_7678_(point.position.f_82479_, point.position.f_82480_, point.position.f_82481_, player.m_146908_(), 0.0F);
        if (!level.m_7967_(entity))
            return null;
        return entity;
    }

    private static AlexEntity spawnAlexCenter(ServerLevel level, ServerPlayer player, SpawnPoint point) {
        AlexEntity entity = ModEntities.ALEX.get().m_20615_(level);
        if (entity == null)
            return null;
        configureAlexEntity(entity, player);
        entity.m_7678_(point.position.f_82479_, point.position.f_82480_, point.position.f_82481_, player.m_146908_(), 0.0F);
        if (!level.m_7967_(entity))
            return null;
        return entity;
    }

    /**
     * Configures Alex the same way as a null: four flag setters on the entity, a forced gaze at
     * the target player, and the event tag set both as an entity tag and in persistent data.
     */
    private static void configureAlexEntity(AlexEntity entity, ServerPlayer target) {
        entity.m_21557_(true);
        entity.m_20242_(true);
        entity.m_20331_(true);
        entity.m_21530_();
        entity.setForcedGazeTarget(target);
        entity.m_20049_(TAG_EVENT_ENTITY);
        entity.getPersistentData().m_128379_(TAG_EVENT_ENTITY, true);
    }

    private static void configureNullEntity(NullEntity entity, ServerPlayer target) {
        entity.m_21557_(true);
        entity.m_20242_(true);
        entity.m_20331_(true);
        entity.m_21530_();
        entity.setForcedGazeTarget(target);
        entity.m_20049_(TAG_EVENT_ENTITY);
        entity.getPersistentData().m_128379_(TAG_EVENT_ENTITY, true);
    }

    /**
     * Returns the live null entities and prunes state.nullSlots in place. An id is dropped when
     * the lookup in this level returns nothing or the entity fails the liveness checks, so
     * cleanupScene, which searches every level, never looks for it again.
     */
    private static List<NullEntity> collectNulls(ServerLevel level, SceneState state) {
        List<NullEntity> out = new ArrayList<>(state.nullSlots.size());
        Iterator<Map.Entry<UUID, FormationSlot>> it = state.nullSlots.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, FormationSlot> entry = it.next();
            Entity e = level.m_8791_(entry.getKey());
            if (!(e instanceof NullEntity nullEntity) || !nullEntity.m_6084_() || nullEntity.m_213877_()) {
                it.remove();
                continue;
            }
            out.add(nullEntity);
        }
        return out;
    }

    /**
     * Returns null when Alex cannot be found in the player's current level or fails the same
     * liveness checks, which ends the scene.
     */
    private static AlexEntity getAlex(ServerLevel level, UUID alexId) {
        Entity e = level.m_8791_(alexId);
        if (!(e instanceof AlexEntity alex) || !alex.m_6084_() || alex.m_213877_())
            return null;
        return alex;
    }

    /**
     * The target is the slot's offset from the player's current position along the fixed backDir
     * and rightDir of spawn time, so the formation follows the player but does not rotate with
     * later turns.
     */
    private static void updateFollowerPosition(
            AlexEntity entity,
            ServerLevel level,
            ServerPlayer player,
            FormationSlot slot,
            SceneState state,
            double speed) {
        Vec3 playerPos = player.m_20182_();
        double targetX = playerPos.f_82479_ + state.backDir.f_82479_ * slot.distBehind
                + state.rightDir.f_82479_ * slot.lateral;
        double targetZ = playerPos.f_82481_ + state.backDir.f_82481_ * slot.distBehind
                + state.rightDir.f_82481_ * slot.lateral;
        double targetY = resolveFollowerTargetY(level, player, slot, targetX, targetZ);
        Vec3 target = new Vec3(targetX, targetY, targetZ);
        moveToward(entity, target, speed);
    }

    /**
     * Accumulates the player's travel between calls and plays at most one step sound per call. The
     * sound is only played when both the tick gate and the 0.82-block distance gate are met.
     */
    private static void maybePlayFollowerFootstep(
            ServerLevel level,
            ServerPlayer player,
            SceneState state,
            long now,
            AlexEntity alex) {
        Vec3 currentPos = player.m_20182_();
        // On the first call there is no previous position, so that tick adds no distance.
        if (state.lastFootstepPlayerPos != null) {
            Vec3 delta = currentPos.m_82546_(state.lastFootstepPlayerPos);
            state.pendingFootstepDistance += delta.m_165924_();
        }
        state.lastFootstepPlayerPos = currentPos;

        if (now < state.nextFootstepTick)
            return;
        if (state.pendingFootstepDistance < FOOTSTEP_DISTANCE_PER_STEP)
            return;

        BlockPos floorPos = player.m_20097_();
        BlockState floorState = level.m_8055_(floorPos);
        SoundType soundType = floorState.getSoundType(level, floorPos, player);
        SoundEvent stepSound = soundType.m_56776_();
        if (stepSound == null) {
            stepSound = SoundEvents.f_12450_;
        }

        // The source alternates each step between 1.15 blocks right and left of Alex, 0.55 further
        // back, at the player's height.
        state.footstepSide = !state.footstepSide;
        double sideOffset = state.footstepSide ? 1.15 : -1.15;
        double behindOffset = 0.55;
        double sourceX = alex.m_20185_() + state.rightDir.f_82479_ * sideOffset + state.backDir.f_82479_ * behindOffset;
        double sourceY = player.m_20186_();
        double sourceZ = alex.m_20189_() + state.rightDir.f_82481_ * sideOffset + state.backDir.f_82481_ * behindOffset;

        // Pitch is 0.95 plus a random value times 0.12, so up to about 1.07.
        float pitch = FOOTSTEP_BASE_PITCH + (float) level.f_46441_.m_188500_() * 0.12F;
        level.m_6263_(null, sourceX, sourceY, sourceZ, stepSound, SoundSource.PLAYERS, FOOTSTEP_VOLUME, pitch);

        // Only one step's worth of distance is consumed, so extra travel carries over to the next
        // step.
        state.pendingFootstepDistance = Math.max(0.0, state.pendingFootstepDistance - FOOTSTEP_DISTANCE_PER_STEP);
        double moveSpeed = player.m_20184_().m_165924_();
        // The gap between steps is round(10 - motion × 14), bounded to 5–9. For example, motion 0
        // gives 10, held to 9; 0.2 gives 7.2, rounded to 7; and 0.4 gives 4.4, rounded to 4 and
        // held to 5.
        int interval = Mth.m_14045_(
                (int) Math.round(10.0 - moveSpeed * 14.0),
                FOOTSTEP_MIN_INTERVAL_TICKS,
                FOOTSTEP_MAX_INTERVAL_TICKS);
        state.nextFootstepTick = now + interval;
    }

    /**
     * Flyers hover at their offset above the player's current y. Ground followers search nearby
     * columns for a floor with two air-like blocks above it, choosing the one nearest the player's
     * block level. If none is found, the player's exact y is used.
     */
    private static double resolveFollowerTargetY(ServerLevel level, ServerPlayer player, FormationSlot slot, double x,
            double z) {
        double baseY = player.m_20186_();
        if (slot.flying)
            return baseY + slot.yOffset;
        int baseBlockY = Mth.m_14107_(baseY);

        int bestDelta = Integer.MAX_VALUE;
        double bestY = baseY;
        // Squares of radius 0, 1 and 2 are scanned; inner columns are scanned again in the larger
        // squares, which only repeats checks.
        for (int r = 0; r <= 2; r++) {
            for (int ox = -r; ox <= r; ox++) {
                for (int oz = -r; oz <= r; oz++) {
                    // Floors from 9 blocks below to 7 above the player's block row are tested, so
                    // standing heights span ±8.
                    BlockPos probe = BlockPos.m_274561_(x + ox, baseBlockY - 1.0, z + oz);
                    for (int dy = -8; dy <= 8; dy++) {
                        BlockPos floor = probe.m_7918_(0, dy, 0);
                        if (!isFloorValid(level, floor))
                            continue;
                        BlockPos stand = floor.m_7494_();
                        if (!isBlockAirLike(level, stand) || !isBlockAirLike(level, stand.m_7494_()))
                            continue;
                        int delta = Math.abs(stand.m_123342_() - baseBlockY);
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestY = stand.m_123342_();
                            // An exact height match returns at once. Otherwise the first candidate
                            // with the smallest difference is kept, so ties keep the earliest one
                            // found.
                            if (delta == 0)
                                return bestY;
                        }
                    }
                }
            }
        }
        return bestY;
    }

    /**
     * Moves the entity by setting its position directly, at most speedPerTick per call, and zeroes
     * its motion so nothing else drifts it. For example, at 3 blocks away with speed 0.42 it moves
     * 0.42; at 0.3 away it lands on the target.
     */
    private static void moveToward(AlexEntity entity, Vec3 target, double speedPerTick) {
        Vec3 pos = entity.m_20182_();
        Vec3 delta = target.m_82546_(pos);
        double dist = delta.m_82553_();
        // Within 0.01 of the target, the entity is only frozen, which also avoids dividing by a
        // near-zero distance below.
        if (dist < 1.0E-2) {
            freezeEntity(entity);
            return;
        }
        double step = Math.min(dist, speedPerTick);
        Vec3 move = delta.m_82490_(step / dist);
        Vec3 newPos = pos.m_82549_(move);
        entity.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        entity.f_19864_ = true;
        entity.m_20256_(Vec3.f_82478_);
    }

    private static void freezeEntity(AlexEntity entity) {
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
    }

    /**
     * A catch happens within 1.2 blocks (squared test), or when the entity's box, inflated by
     * 0.15, intersects the player's box.
     */
    private static boolean touchesPlayer(AlexEntity entity, ServerPlayer player) {
        if (entity.m_20280_(player) <= HIT_DISTANCE_SQR)
            return true;
        return entity.m_20191_().m_82400_(0.15).m_82381_(player.m_20191_());
    }

    /**
     * Facing the scene means either turning at least 95 degrees from the spawn-time look, or
     * looking at Alex or any remaining null with clear sight.
     */
    private static boolean hasPlayerTurnedToFaceScene(ServerPlayer player, SceneState state, List<NullEntity> nulls,
            AlexEntity alex) {
        Vec3 nowForward = getFlatLook(player);
        // The dot product is bounded to [-1, 1] before acos, so rounding cannot produce NaN. For
        // example, a dot of 0 gives 90 degrees, which is below 95 and falls through to the look
        // test.
        double dot = Mth.m_14008_(state.initialForward.m_82526_(nowForward), -1.0, 1.0);
        double angle = Math.toDegrees(Math.acos(dot));
        if (angle >= TURN_AROUND_DEGREES)
            return true;
        return isPlayerLookingAtGroup(player, nulls, alex);
    }

    /**
     * Alex is checked first, then each null, stopping at the first match.
     */
    private static boolean isPlayerLookingAtGroup(ServerPlayer player, List<NullEntity> nulls, AlexEntity alex) {
        if (isPlayerLookingAtPoint(player, alex.m_146892_(), LOOK_DOT_THRESHOLD))
            return true;
        for (NullEntity entity : nulls) {
            if (isPlayerLookingAtPoint(player, entity.m_146892_(), LOOK_DOT_THRESHOLD))
                return true;
        }
        return false;
    }

    /**
     * The direction test uses normalized vectors, and line of sight is checked only when the dot
     * passes, so the cheap test filters out most ray casts.
     */
    private static boolean isPlayerLookingAtPoint(ServerPlayer player, Vec3 point, double dotThreshold) {
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 toPoint = point.m_82546_(player.m_146892_());
        // A point at the eye position itself has no direction and counts as being looked at.
        if (toPoint.m_82556_() < 1.0E-6)
            return true;
        Vec3 dir = toPoint.m_82541_();
        double dot = look.m_82526_(dir);
        return dot >= dotThreshold && hasLineOfSight(player, point);
    }

    /**
     * Yaw and pitch are derived from the eye-to-eye offset via Mth.m_14136_, converted from
     * radians to degrees, and written to all four rotation setters and fields so they agree.
     */
    private static void lookAtPlayer(AlexEntity entity, Player player) {
        Vec3 delta = player.m_146892_().m_82546_(entity.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180.0F / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180.0F / Math.PI));
        entity.m_146922_(yaw);
        entity.f_20883_ = yaw;
        entity.m_5616_(yaw);
        entity.m_146926_(pitch);
    }

    /**
     * Required by every entry point and by each tick. Requires a non-null player passing three
     * state checks, in a ServerLevel.
     */
    private static boolean isBasicPlayerValid(ServerPlayer player) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && player.m_9236_() instanceof ServerLevel;
    }

    /**
     * Only players in the same level are counted, and dead or spectating ones are skipped.
     */
    private static boolean isPlayerIsolated(ServerPlayer player, double radius) {
        ServerLevel level = player.m_284548_();
        double radiusSqr = radius * radius;
        for (ServerPlayer other : level.m_6907_()) {
            if (other == player || !other.m_6084_() || other.m_5833_())
                continue;
            if (other.m_20280_(player) <= radiusSqr)
                return false;
        }
        return true;
    }

    private static boolean isMoving(ServerPlayer player) {
        return player.m_20184_().m_165924_() >= MIN_PLAYER_MOVE_SPEED || player.f_20902_ > 0.05F;
    }

    /**
     * Tests the block above the player's position with the level's m_45527_.
     */
    private static boolean hasOpenSky(ServerPlayer player) {
        BlockPos pos = player.m_20183_().m_7494_();
        return player.m_9236_().m_45527_(pos);
    }

    /**
     * A floor block must pass SpawnValidation, be non-air, non-replaceable, fluid-free and have a
     * non-empty collision shape. The block above it must also pass SpawnValidation.
     */
    private static boolean isFloorValid(ServerLevel level, BlockPos floorPos) {
        if (!SpawnValidation.isSpawnPosValid(level, floorPos))
            return false;
        BlockState floorState = level.m_8055_(floorPos);
        if (floorState.m_60795_())
            return false; // forbid air floor
        if (floorState.m_247087_())
            return false; // forbid replaceable blocks
        if (floorState.m_60812_(level, floorPos).m_83281_())
            return false; // require real collision
        if (!floorState.m_60819_().m_76178_())
            return false; // forbid fluid floor
        return SpawnValidation.isSpawnPosValid(level, floorPos.m_7494_());
    }

    /**
     * The two blocks from the spawn block up must be valid and air-like. Flying slots also need
     * the whole column up to m_14165_ of yOffset plus 2 blocks clear.
     */
    private static boolean isColumnClear(ServerLevel level, BlockPos baseSpawn, double yOffset, boolean flying) {
        if (!SpawnValidation.isSpawnPosValid(level, baseSpawn)
                || !SpawnValidation.isSpawnPosValid(level, baseSpawn.m_7494_())) {
            return false;
        }
        if (!isBlockAirLike(level, baseSpawn) || !isBlockAirLike(level, baseSpawn.m_7494_()))
            return false;
        if (!flying)
            return true;

        int extra = Mth.m_14165_(yOffset) + 2;
        for (int i = 0; i <= extra; i++) {
            BlockPos check = baseSpawn.m_6630_(i);
            if (!SpawnValidation.isSpawnPosValid(level, check))
                return false;
            if (!isBlockAirLike(level, check))
                return false;
        }
        return true;
    }

    /**
     * Any fluid disqualifies a block, even in a replaceable state. Otherwise air and replaceable
     * blocks both count as passable.
     */
    private static boolean isBlockAirLike(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60819_().m_76178_())
            return false;
        return state.m_60795_() || state.m_247087_();
    }

    private static boolean isClearAtPosition(ServerLevel level, Vec3 pos, int headroomBlocks) {
        BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        for (int i = 0; i <= headroomBlocks; i++) {
            BlockPos check = blockPos.m_6630_(i);
            if (!SpawnValidation.isSpawnPosValid(level, check))
                return false;
            if (!isBlockAirLike(level, check))
                return false;
        }
        return true;
    }

    /**
     * Casts a ray from the player's eye to the target against block collision shapes, ignoring
     * fluids. The target counts as visible only when nothing is hit.
     */
    private static boolean hasLineOfSight(ServerPlayer player, Vec3 target) {
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                player.m_146892_(),
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Drops the vertical part of the look so yaw-based geometry works on the ground plane.
     */
    private static Vec3 getFlatLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the player looks almost straight up or down, the flat vector nearly vanishes, so it
        // is rebuilt from yaw; 0.017453292 is π/180, converting degrees to radians.
        if (flat.m_82556_() < 1.0E-6) {
            float yawRad = player.m_146908_() * 0.017453292F;
            flat = new Vec3(-Mth.m_14031_(yawRad), 0.0, Mth.m_14089_(yawRad));
        }
        return flat.m_82541_();
    }

    /**
     * Builds 6 rows (5.2 to 11.2 behind, 1.2 apart) of 10 columns each, in row-major order, which
     * is the order the plan search resolves them.
     */
    private static List<FormationSlot> buildFormationSlots() {
        List<FormationSlot> slots = new ArrayList<>(NULL_COUNT);
        double[] rowDist = new double[] { 5.2, 6.4, 7.6, 8.8, 10.0, 11.2 };
        int cols = 10;
        for (int row = 0; row < rowDist.length; row++) {
            for (int col = 0; col < cols; col++) {
                // The columns are centred on the player's line: column 0 is at -9.225 and column 9
                // at +9.225, 2.05 apart.
                double lateral = (col - ((cols - 1) / 2.0)) * 2.05;
                // This rule makes 22 of the 60 slots flyers: 3, 2, 2 and 3 in rows 0–3, then 5 and
                // 7 in rows 4 and 5.
                boolean flying = (row + col) % 4 == 0 || (row >= 4 && col % 2 == 0);
                // Flyer height is 1.8 plus 0.62 × (slot index mod 4). For example, row 0 column 0
                // gives 1.8, and row 1 column 3 (index 13) gives 2.42.
                double yOffset = flying ? 1.8 + ((row * cols + col) % 4) * 0.62 : 0.0;
                slots.add(new FormationSlot(rowDist[row], lateral, yOffset, flying));
            }
        }
        return slots;
    }

    /**
     * Uses squared distances against every accepted point, so the cost grows with the number
     * already placed.
     */
    private static boolean isSeparatedFromAccepted(Vec3 candidate, List<SpawnPoint> accepted) {
        for (SpawnPoint other : accepted) {
            if (other.position.m_82557_(candidate) < MIN_SLOT_SEPARATION_SQR)
                return false;
        }
        return true;
    }

    /**
     * Searches every ServerLevel from the server, not just the given one, so entities in another
     * dimension are also removed. The logged count is the number of ids still tracked.
     */
    private static void cleanupScene(ServerLevel level, SceneState state, String reason) {
        for (ServerLevel searchLevel : level.m_7654_().m_129785_()) {
            Entity alex = searchLevel.m_8791_(state.alexId);
            if (alex != null)
                alex.m_146870_();
            for (UUID nullId : state.nullSlots.keySet()) {
                Entity nullEntity = searchLevel.m_8791_(nullId);
                if (nullEntity != null)
                    nullEntity.m_146870_();
            }
        }
        AlexHorrorMod.LOGGER.info("[MassiveNull] scene_cleanup playerId={} reason={} removedNulls={}",
                state.playerId, reason, state.nullSlots.size());
    }

    /**
     * Outside the tick loop the entry is removed at once. Inside it, the id is queued once,
     * without duplicates, for flushDeferredRemovals.
     */
    private static void deferOrRemoveActiveScene(UUID playerId) {
        if (TICKING_ACTIVE_SCENES) {
            if (!DEFERRED_REMOVALS.contains(playerId)) {
                DEFERRED_REMOVALS.add(playerId);
            }
            return;
        }
        ACTIVE.remove(playerId);
    }

    private static void flushDeferredRemovals() {
        if (DEFERRED_REMOVALS.isEmpty())
            return;
        for (UUID playerId : DEFERRED_REMOVALS) {
            ACTIVE.remove(playerId);
        }
        DEFERRED_REMOVALS.clear();
    }

    /**
     * Normal scenes go FOLLOW → STARE → CHASE; ambush scenes go FOLLOW → CHASE after the grace
     * pause.
     */
    private enum Phase {
        FOLLOW,
        STARE,
        CHASE
    }

    /**
     * A grid offset relative to the player: distance along backDir, lateral offset along rightDir,
     * and height above the base level.
     */
    private static class FormationSlot {
        final double distBehind;
        final double lateral;
        final double yOffset;
        final boolean flying;

        FormationSlot(double distBehind, double lateral, double yOffset, boolean flying) {
            this.distBehind = distBehind;
            this.lateral = lateral;
            this.yOffset = yOffset;
            this.flying = flying;
        }
    }

    /**
     * A resolved placement: the slot it fills (possibly a sky-fallback flyer), its exact position,
     * and the floor block used for the checks.
     */
    private static class SpawnPoint {
        final FormationSlot slot;
        final Vec3 position;
        final BlockPos floor;

        SpawnPoint(FormationSlot slot, Vec3 position, BlockPos floor) {
            this.slot = slot;
            this.position = position;
            this.floor = floor;
        }
    }

    /**
     * The result of a successful search: the placement axes, all 60 null points in slot order,
     * Alex's point, and the base height used.
     */
    private static class SpawnPlan {
        final Vec3 backDir;
        final Vec3 rightDir;
        final List<SpawnPoint> nullPoints;
        final SpawnPoint alexPoint;
        final double baseY;

        SpawnPlan(Vec3 backDir, Vec3 rightDir, List<SpawnPoint> nullPoints, SpawnPoint alexPoint, double baseY) {
            this.backDir = backDir;
            this.rightDir = rightDir;
            this.nullPoints = nullPoints;
            this.alexPoint = alexPoint;
            this.baseY = baseY;
        }
    }

    /**
     * Mutable per-player scene state, read and written only from the server thread by trigger,
     * tick and stop paths.
     */
    private static class SceneState {
        final UUID playerId;
        final UUID alexId;
        /**
         * This map is mutated by collectNulls as entities disappear; its key set is also what
         * cleanupScene removes.
         */
        final Map<UUID, FormationSlot> nullSlots;
        final Vec3 backDir;
        final Vec3 rightDir;
        final Vec3 initialForward;
        long spawnTick;
        long stareStartTick;
        long chaseStartTick;
        long nextFootstepTick;
        /**
         * Footstep bookkeeping: null until the first footstep call; pendingFootstepDistance
         * carries leftover travel between steps.
         */
        Vec3 lastFootstepPlayerPos;
        double pendingFootstepDistance;
        boolean laughPlayed;
        boolean footstepSide;
        /**
         * Consecutive STARE ticks without the player looking at the group, reset to zero on any
         * look.
         */
        int lookBreakTicks;
        /**
         * -1 means the ambush has not been seen yet; it is set once, to the tick the player first
         * faces the scene.
         */
        long ambushSeenTick = -1L;
        Phase phase = Phase.FOLLOW;
        final boolean ambush;

        SceneState(UUID playerId, UUID alexId, Map<UUID, FormationSlot> nullSlots, Vec3 backDir, Vec3 rightDir,
                Vec3 initialForward, long spawnTick, boolean ambush) {
            this.ambush = ambush;
            this.playerId = playerId;
            this.alexId = alexId;
            this.nullSlots = nullSlots;
            this.backDir = backDir;
            this.rightDir = rightDir;
            this.initialForward = initialForward;
            this.spawnTick = spawnTick;
            this.nextFootstepTick = spawnTick + FOOTSTEP_MIN_INTERVAL_TICKS;
            this.lastFootstepPlayerPos = null;
            this.pendingFootstepDistance = 0.0;
        }
    }

    /**
     * Rejection and attempt counters from one plan search, used only for the NO_VALID_FORMATION
     * log lines.
     */
    private static class BuildDiagnostics {
        int floorRejects;
        int columnRejects;
        int losRejects;
        int separationRejects;
        int skyFallbackSpawns;
        int skyFallbackRejects;
        int candidatesChecked;
        int slotFailures;
        int attempts;
    }
}
