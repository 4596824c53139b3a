package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.ThrownStructurePacket;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.GreedSigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Alex lifts a watched structure (or, when none is registered, a rock) and
 * throws it at the player.
 *
 * Each watched player's visits to starts of the watched structure are saved.
 * Once a player has visited enough of them, the next unvisited start the
 * player looks at within the distance band is offered to the event director.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StructureThrowController {

    static final String EVENT_NAME = "STRUCTURE_THROW";

    private static final String SAVE_DATA_NAME = "alexhorror_structure_throw";

    /** Preferred watched structure, looked up by id. */
    private static final ResourceLocation WARPED_TOWER = new ResourceLocation("mvs", "large_warped_tower");

    /** Fallback watched structure when the tower is not registered. */
    private static final ResourceLocation OCEAN_PYRAMID = new ResourceLocation("watching", "ocean_sand_pyramid");

    /**
     * 40 ticks is 2 seconds at the normal 20 ticks per second.
     */
    private static final int CHECK_INTERVAL = 40;

    /** Distinct structure starts a player must have visited before a sighting can trigger the throw. */
    private static final int VISITS_NEEDED = 2;

    /**
     * The band is horizontal, in blocks, from the player's eye to the center of a start's bounding
     * box.
     */
    private static final int NOTICE_MIN_DISTANCE = 16;
    private static final int NOTICE_MAX_DISTANCE = 55;

    /** Slack added to the structure bounds for the look ray. */
    private static final double LOOK_MARGIN = 8.0;

    /** A structure with more blocks than this is not captured. */
    private static final int MAX_BLOCKS = 16_000;

    /** Base horizontal distance from the player to where Alex stands for a rock throw. */
    private static final int ALEX_DISTANCE = 16;

    /** Survival players within this (3D) radius of the impact are killed. */
    private static final int KILL_RADIUS = 24;

    /** How far below the lifted object's base Alex is held, blocks. */
    private static final double ALEX_REACH_HEIGHT = 6.5D;

    /** The object is lifted over this many ticks. */
    private static final int LIFT_TICKS = 120;

    /** How high the object rises above its origin. */
    private static final float LIFT_HEIGHT = 40.0F;

    /** Alex switches to the telekinesis pose here. */
    private static final int TELEKINESIS_AT = 140;

    /** The object is sent flying at the player; the flight lasts THROW_TICKS. */
    private static final int THROW_AT = 160;

    /**
     * The flight length sent to clients equals the gap to IMPACT_AT: 160 + 30 = 190. Change these
     * together so the landing and the server's crater happen on the same tick.
     */
    private static final int THROW_TICKS = 30;

    /** The object lands on the player: crater, debris and damage. */
    private static final int IMPACT_AT = 190;

    /**
     * Timeline in scene ticks: lift 0 to 120, telekinesis pose at 140, throw at 160, impact at
     * 190, end at 230, which is 40 ticks after impact.
     */
    private static final int END_AT = 230;

    private static final int CRATER_RADIUS = 14;

    private static final int DEBRIS_BLOCKS = 450;

    private static final Random RANDOM = new Random();

    /** Structure start noticed by a player, held only while the director is asked to run the event. */
    private static final Map<UUID, StructureStart> NOTICED =
            ServerScopedState.clearedOnServerStop(new HashMap<>());

    private static final List<Scene> SCENES = ServerScopedState.clearedOnServerStop(new ArrayList<>());

    private static final String CASEOH_THROWN = "alexhorror_caseoh_tower_thrown";

    private static int tickCounter;
    private static int nextSceneId = 1;

    /** One captured object, ready for the path and the client model. */
    private record Captured(BlockPos origin, int[] stateIds, short[] offsets, List<BlockState> visible) {}

    private static final class Scene {
        final ServerLevel level;
        final UUID playerId;
        final UUID alexId;
        final int id;
        final List<BlockState> debris;
        final double groundY;
        final int baseY;
        int ticks;

        Scene(ServerLevel level, UUID playerId, UUID alexId, int id, List<BlockState> debris,
              double groundY, int baseY) {
            this.level = level;
            this.playerId = playerId;
            this.alexId = alexId;
            this.id = id;
            this.debris = debris;
            this.groundY = groundY;
            this.baseY = baseY;
        }
    }

    private StructureThrowController() {
    }

    /**
     * True when a noticed structure is pending for the player, or when no
     * watched structure is registered and the player is under open sky.
     */
    public static boolean canTrigger(ServerPlayer player) {
        // Only one scene per player may run until it finishes.
        if (!isEligible(player) || hasScene(player)) {
            return false;
        }
        if (NOTICED.containsKey(player.m_20148_())) {
            return true;
        }
        // With no watched structure registered, the player's position must see the sky.
        return punishedStructure(player.m_284548_()) == null
                && player.m_284548_().m_45527_(player.m_20183_());
    }

    /**
     * Director entry point. A noticed structure is thrown; without one, a
     * rock is thrown only if no watched structure is registered.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        if (!isEligible(player)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (hasScene(player)) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        // An entry exists only during onServerTick's call into the director, so at any other time
        // this is null.
        StructureStart armed = NOTICED.get(player.m_20148_());
        if (armed != null) {
            return throwBuilding(player, armed);
        }
        if (punishedStructure(player.m_284548_()) != null) {
            // A watched structure exists in this world, so no rock is thrown without a sighting.
            return ControllerResult.failure("NO_STRUCTURE_IN_SIGHT");
        }
        return throwRock(player);
    }

    /**
     * Debug entry: throws the nearest watched structure the player is looking
     * at, ignoring visits, or a rock when no watched structure is registered.
     */
    public static ControllerResult forceDebug(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (hasScene(player)) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        Structure structure = punishedStructure(level);
        if (structure == null) {
            return throwRock(player);
        }
        // The debug path passes no skip set, so starts the player has already visited can be
        // thrown too.
        StructureStart start = nearbyStart(level, player, structure, null,
                NOTICE_MIN_DISTANCE, NOTICE_MAX_DISTANCE, true);
        if (start == null) {
            return ControllerResult.failure("NO_TOWER_WITHIN_55_BLOCKS_IN_FRONT");
        }
        return throwBuilding(player, start);
    }

    private static ControllerResult throwBuilding(ServerPlayer player, StructureStart start) {
        ControllerResult result = throwStructure(player, start);
        // Signs are placed only after a successful throw.
        if (result.success) {
            GreedSigns.beforeThrow(player);
        }
        return result;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) { return; }

        tickScenes();

        if (++tickCounter < CHECK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        ServerLevel level = server.m_129783_();
        Structure structure = punishedStructure(level);
        if (structure == null) {
            return;
        }
        Visits visits = getVisits(level);

        for (ServerPlayer player : level.m_6907_()) {
            // A true result from guaranteeCaseOhTower skips visit counting for this check even
            // when the throw failed. The flag is set only on success, so a failed throw is retried
            // on a later check.
            if (!isEligible(player) || hasScene(player) || guaranteeCaseOhTower(level, player)) {
                continue;
            }
            // Every checked player gets an entry, even an empty one, so the saved data lists them
            // too.
            Set<Long> visited = visits.byPlayer.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
            StructureStart here = level.m_215010_()
                    .m_220494_(player.m_20183_(), structure);
            if (here.m_73603_()) {
                // Count the visit: the player is inside this structure.
                if (visited.add(here.m_163625_().m_45588_())) {
                    // Data is marked for saving only when the start is new, so standing inside the
                    // same start does not dirty it on every check.
                    visits.m_77762_();
                }
                continue;
            }
            // A player inside a start has already been skipped above, so the start they stand in
            // is never offered here.
            if (visited.size() < VISITS_NEEDED || !EventDirector.isEventEnabled(EVENT_NAME)) {
                continue;
            }
            StructureStart seen = nearbyStart(level, player, structure, visited,
                    NOTICE_MIN_DISTANCE, NOTICE_MAX_DISTANCE, true);
            if (seen == null) {
                continue;
            }
            // The noticed start is only visible to trigger() during this call;
            // if the director declines, the next check tries again.
            NOTICED.put(player.m_20148_(), seen);
            // The director may run trigger() for this player, which reads NOTICED. The finally
            // block clears the entry even if the director throws.
            try {
                EventDirector.tryMomentEvent(player, EVENT_NAME);
            } finally {
                NOTICED.remove(player.m_20148_());
            }
        }
    }

    /**
     * For Case Oh the tower is thrown once without the director or the visit
     * requirement: either the tower the player stands in, or one in view
     * within the distance band. Returns true when a target was found.
     */
    private static boolean guaranteeCaseOhTower(ServerLevel level, ServerPlayer player) {
        // The tower lookup does not go through punishedStructure, so this path works only when the
        // warped tower id is registered.
        if (!CaseOh.is(player) || caseOhThrown(player)) {
            return false;
        }
        Structure tower = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(WARPED_TOWER);
        if (tower == null) {
            return false;
        }
        StructureStart here = level.m_215010_().m_220494_(player.m_20183_(), tower);
        // Standing inside a tower start takes priority. In that case no distance band or look
        // check applies.
        StructureStart target = here.m_73603_() ? here
                : nearbyStart(level, player, tower, null, NOTICE_MIN_DISTANCE, NOTICE_MAX_DISTANCE, true);
        if (target == null) {
            return false;
        }
        if (throwBuilding(player, target).success) {
            markCaseOhThrown(player);
        }
        return true;
    }

    private static boolean caseOhThrown(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(CASEOH_THROWN);
    }

    private static void markCaseOhThrown(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // Writing the compound back ensures the flag lands in the stored data even when the lookup
        // produced a new, unattached tag for a missing key.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        persisted.m_128379_(CASEOH_THROWN, true);
    }

    @Nullable
    private static Structure punishedStructure(ServerLevel level) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        Structure warped = registry.m_7745_(WARPED_TOWER);
        // The tower wins when both are registered. A null result means neither is registered,
        // which is the only case that allows a rock.
        return warped != null ? warped : registry.m_7745_(OCEAN_PYRAMID);
    }

    /**
     * The valid start of {@code structure} closest to the player's eye
     * (horizontal distance to its bounding-box center) within the distance
     * band, skipping starts in {@code skip}, and optionally only if the player
     * looks at it. Only already loaded chunks are searched.
     */
    @Nullable
    private static StructureStart nearbyStart(ServerLevel level, ServerPlayer player, Structure structure,
                                              @Nullable Set<Long> skip, int minDistance, int maxDistance,
                                              boolean requiresLook) {
        ChunkPos center = player.m_146902_();
        // Chunks within (55 >> 4) + 4 = 7 of the player's chunk are scanned, a 15 by 15 square of
        // 225 chunks. Chunks that are not already loaded are skipped rather than loaded.
        int radiusChunks = (maxDistance >> 4) + 4;
        Vec3 eye = player.m_146892_();
        double yaw = Math.toRadians(player.m_146908_());
        // Yaw 0 faces +Z, so the horizontal look vector is (-sin yaw, cos yaw). Yaw 90 points
        // toward -X. Pitch is ignored, so the look test is flat.
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);

        StructureStart best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int cx = center.f_45578_ - radiusChunks; cx <= center.f_45578_ + radiusChunks; cx++) {
            for (int cz = center.f_45579_ - radiusChunks; cz <= center.f_45579_ + radiusChunks; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                StructureStart start = chunk.m_213652_(structure);
                if (start == null || !start.m_73603_()) {
                    continue;
                }
                if (skip != null && skip.contains(start.m_163625_().m_45588_())) {
                    continue;
                }
                Vec3 middle = Vec3.m_82512_(start.m_73601_().m_162394_());
                double dx = middle.f_82479_ - eye.f_82479_;
                double dz = middle.f_82481_ - eye.f_82481_;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // A tie with the best distance so far keeps the earlier start.
                if (distance < minDistance || distance > maxDistance || distance >= bestDistance) {
                    continue;
                }
                if (requiresLook && !lookingAtBuilding(eye.f_82479_, eye.f_82481_, lookX, lookZ, start)) {
                    continue;
                }
                best = start;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean lookingAtBuilding(double ox, double oz, double dx, double dz, StructureStart start) {
        BoundingBox box = BoundingBox.m_162388_(
                        start.m_73602_().stream().map(piece -> piece.m_73547_()).toList())
                .orElse(start.m_73601_());
        // Box maxima are inclusive block coordinates, so the far faces sit at max + 1. The margin
        // then widens every side by 8, which turns a 10-wide building into a 26-wide target.
        return rayHitsRect(ox, oz, dx, dz,
                box.m_162395_() - LOOK_MARGIN, box.m_162399_() + 1.0D + LOOK_MARGIN,
                box.m_162398_() - LOOK_MARGIN, box.m_162401_() + 1.0D + LOOK_MARGIN);
    }

    /** Ray vs rectangle in the XZ plane (direction is a unit vector, range [0, 80]). */
    private static boolean rayHitsRect(double ox, double oz, double dx, double dz,
                                       double minX, double maxX, double minZ, double maxZ) {
        // Slab test. near and far bound the distance along the ray, starting at 0 and 80, so only
        // hits in front of the eye and within 80 blocks count. A near-zero direction component
        // means the ray runs parallel to that pair of faces, and it hits only if the origin
        // already lies between them.
        double near = 0.0D;
        double far = 80.0D;
        if (Math.abs(dx) < 1.0E-8D) {
            if (ox < minX || ox > maxX) { return false; }
        } else {
            double t1 = (minX - ox) / dx;
            double t2 = (maxX - ox) / dx;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            near = Math.max(near, t1);
            far = Math.min(far, t2);
            if (near > far) { return false; }
        }
        if (Math.abs(dz) < 1.0E-8D) {
            if (oz < minZ || oz > maxZ) { return false; }
        } else {
            double t1 = (minZ - oz) / dz;
            double t2 = (maxZ - oz) / dz;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            near = Math.max(near, t1);
            far = Math.min(far, t2);
            if (near > far) { return false; }
        }
        return far >= 0.0D;
    }

    // ------------------------------------------------------------------ building

    private static ControllerResult throwStructure(ServerPlayer player, StructureStart start) {
        ServerLevel level = player.m_284548_();
        BoundingBox box = BoundingBox.m_162388_(
                        start.m_73602_().stream().map(piece -> piece.m_73547_()).toList())
                .orElse(start.m_73601_());

        Captured captured = captureAndRemove(level, box);
        if (captured == null) {
            return ControllerResult.failure("STRUCTURE_TOO_BIG_OR_EMPTY");
        }

        Vec3 middle = Vec3.m_82512_(box.m_162394_());
        ControllerResult result = startScene(player, captured, middle, middle);
        if (result.success) {
            // The player's visit history starts over after a throw.
            Visits visits = getVisits(level);
            // Removing the entry resets the count. The next check recreates it empty.
            visits.byPlayer.remove(player.m_20148_());
            visits.m_77762_();
            AlexHorrorMod.LOGGER.info("[StructureThrow] {} threw {} blocks ({} drawn) of the structure at {} at {}",
                    "Alex", captured.stateIds.length, captured.visible.size(),
                    box.m_162394_(), player.m_36316_().getName());
        }
        return result;
    }

    private static ControllerResult throwRock(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_).m_82541_();
        // Alex, and for a rock the rock too, stand 16 + 4 = 20 blocks ahead of the player along
        // the flattened look direction.
        Vec3 alexSpot = player.m_20182_().m_82549_(flat.m_82490_(ALEX_DISTANCE + 4.0D));
        int groundY = player.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(alexSpot.f_82479_), Mth.m_14107_(alexSpot.f_82481_));

        // The rock's center is placed 19 below the surface. With a vertical half-height of 18, its
        // top sits at groundY - 1, so the model starts fully buried and rises out of the ground
        // during the lift.
        BlockPos rockOrigin = new BlockPos(Mth.m_14107_(alexSpot.f_82479_), groundY - 19,
                Mth.m_14107_(alexSpot.f_82481_));
        Captured rock = buildRock(rockOrigin);

        ControllerResult result = startScene(player, rock, alexSpot, alexSpot);
        if (result.success) {
            AlexHorrorMod.LOGGER.info("[StructureThrow] rock of {} blocks thrown at {}",
                    rock.stateIds.length, player.m_36316_().getName());
        }
        return result;
    }

    /**
     * Shared setup of the structure and the rock throw: spawn Alex on the
     * ground at {@code alexSpot} facing the player, send the object to the
     * client, play a sound at {@code structureMiddle} and register the scene.
     */
    private static ControllerResult startScene(ServerPlayer player, Captured captured,
                                               Vec3 alexSpot, Vec3 structureMiddle) {
        ServerLevel level = player.m_284548_();
        // For a structure, the height lookup happens after its blocks were removed, so Alex stands
        // on whatever is left at the structure's middle column.
        BlockPos alexPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(alexSpot));
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("ALEX_FAILED");
        }
        // atan2(dz, dx) in degrees minus 90 gives yaw, where 0 faces +Z. A player due +X of Alex
        // gives 0 - 90 = -90.
        float yaw = (float) (Mth.m_14136_(player.m_20189_() - alexPos.m_123343_(),
                player.m_20185_() - alexPos.m_123341_()) * 57.2957763671875D) - 90.0F;
        alex.m_7678_(alexPos.m_123341_() + 0.5D, alexPos.m_123342_(), alexPos.m_123343_() + 0.5D, yaw, 0.0F);
        alex.m_5616_(yaw);
        alex.m_5618_(yaw);
        alex.m_21557_(true);
        alex.m_20242_(true);
        alex.m_20331_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setScenePose(AlexEntity.ScenePose.ARMS_RAISED);
        level.m_7967_(alex);

        int id = nextSceneId++;
        send(level, captured.origin, ThrownStructurePacket.start(id, captured.origin,
                captured.stateIds, captured.offsets, LIFT_TICKS, LIFT_HEIGHT));

        level.m_6263_(null, structureMiddle.f_82479_, structureMiddle.f_82480_, structureMiddle.f_82481_,
                SoundEvents.f_215781_, SoundSource.HOSTILE, 8.0F, 0.5F);

        // groundY is Alex's spawn height and the floor while he is lifted. baseY is the object's
        // origin y: the lowest y of the captured box, or the rock's corner.
        SCENES.add(new Scene(level, player.m_20148_(), alex.m_20148_(), id, captured.visible,
                alex.m_20186_(), captured.origin.m_123342_()));
        return ControllerResult.success();
    }

    /**
     * Capture every solid, non-liquid, non-bedrock block of the box, empty
     * containers and loot tables so nothing drops, remove the blocks and
     * loose entities in the box. Returns null for an empty or oversized
     * structure.
     */
    @Nullable
    private static Captured captureAndRemove(ServerLevel level, BoundingBox box) {
        Map<Long, BlockState> blocks = new HashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_60795_() || state.m_60734_() instanceof LiquidBlock
                            || state.m_60713_(Blocks.f_50752_)) {
                        continue;
                    }
                    blocks.put(cursor.m_121878_(), state);
                    // The limit is checked while scanning, before anything is changed, so an
                    // oversized structure leaves the world untouched. Only kept blocks count, not
                    // the box volume.
                    if (blocks.size() > MAX_BLOCKS) {
                        return null;
                    }
                }
            }
        }
        if (blocks.isEmpty()) {
            return null;
        }

        // Capture the blocks before they are removed; only exposed ones are kept.
        Captured captured = toCaptured(new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()), blocks);

        // Clear loot tables and container contents so nothing drops when the blocks are removed.
        for (long encoded : blocks.keySet()) {
            BlockPos pos = BlockPos.m_122022_(encoded);
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof RandomizableContainerBlockEntity loot) {
                loot.m_59626_(null, 0L);
            }
            if (entity instanceof Container container) {
                container.m_6211_();
            }
        }

        // Remove top-down; below sea level in an ocean biome the hole fills with water.
        boolean ocean = level.m_204166_(box.m_162394_()).m_203656_(BiomeTags.f_207603_);
        for (int y = box.m_162400_(); y >= box.m_162396_(); y--) {
            for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    cursor.m_122178_(x, y, z);
                    if (blocks.containsKey(cursor.m_121878_())) {
                        // Only captured positions are replaced, so skipped air, liquid and bedrock
                        // keep their state. The biome is sampled once at the box center. In an
                        // ocean biome, positions below sea level become water and the rest air.
                        BlockState fill = ocean && y < level.m_5736_()
                                ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_();
                        // 18: update clients, known shape
                        level.m_7731_(cursor, fill, 18);
                    }
                }
            }
        }
        // The sweep box is the structure box grown by 2 on every side, so matching entities just
        // outside the walls are discarded too.
        var items = level.m_6443_(Entity.class, AABB.m_82321_(box).m_82400_(2.0D),
                entity -> entity instanceof ItemEntity || entity instanceof HangingEntity
                        || entity instanceof ArmorStand || entity instanceof AbstractMinecartContainer
                        || entity instanceof ExperienceOrb);
        items.forEach(Entity::m_146870_);

        return captured;
    }

    /**
     * A snapshot is the visible surface of the object: only blocks with at
     * least one neighbor that is missing or cannot occlude.
     */
    private static Captured toCaptured(BlockPos origin, Map<Long, BlockState> blocks) {
        List<Integer> ids = new ArrayList<>();
        List<Short> offsets = new ArrayList<>();
        List<BlockState> visible = new ArrayList<>();
        for (Map.Entry<Long, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            boolean exposed = false;
            for (Direction direction : Direction.values()) {
                BlockState neighbor = blocks.get(pos.m_121945_(direction).m_121878_());
                // A block is hidden only when all six neighbours are captured and can occlude.
                // Hidden blocks are neither drawn nor used as debris.
                if (neighbor == null || !neighbor.m_60815_()) {
                    exposed = true;
                    break;
                }
            }
            if (!exposed) {
                continue;
            }
            // offsets holds three shorts per kept block, in the same order as ids, so block i sits
            // at origin + offsets[3i..3i+2].
            ids.add(Block.m_49956_(entry.getValue()));
            offsets.add((short) (pos.m_123341_() - origin.m_123341_()));
            offsets.add((short) (pos.m_123342_() - origin.m_123342_()));
            offsets.add((short) (pos.m_123343_() - origin.m_123343_()));
            visible.add(entry.getValue());
        }
        int[] idArray = ids.stream().mapToInt(Integer::intValue).toArray();
        short[] offsetArray = new short[offsets.size()];
        for (int i = 0; i < offsetArray.length; i++) {
            offsetArray[i] = offsets.get(i);
        }
        return new Captured(origin, idArray, offsetArray, visible);
    }

    /**
     * The rock thrown when no watched structure is registered: a lumpy
     * ellipsoid of stone blocks. It is never placed in the world; it only
     * exists in the model and the path.
     */
    private static Captured buildRock(BlockPos middle) {
        int rx = 13;
        int ry = 18;
        int rz = 13;
        // The first state appears twice, so it is picked about twice as often as each other entry.
        BlockState[] palette = new BlockState[]{
                Blocks.f_50069_.m_49966_(), Blocks.f_50069_.m_49966_(),
                Blocks.f_50334_.m_49966_(), Blocks.f_50652_.m_49966_(),
                Blocks.f_50079_.m_49966_(), Blocks.f_152496_.m_49966_()
        };
        double phase = RANDOM.nextDouble() * Math.PI * 2.0D;
        Map<Long, BlockState> blocks = new HashMap<>();
        for (int x = -rx; x <= rx; x++) {
            for (int y = -ry; y <= ry; y++) {
                for (int z = -rz; z <= rz; z++) {
                    double distance = (double) (x * x) / (rx * rx)
                            + (double) (y * y) / (ry * ry)
                            + (double) (z * z) / (rz * rz);
                    // Sine modulation of the radius for a rough silhouette.
                    double lumps = 0.85D + 0.15D * Math.sin(x * 0.7D + phase)
                            * Math.cos(z * 0.6D - phase)
                            * Math.sin(y * 0.4D + phase);
                    if (distance > lumps) {
                        continue;
                    }
                    // The position hash gives banding, and the random 0 to 2 adds noise between
                    // neighbours. floorMod keeps the index in 0..5 even for negative coordinates.
                    int paletteIndex = Math.floorMod(x * 31 + y * 17 + z * 13
                            + RANDOM.nextInt(3), palette.length);
                    blocks.put(BlockPos.m_121882_(x + rx, y + ry, z + rz), palette[paletteIndex]);
                }
            }
        }
        // Local keys are x + 13, y + 18 and z + 13, which are never negative. Shifting them by
        // middle - (13, 18, 13) puts each block at middle + (x, y, z), and that same corner is the
        // origin for the offsets.
        return toCaptured(middle.m_7918_(-rx, -ry, -rz),
                shiftKeys(blocks, middle.m_7918_(-rx, -ry, -rz)));
    }

    /** Rebase a local block map (built around origin 0) onto the given origin. */
    private static Map<Long, BlockState> shiftKeys(Map<Long, BlockState> local, BlockPos origin) {
        Map<Long, BlockState> out = new HashMap<>();
        local.forEach((key, state) -> out.put(BlockPos.m_122022_(key).m_121955_(origin).m_121878_(), state));
        return out;
    }

    // ------------------------------------------------------------------ scenes

    private static void tickScenes() {
        // This runs every server tick, before the 40-tick check. Returning true drops the scene
        // after finish() has removed Alex.
        SCENES.removeIf(scene -> {
            scene.ticks++;

            ServerPlayer player = scene.level.m_7654_().m_6846_().m_11259_(scene.playerId);
            Entity entity = scene.level.m_8791_(scene.alexId);
            AlexEntity alex = entity instanceof AlexEntity a ? a : null;
            boolean playerHere = player != null && player.m_6084_() && player.m_9236_() == scene.level;

            // The player is gone or dead before the impact: end the scene early.
            if (!playerHere && scene.ticks < IMPACT_AT) {
                finish(scene, alex);
                return true;
            }

            // Keep Alex just below the rising object, never below the ground he stood on.
            if (alex != null && scene.ticks <= THROW_AT) {
                // Alex follows the lift only up to the throw tick, and after that he stays at his
                // last height.
                Vec3 liftOffset = StructureThrowPath.liftOffset(scene.ticks, LIFT_TICKS, LIFT_HEIGHT);
                double modelY = scene.baseY + liftOffset.f_82480_;
                double alexY = Math.max(scene.groundY, modelY - ALEX_REACH_HEIGHT);
                alex.m_6034_(alex.m_20185_(), alexY, alex.m_20189_());
                alex.m_20256_(Vec3.f_82478_);
            }

            // Alex keeps facing the player.
            if (alex != null && player != null) {
                stareAt(alex, player);
            }

            if (scene.ticks == TELEKINESIS_AT && alex != null) {
                alex.setScenePose(AlexEntity.ScenePose.TELEKINESIS);
            }

            // Alex swings and the object flies at the player.
            if (scene.ticks == THROW_AT && player != null) {
                if (alex != null) {
                    alex.m_6674_(InteractionHand.MAIN_HAND);
                }
                send(scene.level, player.m_20183_(),
                        ThrownStructurePacket.throwAt(scene.id, player.m_19879_(), THROW_TICKS));
                scene.level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.ALEX_ECHO_LAUGH.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
            }

            // Shortly after the throw Alex switches to the thrown pose.
            if (scene.ticks == THROW_AT + 6 && alex != null) {
                alex.setScenePose(AlexEntity.ScenePose.THROWN);
            }

            // Impact happens only if the player is present on exactly tick 190. If not, the scene
            // still runs to END_AT with no crater or damage. From tick 190 on, a missing player no
            // longer ends the scene early.
            if (scene.ticks == IMPACT_AT && playerHere) {
                impact(scene, player, alex);
            }

            if (scene.ticks < END_AT) {
                return false;
            }
            finish(scene, alex);
            return true;
        });
    }

    /**
     * The instant of impact: the client model is ended, a crater is dug at
     * the player, debris of the thrown object is scattered around it,
     * effects play and nearby survival players are killed.
     */
    private static void impact(Scene scene, ServerPlayer player, @Nullable AlexEntity alex) {
        ServerLevel level = scene.level;
        BlockPos center = player.m_20183_();
        send(level, center, ThrownStructurePacket.end(scene.id));

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int r = CRATER_RADIUS;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                for (int y = -r; y <= r; y++) {
                    double rough = 0.8D + 0.2D * RANDOM.nextDouble();
                    // Vertical offsets are weighted: above the player y² counts half, below it
                    // counts 1.6 times. The crater therefore reaches the full 14 upward but only
                    // about 14 / √1.6 ≈ 11 downward. rough shrinks the horizontal radius to
                    // between about 12.5 and 14.
                    double distance = x * x + z * z + y * y * (y > 0 ? 0.5D : 1.6D);
                    if (distance > r * r * rough) {
                        continue;
                    }
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (cursor.m_123342_() <= level.m_141937_() + 1
                            || level.m_8055_(cursor).m_60713_(Blocks.f_50752_)) {
                        continue;
                    }
                    level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 18);
                }
            }
        }

        // Debris: blocks of the thrown object scattered over the crater and its surroundings.
        for (int i = 0; i < DEBRIS_BLOCKS && !scene.debris.isEmpty(); i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of a uniform value spreads points evenly over the disc area,
            // whose radius is 14 + 3 = 17.
            double distance = Math.sqrt(RANDOM.nextDouble()) * (r + 3);
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            BlockState state = scene.debris.get(RANDOM.nextInt(scene.debris.size()));
            // Skipped picks still count toward the 450 attempts, so fewer blocks may be placed.
            // Each block lands on its column's current surface, so repeated picks of one column
            // stack up.
            if (state.m_155947_()) {
                continue;
            }
            level.m_7731_(surface, state, 18);
        }

        level.m_8767_(ParticleTypes.f_123812_, center.m_123341_() + 0.5D, center.m_123342_() + 1.0D,
                center.m_123343_() + 0.5D, 16, 10.0D, 3.0D, 10.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123755_, center.m_123341_() + 0.5D, center.m_123342_() + 2.0D,
                center.m_123343_() + 0.5D, 200, 12.0D, 5.0D, 12.0D, 0.08D);
        level.m_5594_(null, center, SoundEvents.f_11913_, SoundSource.HOSTILE, 16.0F, 0.4F);
        level.m_5594_(null, center, SoundEvents.f_11892_, SoundSource.HOSTILE, 16.0F, 0.5F);

        // Every survival player within the kill radius is killed.
        for (ServerPlayer nearby : level.m_6907_()) {
            if (nearby.m_7500_() || nearby.m_5833_()
                    || nearby.m_20238_(Vec3.m_82512_(center)) > (double) KILL_RADIUS * KILL_RADIUS) {
                continue;
            }
            // The damage is credited to Alex while he exists, otherwise to the victim. The sign
            // follows only when the player actually died.
            nearby.m_6469_(level.m_269111_().m_269564_(alex != null ? alex : nearby), 1_000_000F);
            if (nearby.m_21224_()) {
                GreedSigns.killedByThrow(nearby);
            }
        }
    }

    /** Turns {@code alex} (head, body and rotation) to look at {@code target}. */
    public static void stareAt(Entity alex, Entity target) {
        Vec3 from = alex.m_146892_();
        Vec3 to = target.m_146892_();
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        // Pitch is positive when looking down, hence the negation.
        float pitch = (float) -(Mth.m_14136_(to.f_82480_ - from.f_82480_, Math.sqrt(dx * dx + dz * dz))
                * 57.2957763671875D);
        alex.m_146922_(yaw);
        alex.m_146926_(pitch);
        alex.m_5616_(yaw);
        if (alex instanceof LivingEntity living) {
            living.m_5618_(yaw);
        }
    }

    private static void finish(Scene scene, @Nullable AlexEntity alex) {
        // When Alex is gone, the end packet is still sent, so clients drop the model.
        send(scene.level, alex != null ? alex.m_20183_() : BlockPos.f_121853_,
                ThrownStructurePacket.end(scene.id));
        if (alex != null) {
            alex.m_146870_();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void send(ServerLevel level, BlockPos near, ThrownStructurePacket packet) {
        // Packets go to every player in the level's dimension. The near position does not narrow
        // the recipients.
        ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_), packet);
    }

    private static boolean hasScene(ServerPlayer player) {
        for (Scene scene : SCENES) {
            if (scene.playerId.equals(player.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEligible(ServerPlayer player) {
        return player != null
                && player.m_20194_() != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    private static Visits getVisits(ServerLevel level) {
        // Visits are always kept in the data storage of the m_129783_() level, whichever level is
        // passed in.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(Visits::load, Visits::new, SAVE_DATA_NAME);
    }

    /** Per player, the chunk positions of the watched structure starts they have stood in. */
    private static final class Visits extends SavedData {
        private final Map<UUID, Set<Long>> byPlayer = new HashMap<>();

        static Visits load(CompoundTag tag) {
            Visits visits = new Visits();
            // 10: compound tag type
            ListTag list = tag.m_128437_("players", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries lacking the player id are skipped. A missing visited array yields an
                // empty set.
                if (!entry.m_128403_("player")) {
                    continue;
                }
                Set<Long> set = new HashSet<>();
                for (long chunk : entry.m_128467_("visited")) {
                    set.add(chunk);
                }
                visits.byPlayer.put(entry.m_128342_("player"), set);
            }
            return visits;
        }

        @Override
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag list = new ListTag();
            byPlayer.forEach((player, chunks) -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("player", player);
                entry.m_128365_("visited", new LongArrayTag(
                        chunks.stream().mapToLong(Long::longValue).toArray()));
                list.add(entry);
            });
            tag.m_128365_("players", list);
            return tag;
        }
    }
}
