/*
 * Stages a short scene for one player at a time. When the player stands in a cave-like spot, it
 * searches straight ahead for a perch and picks a side or backward retreat. It then keys a Scene
 * by the player's UUID in the static ACTIVE map. Each server tick, onServerTick advances the scene
 * through PENDING, WAITING and RETREATING: it spawns an AlexEntity at the perch, holds it until
 * the player looks at it, and slides it along the retreat. A scene leaves the map when its tick
 * handler returns false or when its player cannot be found or fails the m_6084_ check; finishAlex
 * resets the flags the scene set on the entity.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveSilhouetteController {
    /**
     * Boolean key written into the spawned entity's persistent data, so other code can recognise
     * an entity placed by this scene.
     */
    public static final String NBT_CAVE_SILHOUETTE = "alexhorror_cave_silhouette";

    /**
     * Range of block distances along the player's facing that findPlan tries for the perch, from
     * 18 down to 9.
     */
    private static final int MIN_DISTANCE = 9;
    private static final int MAX_DISTANCE = 18;
    /**
     * Cap on PENDING ticks. The non-debug delay (8 to 25) and the debug delay (1) both fall below
     * it, so it only ends a scene whose spawn never happens.
     */
    private static final int MAX_PENDING_TICKS = 30;
    private static final int NOTICE_TICKS_REQUIRED = 8;
    private static final int MAX_WAIT_TICKS = 120;
    private static final int RETREAT_TICKS = 24;
    private static final int MAX_TOTAL_TICKS = 220;
    /**
     * Narrow cone, in degrees, that counts as the player looking at the figure. The 72-degree cone
     * below is the looser test used for framing and for retreat visibility.
     */
    private static final double MAX_LOOK_ANGLE = 32.0;
    private static final double BROAD_VISIBLE_ANGLE = 72.0;
    private static final double RETREAT_DISTANCE = 3.6;
    /**
     * One scene per player UUID. start refuses a second one while an entry exists, and
     * onServerTick removes entries through its iterator.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private CaveSilhouetteController() {
    }

    /**
     * Runs the full plan search without queuing anything, so it reports whether trigger would pass
     * the scan right now.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return findPlan(player).success();
    }

    public static ControllerResult trigger(ServerPlayer player) {
        return start(player, false);
    }

    /**
     * Debug mode spawns after a one-tick delay and sends chat feedback to the player.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return start(player, true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens only in the END phase, so each scene is advanced once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // An explicit iterator is used so finished scenes can be removed while the map is being
        // walked.
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            ServerPlayer target = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            // When the player cannot be found or fails the m_6084_ check, the figure is looked up
            // across every level because its level is no longer known through the player.
            if (target == null || !target.m_6084_()) {
                discardAlex(server, scene);
                iterator.remove();
                continue;
            }
            if (!tickScene(target, scene)) {
                iterator.remove();
            }
        }
    }

    private static ControllerResult start(ServerPlayer player, boolean debug) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        // Refuses overlapping scenes for the same player; the existing scene must end first.
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");

        ScanResult scan = findPlan(player);
        if (!scan.success()) {
            AlexHorrorMod.LOGGER.info("[CaveSilhouette] scan_failed player={} reason={}", player.m_6302_(), scan.reason());
            return ControllerResult.failure(scan.reason());
        }
        // Stores the plan from this scan, but tickScene replaces it with a fresh scan when the
        // delay ends. The delay is 1 in debug mode and otherwise 8 plus m_188503_(18) from the
        // level's random source.
        ACTIVE.put(player.m_20148_(), new Scene(scan.plan(), debug ? 1 : 8 + player.m_284548_().f_46441_.m_188503_(18), debug));
        AlexHorrorMod.LOGGER.info(
                "[CaveSilhouette] queued player={} debug={} perch={} retreat={}",
                player.m_6302_(),
                debug,
                formatVec(scan.plan().perch()),
                formatVec(scan.plan().retreat())
        );
        return ControllerResult.success();
    }

    private static boolean tickScene(ServerPlayer target, Scene scene) {
        // This shared counter is also incremented inside tickWaiting and tickRetreat, so in those
        // phases it advances by two per server tick.
        scene.ticks++;
        if (scene.phase == Phase.PENDING) {
            // The cap check runs before the delay check, so a delay above 30 would end the scene
            // without a spawn.
            if (scene.ticks > MAX_PENDING_TICKS) return false;
            if (scene.ticks < scene.delayTicks) return true;

            // Re-scan at spawn time since the player may have moved during the delay
            ScanResult scan = findPlan(target);
            if (!scan.success()) {
                if (scene.debug) target.m_213846_(Component.m_237113_("Cave Silhouette aborted: " + scan.reason()));
                AlexHorrorMod.LOGGER.info("[CaveSilhouette] aborted_before_spawn player={} reason={}", target.m_6302_(), scan.reason());
                return false;
            }
            scene.plan = scan.plan();
            // A successful spawn switches the phase to WAITING, and the next tick starts resolving
            // the entity by alexId.
            return spawnAlex(target, scene);
        }

        // Any failure to resolve the figure in the player's current level, such as the player
        // changing level or the entity being gone, ends the scene without calling finishAlex.
        if (scene.alexId == null || !(target.m_9236_() instanceof ServerLevel level)) return false;
        Entity entity = level.m_8791_(scene.alexId);
        if (!(entity instanceof AlexEntity alex)) return false;

        if (scene.phase == Phase.WAITING) {
            return tickWaiting(target, scene, alex);
        }
        return tickRetreat(target, scene, alex);
    }

    private static boolean spawnAlex(ServerPlayer target, Scene scene) {
        ServerLevel level = target.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return false;

        Vec3 perch = scene.plan.perch();
        float yaw = yawToward(perch, target.m_146892_());
        // Position and facing are set before the flags and before m_7967_ adds the entity to the
        // level, so it enters the level already posed.
        alex.m_7678_(perch.f_82479_, perch.f_82480_, perch.f_82481_, yaw, 0.0F);
        lockFacing(alex, yaw);
        alex.m_20242_(true);
        alex.f_19794_ = true;
        alex.m_20331_(true);
        alex.m_20225_(true);
        alex.setCinematicControlledMode(true);
        // Two persistent-data flags mark the entity for other code; this controller only writes
        // them.
        alex.getPersistentData().m_128379_(NBT_CAVE_SILHOUETTE, true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);
        scene.alexId = alex.m_20148_();
        scene.phase = Phase.WAITING;
        // The counter restarts so the WAITING limits are measured from the spawn.
        scene.ticks = 0;

        AlexHorrorMod.LOGGER.info(
                "[CaveSilhouette] spawned player={} alex={} perch={} retreat={}",
                target.m_6302_(),
                alex.m_20148_(),
                formatVec(scene.plan.perch()),
                formatVec(scene.plan.retreat())
        );
        if (scene.debug) target.m_213846_(Component.m_237113_("Cave Silhouette spawned at " + formatVec(scene.plan.perch())));
        return true;
    }

    private static boolean tickWaiting(ServerPlayer target, Scene scene, AlexEntity alex) {
        scene.ticks++;
        // Facing is reapplied and motion zeroed every tick, so the figure keeps tracking the
        // player's eyes while staying put.
        float yaw = yawToward(alex.m_20182_(), target.m_146892_());
        lockFacing(alex, yaw);
        alex.m_20242_(true);
        alex.f_19794_ = true;
        alex.setCinematicControlledMode(true);
        alex.m_20256_(Vec3.f_82478_);

        // The check point is at 62% of the entity's height. A tick inside the 32-degree cone with
        // clear sight adds one; any other tick removes one, with a floor of zero. For example, 5
        // seen ticks then 2 unseen leaves 3, so brief glances must add up to 8 net ticks before
        // the figure counts as noticed.
        if (isVisibleTo(target, alex.m_20182_().m_82520_(0.0, alex.m_20206_() * 0.62, 0.0), MAX_LOOK_ANGLE)) {
            scene.noticeTicks++;
        } else {
            scene.noticeTicks = Math.max(0, scene.noticeTicks - 1);
        }

        boolean noticed = scene.noticeTicks >= NOTICE_TICKS_REQUIRED;
        // Fallback: once the counter reaches 120 (about 60 server ticks, given the double
        // increment), merely being visible in the wide cone starts the retreat.
        boolean waitedLongEnough = scene.ticks >= MAX_WAIT_TICKS && isVisibleTo(target, alex.m_20182_().m_82520_(0.0, alex.m_20206_() * 0.62, 0.0), BROAD_VISIBLE_ANGLE);
        if (noticed || waitedLongEnough) {
            scene.phase = Phase.RETREATING;
            scene.ticks = 0;
            AlexHorrorMod.LOGGER.info("[CaveSilhouette] retreat_start player={} noticed={} alexPos={}",
                    target.m_6302_(), noticed, formatVec(alex.m_20182_()));
            return true;
        }
        // When the figure goes unnoticed past 220 counted ticks, it is removed without ever
        // retreating.
        if (scene.ticks > MAX_WAIT_TICKS + 100) {
            finishAlex(alex);
            return false;
        }
        return true;
    }

    private static boolean tickRetreat(ServerPlayer target, Scene scene, AlexEntity alex) {
        scene.ticks++;
        // Progress is counter/24 clamped to [0, 1], and the position is a linear blend from perch
        // to retreat. For example, a counter of 12 gives 0.5, the midpoint of the 3.6-block path.
        double progress = Mth.m_14008_(scene.ticks / (double) RETREAT_TICKS, 0.0, 1.0);
        Vec3 next = scene.plan.perch().m_165921_(scene.plan.retreat(), progress);
        alex.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        lockFacing(alex, yawToward(alex.m_20182_(), target.m_146892_()));
        alex.m_20242_(true);
        alex.f_19794_ = true;
        alex.setCinematicControlledMode(true);
        alex.m_20256_(Vec3.f_82478_);

        boolean unseen = !canSeeAlex(target, alex);
        // Cleanup needs the full path completed while unseen at all three sample heights. A
        // counter past 54 forces cleanup even while the figure is still visible.
        if ((progress >= 1.0 && unseen)
                || scene.ticks > RETREAT_TICKS + 30) {
            AlexHorrorMod.LOGGER.info("[CaveSilhouette] cleanup player={} reason={} alexPos={}",
                    target.m_6302_(), unseen ? "REACHED_RETREAT_UNSEEN" : "RETREAT_TIMEOUT", formatVec(alex.m_20182_()));
            finishAlex(alex);
            return false;
        }
        return true;
    }

    private static ScanResult findPlan(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return ScanResult.failure("NOT_SERVER_LEVEL");
        // Only the level compared against Level.f_46428_ is eligible; every rejection carries a
        // reason string that start logs and returns.
        if (!level.m_46472_().equals(Level.f_46428_)) return ScanResult.failure("NOT_OVERWORLD");
        if (!isStableTarget(player)) return ScanResult.failure("INVALID_PLAYER_STATE");
        if (!isCaveLike(level, player.m_20183_())) return ScanResult.failure("NOT_CAVE_LIKE");

        // Left and right come from the forward direction derived from the player's yaw; a random
        // flip orders them, and the backward direction is always tried last.
        Direction forward = Direction.m_122364_(player.m_146908_());
        Direction left = forward.m_122428_();
        Direction right = forward.m_122427_();
        Direction[] retreats = level.f_46441_.m_188499_()
                ? new Direction[]{left, right, forward.m_122424_()}
                : new Direction[]{right, left, forward.m_122424_()};

        // Search from farthest to nearest for a perch straight ahead in the tunnel
        for (int distance = MAX_DISTANCE; distance >= MIN_DISTANCE; distance--) {
            BlockPos perchBlock = player.m_20183_().m_5484_(forward, distance);
            if (!clearPath(level, player.m_20183_(), forward, distance)) continue;
            BlockPos stand = findStandable(level, perchBlock);
            if (stand == null) continue;
            Vec3 perch = Vec3.m_82539_(stand);
            // Rejects perches whose m_20238_ value against the player is below 81.
            if (player.m_20238_(perch) < 81.0D) continue;
            // The perch, checked at 1.15 above the block, must sit inside the player's 72-degree
            // cone with clear sight, so the figure is framed in view.
            if (!isVisibleTo(player, perch.m_82520_(0.0, 1.15, 0.0), BROAD_VISIBLE_ANGLE)) continue;

            for (Direction retreatDirection : retreats) {
                RetreatPlan retreat = buildRetreat(level, player, stand, retreatDirection);
                if (retreat != null) {
                    return ScanResult.success(new Plan(perch, retreat.retreat(), retreat.direction()));
                }
            }
        }
        return ScanResult.failure("NO_FRAMED_TUNNEL");
    }

    private static RetreatPlan buildRetreat(ServerLevel level, ServerPlayer player, BlockPos stand, Direction retreatDirection) {
        Vec3 retreatDir = directionVec(retreatDirection);
        // The block three steps along the retreat must have a standable spot within the vertical
        // search of findStandable.
        BlockPos endBlock = stand.m_5484_(retreatDirection, 3);
        BlockPos endStand = findStandable(level, endBlock);
        if (endStand == null) return null;

        Vec3 start = Vec3.m_82539_(stand);
        Vec3 end = start.m_82549_(retreatDir.m_82490_(RETREAT_DISTANCE));
        // Eight evenly spaced samples along the 3.6-block segment, excluding the start. Each needs
        // body room, no hazard at the sample or the block above, and a floor within four blocks
        // below.
        for (int i = 1; i <= 8; i++) {
            Vec3 sample = start.m_165921_(end, i / 8.0);
            BlockPos samplePos = BlockPos.m_274446_(sample);
            if (!isOpenForBody(level, samplePos)) return null;
            if (isHazard(level, samplePos) || isHazard(level, samplePos.m_7494_())) return null;
            if (!hasSupportWithin(level, samplePos, 4)) return null;
        }

        // The retreat end must be out of view or hidden behind a block along the way
        boolean retreatHidden = !isVisibleTo(player, end.m_82520_(0.0, 1.15, 0.0), BROAD_VISIBLE_ANGLE)
                || visuallyBlocks(level, stand.m_5484_(retreatDirection, 2).m_7494_())
                || visuallyBlocks(level, stand.m_5484_(retreatDirection, 2));
        // A retreat whose end stays plainly in view is rejected, so the caller tries the next
        // direction.
        if (!retreatHidden) return null;
        return new RetreatPlan(end, retreatDir);
    }

    private static BlockPos findStandable(ServerLevel level, BlockPos near) {
        // Scans from two blocks above down to four below and returns the highest spot that has
        // room for a body, a floor within three blocks and no hazard.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos candidate = near.m_7918_(0, dy, 0);
            if (!isOpenForBody(level, candidate)) continue;
            if (!hasSupportWithin(level, candidate, 3)) continue;
            if (isHazard(level, candidate)) continue;
            return candidate;
        }
        return null;
    }

    private static boolean clearPath(ServerLevel level, BlockPos origin, Direction forward, int distance) {
        // Checks every block from one step ahead up to and including the perch block, all at the
        // player's own height.
        for (int i = 1; i <= distance; i++) {
            BlockPos check = origin.m_5484_(forward, i);
            if (!isOpenForBody(level, check)) return false;
        }
        return true;
    }

    static boolean isCaveLike(ServerLevel level, BlockPos playerPos) {
        return AlexWorldContext.isUnderground(level, playerPos);
    }

    static boolean isStableTarget(ServerPlayer player) {
        // Rejects any player in a transient state: every flag check here must be false and
        // m_20096_ must be true.
        if (player.m_5833_() || !player.m_6084_()) return false;
        if (player.m_20159_() || player.m_5803_() || player.m_21255_() || player.m_6069_() || player.m_20143_() || player.m_20072_()) return false;
        if (!player.m_20096_()) return false;
        if (player.f_20916_ > 0) return false;
        int lastHurt = player.m_21213_();
        // The player passes when lastHurt is non-positive or when f_19797_ exceeds lastHurt by at
        // least 200.
        return lastHurt <= 0 || player.f_19797_ - lastHurt >= 200;
    }

    private static boolean isOpenForBody(ServerLevel level, BlockPos pos) {
        // Needs two open blocks, the position and the one above it, for a body-sized gap.
        return isPassageOpen(level, pos) && isPassageOpen(level, pos.m_7494_());
    }

    private static boolean isPassageOpen(ServerLevel level, BlockPos pos) {
        // Unloaded positions count as blocked, so a scan never treats unknown terrain as passable.
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_()) return true;
        // Door, fence gate and trapdoor states with the property report that boolean as open. Any
        // other block is open only when its m_60812_ shape passes m_83281_.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52727_)) return state.m_61143_(DoorBlock.f_52727_);
        if (state.m_60734_() instanceof FenceGateBlock && state.m_61138_(FenceGateBlock.f_53341_)) return state.m_61143_(FenceGateBlock.f_53341_);
        if (state.m_60734_() instanceof TrapDoorBlock && state.m_61138_(TrapDoorBlock.f_57514_)) return state.m_61143_(TrapDoorBlock.f_57514_);
        return state.m_60812_(level, pos).m_83281_();
    }

    private static boolean hasSupportWithin(ServerLevel level, BlockPos pos, int maxDrop) {
        // Starts one block below the position, so the position's own block is never its floor.
        // Reaching an unloaded block before a floor fails the check.
        for (int dy = 1; dy <= maxDrop; dy++) {
            BlockPos check = pos.m_6625_(dy);
            if (!level.m_46749_(check)) return false;
            if (hasFloor(level, check)) return true;
        }
        return false;
    }

    private static boolean hasFloor(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        // A floor is the inverse of the first and last open tests in isPassageOpen: not passing
        // either state check, and a non-empty shape.
        return !state.m_60795_()
                && !state.m_247087_()
                && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Unloaded positions do not block sight, which makes this test lean toward treating a retreat
     * as visible.
     */
    private static boolean visuallyBlocks(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_247087_()) return false;
        // Doors, gates and trapdoors whose property is true are treated as see-through. Every
        // other block that fails both state checks blocks sight, whatever its shape.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52727_) && state.m_61143_(DoorBlock.f_52727_)) return false;
        if (state.m_60734_() instanceof FenceGateBlock && state.m_61138_(FenceGateBlock.f_53341_) && state.m_61143_(FenceGateBlock.f_53341_)) return false;
        if (state.m_60734_() instanceof TrapDoorBlock && state.m_61138_(TrapDoorBlock.f_57514_) && state.m_61143_(TrapDoorBlock.f_57514_)) return false;
        return true;
    }

    private static boolean isHazard(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50142_)
                || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50446_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    private static boolean canSeeAlex(ServerPlayer player, AlexEntity alex) {
        double height = alex.m_20206_();
        Vec3 base = alex.m_20182_();
        // The figure counts as seen when any one of three heights (25%, 60%, 92% of its height) is
        // in the wide cone with clear sight.
        return isVisibleTo(player, base.m_82520_(0.0, height * 0.25, 0.0), BROAD_VISIBLE_ANGLE)
                || isVisibleTo(player, base.m_82520_(0.0, height * 0.6, 0.0), BROAD_VISIBLE_ANGLE)
                || isVisibleTo(player, base.m_82520_(0.0, height * 0.92, 0.0), BROAD_VISIBLE_ANGLE);
    }

    private static boolean isVisibleTo(ServerPlayer player, Vec3 point, double maxAngle) {
        // The cheap angle test runs first, so the block raycast only happens for points inside the
        // cone.
        if (!isLookingToward(player, point, maxAngle)) return false;
        return hasLineOfSight(player.m_284548_(), player.m_146892_(), point, player);
    }

    private static boolean isLookingToward(ServerPlayer player, Vec3 point, double maxAngle) {
        Vec3 toPoint = point.m_82546_(player.m_146892_());
        // A point at the eye position counts as looked at, which avoids normalising a near-zero
        // vector.
        if (toPoint.m_82556_() < 0.000001) return true;
        double angle = angleBetween(player.m_20154_().m_82541_(), toPoint.m_82541_());
        return angle <= maxAngle;
    }

    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, Entity source) {
        // The ray uses visual block shapes and ignores fluids; the view counts as clear only when
        // the ray hits nothing.
        ClipContext context = new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, source);
        return level.m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private static Vec3 directionVec(Direction direction) {
        return new Vec3(direction.m_122429_(), 0.0, direction.m_122431_()).m_82541_();
    }

    private static double angleBetween(Vec3 a, Vec3 b) {
        // Degenerate vectors give 180 degrees, which fails any cone test. The dot product is
        // clamped because rounding can push it just past 1 and make acos return NaN.
        if (a.m_82556_() < 1.0E-8 || b.m_82556_() < 1.0E-8) return 180.0;
        double dot = a.m_82541_().m_82526_(b.m_82541_());
        return Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        // Converts the radian result of m_14136_(-dx, dz) to degrees, giving the yaw that faces
        // from `from` toward `to` on the horizontal plane.
        return (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * (180.0F / Math.PI));
    }

    private static void lockFacing(AlexEntity alex, float yaw) {
        // Writes the same yaw to every facing setter and field here and zeroes the other two, so
        // all facing values agree on each tick.
        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.m_5616_(yaw);
        alex.f_20886_ = yaw;
        alex.f_20883_ = yaw;
        alex.f_20884_ = yaw;
        alex.m_146926_(0.0F);
        alex.f_19860_ = 0.0F;
    }

    private static void discardAlex(MinecraftServer server, Scene scene) {
        if (scene == null || scene.alexId == null) return;
        // Stops at the first level holding an AlexEntity with that UUID.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(scene.alexId);
            if (entity instanceof AlexEntity alex) {
                finishAlex(alex);
                return;
            }
        }
    }

    private static void finishAlex(AlexEntity alex) {
        // Clears the cinematic mode and the two flags that spawnAlex and the tick handlers set
        // before calling m_146870_.
        alex.setCinematicControlledMode(false);
        alex.m_20242_(false);
        alex.f_19794_ = false;
        alex.m_146870_();
    }

    private static String formatVec(Vec3 vec) {
        // Guards against a null vector so that log formatting cannot throw.
        if (vec == null) return "null";
        return String.format("%.2f,%.2f,%.2f", vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * retreatDirection is stored here, but the tick code only reads perch and retreat.
     */
    private record Plan(Vec3 perch, Vec3 retreat, Vec3 retreatDirection) {
    }

    private record RetreatPlan(Vec3 retreat, Vec3 direction) {
    }

    private enum Phase {
        PENDING,
        WAITING,
        RETREATING
    }

    private static final class Scene {
        /**
         * Not final because tickScene replaces the plan with the re-scan taken at spawn time.
         */
        private Plan plan;
        private final int delayTicks;
        private final boolean debug;
        /**
         * Counts ticks within the current phase and is reset to zero on each phase change.
         */
        private int ticks;
        private int noticeTicks;
        /**
         * Stays null until spawnAlex succeeds; the WAITING and RETREATING handlers look the entity
         * up by this id every tick.
         */
        private UUID alexId;
        private Phase phase = Phase.PENDING;

        private Scene(Plan plan, int delayTicks, boolean debug) {
            this.plan = plan;
            this.delayTicks = delayTicks;
            this.debug = debug;
        }
    }

    /**
     * A success has an empty reason, and a failure has a null plan, so callers must check success
     * before reading plan.
     */
    private record ScanResult(boolean success, String reason, Plan plan) {
        private static ScanResult success(Plan plan) {
            return new ScanResult(true, "", plan);
        }

        private static ScanResult failure(String reason) {
            return new ScanResult(false, reason, null);
        }
    }
}
