/*
 * Runs a scripted scene for one player at a time, entirely on the server. A spot ahead of the
 * player is chosen, Alex and a creature are spawned there, and each scene moves forward through
 * three phases: HOLD, then SNAP, then THROWN. All scene state lives in the static ACTIVE map,
 * keyed by player UUID. trigger and forceTrigger add a scene through start. onServerTick advances
 * every scene through tick and calls end when tick returns false or the player is gone, dead or in
 * another level. Logout and server stop also call end, and onJoin uses the held tag together with
 * ACTIVE to cancel stray creatures.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.GoatManBridge;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.SignTextWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Alex appears some distance ahead of the player, levitating a creature beside
 * her: the Goat Man when available, otherwise a staring chicken.
 *
 * <p>The creature is not ridden. It is tagged with
 * {@code alexhorror_alex_throw_held}, has its AI and gravity turned off, and is
 * re-positioned every tick.
 *
 * <p>Once the player has watched long enough, comes too close, or the creature
 * is hurt, Alex turns to the player and throws it at them along an arc. She then
 * laughs, leaves a sign facing the player and vanishes.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexThrowController {
    /**
     * Key passed to EventDirector.isEventEnabled by canTrigger; forceTrigger does not consult it.
     */
    static final String EVENT_NAME = "ALEX_THROW";

    /** Marks the held creature; {@link #onJoin} cancels it re-entering outside a scene. */
    private static final String TAG_HELD = "alexhorror_alex_throw_held";

    /** Distance ahead of the player at which ground for Alex is searched. */
    private static final double MIN_DISTANCE = 18.0;
    /**
     * The distance is a random fraction mapped between MIN_DISTANCE and this value, drawn fresh
     * for each attempt in place.
     */
    private static final double MAX_DISTANCE = 28.0;

    /** Bearings tried, centre first, before giving up. */
    private static final double[] YAW_OFFSETS = {0.0, 15.0, -15.0, 30.0, -30.0};
    /**
     * Ground whose block Y differs from the player's block Y by more than this is rejected, in
     * either direction.
     */
    private static final int MAX_RISE = 6;

    /** How far to Alex's side the creature is held. */
    private static final double HOLD_DISTANCE = 3.5;

    /** Height of Alex's shoulder above her feet. */
    private static final double SHOULDER = 1.4;

    /** Extra rise so the creature is held 30 degrees above her shoulder. */
    private static final double HOLD_RISE = HOLD_DISTANCE * Math.tan(Math.toRadians(30.0));

    /** Height of Alex's head, used for line-of-sight checks. */
    private static final double HEAD = 1.6;

    /** If the player comes this close, she throws at once. */
    private static final double TOO_CLOSE = 8.0;

    /** Ticks the player must spend watching before she throws. */
    private static final int STARE_TICKS = 200;

    /** How close to straight ahead counts as "looking at it". */
    private static final double NOTICE_DEGREES = 12.0;

    /**
     * Ticks Alex spends in SNAP, facing the player, before her arm swings and the phase becomes
     * THROWN.
     */
    private static final int SNAP_TICKS = 20;
    /**
     * THROWN-phase ticks during which the creature is still held; on this tick the launch and
     * target points are fixed.
     */
    private static final int RELEASE_DELAY = 2;
    /**
     * THROWN-phase tick at which Alex switches to the THROWN pose.
     */
    private static final int SWING_TICKS = 6;
    /**
     * Flight length: progress is (phaseTicks - 2) / 12, so an unhit creature reaches the target at
     * phaseTicks 14.
     */
    private static final int FLIGHT_TICKS = 12;

    /** Peak height of the throw above the launch line at its midpoint. */
    private static final double ARC_HEIGHT = 2.5;
    /**
     * Amount by which the creature's bounding box is grown on every side when testing for a hit on
     * the player.
     */
    private static final double HIT_REACH = 0.4;

    /**
     * Damage dealt to the player on a hit by the Goat Man; the next constant is used for the
     * chicken.
     */
    private static final float GOAT_MAN_HIT = 4.0F;
    private static final float CHICKEN_HIT = 2.0F;

    /**
     * THROWN-phase tick at which the laugh sound plays at Alex's eye position.
     */
    private static final int WATCH_TICKS = 50;
    /**
     * Added to WATCH_TICKS, so Alex leaves the sign and is removed at phaseTicks 90.
     */
    private static final int LAUGH_TICKS = 40;
    /**
     * Ticks a Goat Man scene keeps running after landing, so setOn keeps being re-sent; a chicken
     * scene ends as soon as it lands.
     */
    private static final int SET_ON_TICKS = 100;
    /**
     * 2400 ticks, or two minutes, counted on scene.ticks from the start; HOLD gives up once this
     * is reached.
     */
    private static final int MAX_WAIT_TICKS = 20 * 120;

    /**
     * During HOLD, a player who is not watching and is at least this far from Alex's feet ends the
     * scene.
     */
    private static final double GIVE_UP_DISTANCE = 64.0;

    /**
     * Each row holds the four sign lines in order; an empty string leaves that line blank.
     */
    private static final String[][] KNOW_YOUR_PLACE = {
            {"", "know your place", "", ""},
            {"you shouldnt", "look at things", "that arent", "yours"},
            {"", "dont put your", "nose in my", "things"},
    };
    /**
     * Chosen with a 50% chance; otherwise one row of KNOW_YOUR_PLACE is chosen at random.
     */
    private static final String[] STRONGER = {
            "i am more", "powerful than", "herobrine could", "ever be",
    };

    /**
     * Phases only move forward, HOLD to SNAP to THROWN, and each switch resets phaseTicks to 0.
     */
    private enum Phase {
        HOLD,
        SNAP,
        THROWN
    }

    /**
     * feet is Alex's standing point, bodyYaw turns her body toward the side the creature is on,
     * and hold is where the creature's vertical centre is kept.
     */
    private record Plan(Vec3 feet, float bodyYaw, Vec3 hold) {
    }

    /**
     * Mutable state for one player's scene; the Alex and creature entities are looked up by UUID
     * each tick, not held directly.
     */
    private static final class Scene {
        private final ServerLevel level;
        @Nullable
        private UUID alexId;
        private final UUID creatureId;
        private final boolean goatMan;
        private final Plan plan;

        private Phase phase = Phase.HOLD;
        /**
         * Counts ticks since start across every phase; it drives the jitter cadence,
         * MAX_WAIT_TICKS and the time since landing.
         */
        private int ticks;
        /**
         * Reset to 0 on each phase change; SNAP and THROWN timings count from it.
         */
        private int phaseTicks;
        /**
         * Total HOLD ticks spent watched; they need not be consecutive.
         */
        private int stareTicks;

        /** Short-lived, re-rolled every few ticks so the charge can never settle still. */
        private Vec3 twitch = Vec3.f_82478_;

        @Nullable
        private Vec3 from;
        /**
         * The player's position at launch; the arc ends there even if the player moves away.
         */
        private Vec3 to = Vec3.f_82478_;
        /**
         * Value of ticks when the creature landed, or -1 while it is still held or in flight.
         */
        private int landedAt = -1;

        private Scene(ServerLevel level, UUID alexId, UUID creatureId, boolean goatMan, Plan plan) {
            this.level = level;
            this.alexId = alexId;
            this.creatureId = creatureId;
            this.goatMan = goatMan;
            this.plan = plan;
        }
    }

    /** One scene per player. */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private AlexThrowController() {
    }

    /**
     * Runs the same checks as trigger plus the enabled flag; because plan rolls random numbers, a
     * later trigger call may pick a different spot or none at all.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return !ACTIVE.containsKey(player.m_20148_())
                && EventDirector.isEventEnabled(EVENT_NAME)
                && plan(player) != null;
    }

    /**
     * Fails with ALREADY_ACTIVE or NO_OPEN_GROUND_AHEAD; otherwise start does the spawning and may
     * still fail.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        Plan plan = plan(player);
        if (plan == null) {
            return ControllerResult.failure("NO_OPEN_GROUND_AHEAD");
        }
        return start(player, plan);
    }

    /** Skips the player-state checks of {@link #plan}, but still needs somewhere to stand. */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        // The overworld check is still applied, since plan is bypassed and that check lives there.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }
        Plan plan = place(player);
        if (plan == null) {
            return ControllerResult.failure("NO_OPEN_GROUND_AHEAD");
        }
        return start(player, plan);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at its END phase, and does nothing while no scene is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        // An explicit iterator lets finished scenes be removed while the loop runs over the map.
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            // A player who logged out, died or changed level ends the scene without a final tick.
            if (target == null || !target.m_6084_() || target.m_284548_() != scene.level) {
                end(scene);
                iterator.remove();
                continue;
            }
            if (!tick(target, scene)) {
                end(scene);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The scene is removed from the map before end runs, so a creature rejoining later is no
        // longer treated as held.
        Scene scene = ACTIVE.remove(event.getEntity().m_20148_());
        if (scene != null) {
            end(scene);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Every scene is torn down first, then the map is emptied in one step.
        ACTIVE.values().forEach(AlexThrowController::end);
        ACTIVE.clear();
    }

    /**
     * Cancels a tagged creature joining a level when no active scene holds it,
     * so a leftover from an interrupted scene does not come back.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side joins are filtered.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // A tagged entity passes only if its UUID is some live scene's creature; start registers
        // the scene before adding the creature for this reason.
        if (event.getEntity().m_19880_().contains(TAG_HELD) && !isHeldNow(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Linear scan over the scenes, which number at most one per player.
     */
    private static boolean isHeldNow(Entity entity) {
        for (Scene scene : ACTIVE.values()) {
            if (entity.m_20148_().equals(scene.creatureId)) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Start
    // -------------------------------------------------------------------------

    private static ControllerResult start(ServerPlayer player, Plan plan) {
        ServerLevel level = player.m_284548_();

        // Fails before anything is added to the level if Alex cannot be created.
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // The Goat Man is optional; without it a staring chicken is held instead.
        Mob goatMan = GoatManBridge.create(level);
        Mob creature = goatMan != null
                ? goatMan
                : ModEntities.STARING_CHICKEN.get().m_20615_(level);
        if (creature == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // Configures Alex as a fixed puppet and sets a persistent suppress_laugh flag before she
        // enters the world.
        alex.setCinematicControlledMode(true);
        alex.m_21557_(true);
        alex.m_20242_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setScenePose(AlexEntity.ScenePose.TELEKINESIS);
        // Places her at the planned feet with the body yaw and zero pitch.
        alex.m_7678_(plan.feet().f_82479_, plan.feet().f_82480_, plan.feet().f_82481_, plan.bodyYaw(), 0.0F);
        lockBody(alex, plan.bodyYaw());
        lookAt(alex, plan.hold());

        creature.m_21557_(true);
        creature.m_20242_(true);
        creature.m_21530_();
        // Tagged so onJoin can cancel it if it turns up outside a scene.
        creature.m_20049_(TAG_HELD);
        // hold is the creature's centre, so its feet go half its height lower; for a mob 2.0 tall,
        // they go 1.0 below.
        Vec3 held = plan.hold().m_82492_(0.0, creature.m_20206_() / 2.0, 0.0);
        // Turned 180 degrees from Alex's body yaw.
        creature.m_7678_(held.f_82479_, held.f_82480_, held.f_82481_, plan.bodyYaw() + 180.0F, 0.0F);

        if (goatMan != null) {
            GoatManBridge.spawned(level, goatMan);
        }

        Scene scene = new Scene(level, alex.m_20148_(), creature.m_20148_(), goatMan != null, plan);
        // Registered before the entities are added, so onJoin sees the creature as held and lets
        // it in.
        ACTIVE.put(player.m_20148_(), scene);

        // If Alex fails to add, the short-circuit means the creature is never added; either way
        // the scene is dropped and end discards whatever did get in.
        if (!level.m_7967_(alex) || !level.m_7967_(creature)) {
            ACTIVE.remove(player.m_20148_());
            end(scene);
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        AlexHorrorMod.LOGGER.info("[AlexThrow] {} alex={} holding {}",
                player.m_36316_().getName(),
                BlockPos.m_274446_(plan.feet()).m_123344_(),
                goatMan != null ? "the Goat Man" : "a staring chicken");
        return ControllerResult.success();
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    /** @return {@code false} once the scene is over. */
    private static boolean tick(ServerPlayer target, Scene scene) {
        ServerLevel level = scene.level;
        scene.ticks++;
        scene.phaseTicks++;

        // An entity that is missing or no longer alive is treated as null for the rest of this
        // tick.
        Entity rawAlex = scene.alexId == null ? null : level.m_8791_(scene.alexId);
        AlexEntity alex = rawAlex instanceof AlexEntity a && a.m_6084_() ? a : null;
        Entity rawCreature = level.m_8791_(scene.creatureId);
        Mob creature = rawCreature instanceof Mob m && m.m_6084_() ? m : null;

        // Keep Alex facing her set direction and standing still.
        if (alex != null) {
            // Body yaw and zero motion are reasserted every tick while Alex exists.
            lockBody(alex, scene.plan.bodyYaw());
            alex.m_20256_(Vec3.f_82478_);
        }

        switch (scene.phase) {
            case HOLD -> {
                // HOLD ends the scene if Alex is gone.
                if (alex == null) {
                    return false;
                }
                lookAt(alex, scene.plan.hold());
                if (creature != null) {
                    hold(creature, scene);
                }

                // Looking at either Alex or the creature counts.
                boolean watched = isWatching(target, scene.plan.feet().m_82520_(0.0, HEAD, 0.0))
                        || isWatching(target, scene.plan.hold());
                if (watched) {
                    scene.stareTicks++;
                }

                boolean tooClose = target.m_20182_().m_82554_(scene.plan.feet()) <= TOO_CLOSE;
                // Also throws if the creature is gone or its f_20916_ counter is positive.
                boolean failsafe = creature == null || creature.f_20916_ > 0;
                // Switches to SNAP and returns at once, so the give-up checks below are skipped on
                // this tick.
                if (tooClose || scene.stareTicks >= STARE_TICKS || failsafe) {
                    scene.phase = Phase.SNAP;
                    scene.phaseTicks = 0;
                    lookAt(alex, target.m_146892_());
                    return true;
                }

                // Because && binds tighter than ||, the distance test applies only while the
                // player is not watching.
                if (scene.ticks >= MAX_WAIT_TICKS
                        || !watched && target.m_20182_().m_82554_(scene.plan.feet()) >= GIVE_UP_DISTANCE) {
                    return false;
                }
            }
            case SNAP -> {
                if (alex == null) {
                    return false;
                }
                lookAt(alex, target.m_146892_());
                if (creature != null) {
                    hold(creature, scene);
                }
                // After 20 SNAP ticks Alex swings her main hand and THROWN begins at phaseTicks 0.
                if (scene.phaseTicks >= SNAP_TICKS) {
                    alex.m_6674_(InteractionHand.MAIN_HAND);
                    scene.phase = Phase.THROWN;
                    scene.phaseTicks = 0;
                }
            }
            case THROWN -> {
                if (alex != null) {
                    watch(alex, target, scene);
                }
                if (creature != null) {
                    fly(creature, target, scene);
                }

                // The scene ends only after Alex has vanished, and then either the creature is
                // gone, or it has landed and is a chicken, or it landed at least 100 ticks ago.
                // For example, a Goat Man landing at tick 300 keeps the scene alive until tick
                // 400.
                boolean done = scene.alexId == null
                        && (creature == null || scene.landedAt >= 0
                        && (!scene.goatMan || scene.ticks - scene.landedAt >= SET_ON_TICKS));
                if (done) {
                    return false;
                }
            }
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // Phases
    // -------------------------------------------------------------------------

    private static void hold(Mob creature, Scene scene) {
        Vec3 held = scene.plan.hold().m_82492_(0.0, creature.m_20206_() / 2.0, 0.0);

        // Every three ticks, re-roll a small jitter and facing so it never sits still.
        if (scene.ticks % 3 == 0) {
            RandomSource random = creature.m_217043_();
            // Each axis gets an offset of up to ±0.06 blocks.
            scene.twitch = new Vec3(
                    (random.m_188500_() - 0.5) * 0.12,
                    (random.m_188500_() - 0.5) * 0.12,
                    (random.m_188500_() - 0.5) * 0.12
            );
            // Heading stays within ±20 degrees of facing Alex, and the head turns up to a further
            // ±30 degrees.
            float heading = scene.plan.bodyYaw() + 180.0F + (random.m_188501_() - 0.5F) * 40.0F;
            creature.m_146922_(heading);
            creature.m_5616_(heading + (random.m_188501_() - 0.5F) * 60.0F);
            creature.f_20883_ = heading;
        }

        Vec3 at = held.m_82549_(scene.twitch);
        // The position is set directly and velocity zeroed each tick, so neither motion nor
        // physics carries it away.
        creature.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        creature.m_20256_(Vec3.f_82478_);
        if (scene.goatMan) {
            GoatManBridge.hold(creature);
        }
    }

    private static void watch(AlexEntity alex, ServerPlayer target, Scene scene) {
        lookAt(alex, target.m_146892_());

        // Equality tests fire once each, at phaseTicks 6 and 50.
        if (scene.phaseTicks == SWING_TICKS) {
            alex.setScenePose(AlexEntity.ScenePose.THROWN);
        }
        if (scene.phaseTicks == WATCH_TICKS) {
            scene.level.m_6263_(null, alex.m_20185_(), alex.m_20188_(), alex.m_20189_(),
                    ModSounds.ALEX_ECHO_LAUGH.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }

        // At phaseTicks 90 she leaves smoke and a sign and is removed; with alexId null, later
        // ticks no longer call watch.
        if (scene.phaseTicks >= WATCH_TICKS + LAUGH_TICKS) {
            scene.level.m_8767_(ParticleTypes.f_123762_,
                    alex.m_20185_(), alex.m_20186_() + 1.0, alex.m_20189_(),
                    12, 0.25, 0.6, 0.25, 0.01);
            // Leave a sign where she stood, then vanish.
            leaveSign(scene.level, alex.m_20183_(), target);
            alex.m_146870_();
            scene.alexId = null;
        }
    }

    private static void fly(Mob creature, ServerPlayer target, Scene scene) {
        // After landing, the Goat Man is re-sent at the player every 10 ticks counted from the
        // landing.
        if (scene.landedAt >= 0) {
            if (scene.goatMan && (scene.ticks - scene.landedAt) % 10 == 0) {
                GoatManBridge.setOn(creature, target);
            }
            return;
        }

        // Keep holding it for a beat after the swing before launching.
        if (scene.phaseTicks < RELEASE_DELAY) {
            hold(creature, scene);
            return;
        }
        // Runs once: the launch and target points are fixed and the tag is removed, so the thrown
        // creature is no longer cancelled by onJoin.
        if (scene.phaseTicks == RELEASE_DELAY) {
            scene.from = creature.m_20182_();
            scene.to = target.m_20182_();
            creature.m_20137_(TAG_HELD);
        }

        // Example: at phaseTicks 8, progress is (8 - 2) / 12 = 0.5; progress is capped at 1.
        float progress = Math.min(1.0F, (scene.phaseTicks - RELEASE_DELAY) / (float) FLIGHT_TICKS);

        // Straight line from the launch point to where the player stood, raised
        // by a parabolic arc.
        Vec3 launch = scene.from.m_165921_(scene.to, progress);
        // 4·h·p·(1−p) is 0 at both ends and peaks at p = 0.5 with 4 × 2.5 × 0.25 = 2.5 blocks.
        Vec3 at = launch.m_82520_(0.0, 4.0 * ARC_HEIGHT * progress * (1.0F - progress), 0.0);

        // Face along the throw.
        Vec3 heading = scene.to.m_82546_(scene.from);
        // Uses the same atan2(-x, z) yaw convention as place and lookAt, so the creature faces
        // from launch toward the target.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.f_82479_, heading.f_82481_));
        creature.m_146922_(yaw);
        creature.f_20883_ = yaw;
        creature.m_5616_(yaw);
        creature.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        creature.m_20256_(Vec3.f_82478_);

        AABB reach = creature.m_20191_().m_82400_(HIT_REACH);
        boolean hit = reach.m_82381_(target.m_20191_());
        if (hit) {
            // Damage comes from a source built from the creature, and the amount depends on which
            // creature was thrown.
            target.m_6469_(creature.m_269291_().m_269333_(creature),
                    scene.goatMan ? GOAT_MAN_HIT : CHICKEN_HIT);
            // Knock the player back along the throw.
            Vec3 push = new Vec3(heading.f_82479_, 0.0, heading.f_82481_).m_82541_();
            // Strength 0.8 with the throw's horizontal direction negated, as the knockback call
            // expects, so the player is pushed along the throw.
            target.m_147240_(0.8, -push.f_82479_, -push.f_82481_);
        }

        // Landing happens at most once, because landedAt then turns the top of fly into an early
        // return.
        if (hit || progress >= 1.0F) {
            land(creature, target, scene);
        }
    }

    private static void land(Mob creature, ServerPlayer target, Scene scene) {
        // Drop it toward the ground below, by at most three blocks.
        BlockPos ground = BlockPos.m_274446_(creature.m_20182_());
        int top = scene.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ground.m_123341_(), ground.m_123343_());
        // Only drops it if the ground top is at most one block above its feet; for feet at 70, top
        // 64 gives 67 and top 69 gives 69, while a top above 71 leaves it in place.
        if (top <= creature.m_20186_() + 1.0) {
            creature.m_6034_(creature.m_20185_(), Math.max(top, creature.m_20186_() - 3.0), creature.m_20189_());
        }

        // Gravity and AI are restored, so it behaves normally from here on.
        creature.m_20242_(false);
        creature.m_21557_(false);
        scene.landedAt = scene.ticks;

        if (scene.goatMan) {
            GoatManBridge.setOn(creature, target);
        } else if (creature instanceof Chicken chicken) {
            StaringEntitiesController.stareAt(chicken, target);
        }
    }

    /** Places a sign facing the player with one of the taunts, if the spot is free. */
    private static void leaveSign(ServerLevel level, BlockPos at, ServerPlayer target) {
        // Needs a replaceable block with no fluid; otherwise no sign is placed.
        if (!level.m_8055_(at).m_247087_() || !level.m_6425_(at).m_76178_()) {
            return;
        }

        // A flowering azalea sign if that block exists, otherwise oak; rotated
        // to face the player.
        Block azalea = LavaPitController.ecologicsBlock(level, "flowering_azalea_sign");
        // Uses the looked-up block only if it is a standing sign; otherwise it falls back to the
        // oak sign.
        BlockState sign = (azalea instanceof StandingSignBlock ? azalea : Blocks.f_50095_).m_49966_();

        // Yaw from the sign's block centre toward the player, in the same atan2(-x, z) convention.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(target.m_20185_() - (at.m_123341_() + 0.5)),
                target.m_20189_() - (at.m_123343_() + 0.5)));
        // Sign rotation has 16 steps of 22.5 degrees; floorMod folds negatives back in, so -45
        // degrees rounds to -2 and becomes 14.
        BlockState state = sign.m_61124_(StandingSignBlock.f_56987_,
                Math.floorMod(Math.round(yaw / 22.5F), 16));
        // Flag 3 applies the change and sends the block update to clients.
        level.m_7731_(at, state, 3);

        RandomSource random = target.m_217043_();
        String[] lines = random.m_188499_()
                ? STRONGER
                : KNOW_YOUR_PLACE[random.m_188503_(KNOW_YOUR_PLACE.length)];

        // The text is written on the next server tick.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 1, () -> {
            if (level.m_7702_(at) instanceof SignBlockEntity sb) {
                SignTextWriter.setLinesAndSync(level, at, state, sb,
                        Component.m_237113_(lines[0]),
                        Component.m_237113_(lines[1]),
                        Component.m_237113_(lines[2]),
                        Component.m_237113_(lines[3]));
            }
        }));
    }

    // -------------------------------------------------------------------------
    // Teardown and placement
    // -------------------------------------------------------------------------

    private static void end(Scene scene) {
        // Alex is removed only if she still exists as an AlexEntity.
        if (scene.alexId != null && scene.level.m_8791_(scene.alexId) instanceof AlexEntity alex) {
            alex.m_146870_();
        }
        // A creature that has already been thrown is left in the world.
        if (scene.phase != Phase.THROWN || scene.from == null) {
            Entity creature = scene.level.m_8791_(scene.creatureId);
            if (creature != null) {
                creature.m_146870_();
            }
        }
    }

    @Nullable
    private static Plan plan(ServerPlayer player) {
        // Only the overworld is allowed; the player-state checks below reject any of five states
        // before place runs.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return null;
        }
        if (player.m_7500_() || player.m_5833_() || player.m_20159_()
                || player.m_21255_() || player.m_20072_()) {
            return null;
        }
        return place(player);
    }

    @Nullable
    private static Plan place(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        // Converts the look vector to a yaw, so the bearing offsets are added in degrees.
        double baseYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        RandomSource random = player.m_217043_();

        // Bearings are tried centre first, each with three random distances, so there are at most
        // 15 attempts.
        for (double offset : YAW_OFFSETS) {
            double bearing = Math.toRadians(baseYaw + offset);
            Vec3 ahead = new Vec3(-Math.sin(bearing), 0.0, Math.cos(bearing));
            // Perpendicular to ahead on the horizontal plane, flipped left or right at random once
            // per bearing.
            Vec3 side = new Vec3(-ahead.f_82481_, 0.0, ahead.f_82479_).m_82490_(random.m_188499_() ? 1.0 : -1.0);

            for (int attempts = 0; attempts < 3; attempts++) {
                double distance = Mth.m_14139_(random.m_188500_(), MIN_DISTANCE, MAX_DISTANCE);
                Vec3 column = player.m_20182_().m_82549_(ahead.m_82490_(distance));
                BlockPos feet = surface(level, BlockPos.m_274446_(column));
                if (feet == null || Math.abs(feet.m_123342_() - player.m_146904_()) > MAX_RISE) {
                    continue;
                }

                // The standing point is the block-centred bottom of the feet block.
                Vec3 stand = Vec3.m_82539_(feet);
                // The hold point sits 3.5 to the side and 1.4 + 3.5·tan30° ≈ 3.42 blocks above the
                // feet.
                Vec3 hold = stand.m_82549_(side.m_82490_(HOLD_DISTANCE))
                        .m_82520_(0.0, SHOULDER + HOLD_RISE, 0.0);
                // The hold column must be open, and both Alex's head and the hold point must be in
                // the player's unobstructed view.
                if (!clear(level, hold)
                        || !seen(player, stand.m_82520_(0.0, HEAD, 0.0))
                        || !seen(player, hold)) {
                    continue;
                }

                // Body yaw points along side, so Alex's body turns toward the creature.
                return new Plan(stand,
                        (float) Math.toDegrees(Math.atan2(-side.f_82479_, side.f_82481_)),
                        hold);
            }
        }
        return null;
    }

    @Nullable
    private static BlockPos surface(ServerLevel level, BlockPos column) {
        // Returns null for an unloaded column instead of loading it.
        if (!level.m_46749_(column)) {
            return null;
        }
        // The heightmap gives the first Y above the highest motion-blocking, non-leaf block, which
        // becomes the candidate feet position.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
        BlockPos feet = new BlockPos(column.m_123341_(), top, column.m_123343_());

        // Feet and head blocks need empty collision shapes, and there must be no fluid at the feet
        // or in the block below.
        boolean open = level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7495_()).m_76178_();
        // The block below must have a collision shape to stand on.
        boolean solid = !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
        return open && solid ? feet : null;
    }

    /** A column of five blocks around the hold point, free of blocks and fluid. */
    private static boolean clear(ServerLevel level, Vec3 hold) {
        BlockPos center = BlockPos.m_274446_(hold);
        // Checks the hold block and two blocks above and below it: five in total.
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos at = center.m_6630_(dy);
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()
                    || !level.m_6425_(at).m_76178_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean seen(ServerPlayer player, Vec3 point) {
        // The ray runs from the player's eyes using visual block shapes, ignoring fluids; reaching
        // the point without any hit counts as seen.
        ClipContext clip = new ClipContext(player.m_146892_(), point,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        return player.m_9236_().m_45547_(clip).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isWatching(ServerPlayer player, Vec3 point) {
        Vec3 to = point.m_82546_(player.m_146892_());
        // A point at the eyes counts as watched, which avoids normalising a zero vector.
        if (to.m_82556_() < 1.0E-6) {
            return true;
        }
        // Angle between the look vector and the direction to the point; a dot product of 0.98
        // gives about 11.5 degrees, inside the 12-degree limit.
        double angle = Math.toDegrees(Math.acos(
                Mth.m_14008_(player.m_20154_().m_82526_(to.m_82541_()), -1.0, 1.0)));
        return angle <= NOTICE_DEGREES && seen(player, point);
    }

    private static void lockBody(AlexEntity alex, float yaw) {
        // Writes the same yaw into the rotation and three other yaw fields so they all agree.
        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.f_20883_ = yaw;
        alex.f_20884_ = yaw;
    }

    private static void lookAt(AlexEntity alex, Vec3 target) {
        Vec3 delta = target.m_82546_(alex.m_146892_());
        // The horizontal length feeds the pitch, so pitch depends only on elevation and not on the
        // compass direction.
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        alex.m_5616_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
        // Pitch is the negated elevation angle, so a target 1 up and 1 across gives -45 degrees.
        alex.m_146926_((float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal)));
    }
}
