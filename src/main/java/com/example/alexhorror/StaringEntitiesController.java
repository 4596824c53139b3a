package com.example.alexhorror;

import com.example.alexhorror.entity.StaringChickenEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller that spawns staring entities (chickens or white-eye cats) near players.
 * Checks every 144000 ticks (2 hours) with a 15% chance.
 * Picks a random overworld player who is alone and not in creative or spectator mode,
 * spawns outside their field of view, makes the entity stare, and despawns it when the
 * player is more than 90 blocks away.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StaringEntitiesController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaringEntitiesController.class);

    /**
     * Counted in an in-memory static, so every server restart begins a full 144000-tick wait. At
     * 20 ticks per second that is 2 hours of uptime.
     */
    private static final int CHECK_INTERVAL_TICKS = 144000; // 2 hours in ticks (counted from server start, no persistence)
    private static final float TRIGGER_CHANCE = 0.15f; // 15% chance
    private static final double MIN_SPAWN_DISTANCE = 8.0; // Minimum blocks from player
    private static final double MAX_SPAWN_DISTANCE = 16.0; // Maximum blocks from player
    private static final double DESPAWN_DISTANCE = 90.0; // Despawn when target player is > 90 blocks away
    private static final long MAX_STARING_LIFETIME_TICKS = 6000L; // 5 minutes
    private static final double ALONE_CHECK_RADIUS = 64.0; // Check for other players within this radius
    private static final double FOV_ANGLE_DEGREES = 70.0; // Angle from the look direction treated as visible
    private static final float CAT_SITTING_CHANCE = 0.2f; // 20% chance cats spawn sitting
    private static final String NBT_SHOULD_SIT = "alexhorror_should_sit"; // NBT key for sitting state
    private static final String TAG_STARING_ENTITY = "alexhorror_staring_entity";
    private static final String NBT_SPAWN_TIME = "alexhorror_spawn_time";
    private static final String NBT_TARGET_PLAYER = "alexhorror_target_player";
    // Attribution data stored on the cat itself:
    // who last hurt it (direct track), and who last set something up right next to it (setup track).
    private static final String NBT_LAST_DIRECT_PLAYER = "alexhorror_last_direct_player";
    private static final String NBT_LAST_DIRECT_TICK = "alexhorror_last_direct_tick";
    private static final String NBT_LAST_SETUP_PLAYER = "alexhorror_last_setup_player";
    private static final String NBT_LAST_SETUP_TICK = "alexhorror_last_setup_tick";
    private static final long DIRECT_ATTRIBUTION_MAX_AGE_TICKS = 1200L; // 60s
    private static final long SETUP_ATTRIBUTION_MAX_AGE_TICKS = 2400L; // 120s
    private static final double SETUP_TRACK_RADIUS = 4.0;
    
    /**
     * Both counters are shared by every level and never saved. onServerTick advances each of them
     * once per server tick.
     */
    private static int tickCounter = 0;
    private static int despawnCheckCounter = 0;
    private static final int DESPAWN_CHECK_INTERVAL = 100; // Check despawn conditions every 5 seconds
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each counter advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        net.minecraft.server.MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        // The despawn sweep and the timed spawn both work on this one level only.
        ServerLevel overworld = server.m_129783_();
        
        // Periodically check and despawn staring entities that are too far from players or stuck elsewhere
        despawnCheckCounter++;
        // The sweep runs whether or not the event is enabled, so existing staring entities still
        // expire while it is switched off.
        if (despawnCheckCounter >= DESPAWN_CHECK_INTERVAL) {
            despawnCheckCounter = 0;
            checkAndDespawnStaringEntities(overworld);
        }

        if (!EventDirector.isAutonomousEventEnabled("STARING_ENTITY")) {
            // Resetting here means a re-enabled event waits a full interval before its first roll.
            tickCounter = 0;
            return;
        }

        tickCounter++;

        if (tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }

        // The counter resets before the chance roll, so a failed roll waits another full interval.
        // At 15% per 2-hour check, a trigger comes about once per 13.3 hours of uptime on average,
        // and trySpawnStaringEntity can still find no player or spot.
        tickCounter = 0;

        // Only a roll at or below TRIGGER_CHANCE goes on to a spawn attempt.
        if (overworld.f_46441_.m_188501_() > TRIGGER_CHANCE) {
            return;
        }

        trySpawnStaringEntity(overworld);
    }

    /**
     * The sweep runs first so an expired, orphaned or far-off entity does not block a new spawn.
     * At most one tagged entity exists in the level at a time.
     */
    private static void trySpawnStaringEntity(ServerLevel level) {
        // Check if there's already an active staring entity
        checkAndDespawnStaringEntities(level);
        if (hasActiveStaringEntity(level)) {
            return; // Don't spawn if one already exists
        }

        // Get all players on the server
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }

        // Filter to valid target players (in the overworld, alone, not in creative or spectator)
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (isValidTargetPlayer(level, player)) {
                validPlayers.add(player);
            }
        }

        if (validPlayers.isEmpty()) {
            return;
        }

        // Pick a random player
        ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));

        // Try to find a spawn position outside their FOV
        BlockPos spawnPos = findSpawnPositionOutsideFOV(level, target);
        if (spawnPos == null) {
            return; // No valid spawn position found
        }

        // Randomly pick chicken or cat (chicken is more common)
        boolean spawnChicken = level.f_46441_.m_188501_() < 0.7f; // 70% chance for chicken
        
        // The roll above gives a chicken 70% of the time and a cat 30%.
        if (spawnChicken) {
            spawnStaringChicken(level, target, spawnPos);
        } else {
            spawnStaringCat(level, target, spawnPos);
        }
    }

    private static boolean isValidTargetPlayer(ServerLevel level, ServerPlayer player) {
        // Only target players in the overworld
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        
        if (player.m_5833_() || player.m_7500_()) {
            return false; // Skip spectators and creative mode
        }

        // Check if player is alone (no other players within radius)
        AABB checkBox = new AABB(player.m_20183_()).m_82400_(ALONE_CHECK_RADIUS);
        // The area is a box, not a sphere, so players near its corners count as company even past
        // 64 blocks. Creative players nearby also count; only spectators are ignored.
        List<ServerPlayer> nearbyPlayers = level.m_6443_(ServerPlayer.class, checkBox, 
            other -> other != player && !other.m_5833_());
        
        return nearbyPlayers.isEmpty(); // Only target if alone
    }

    private static BlockPos findSpawnPositionOutsideFOV(ServerLevel level, ServerPlayer player) {
        // Calculate player's position and look direction
        Vec3 playerPos = player.m_20182_();
        // The look direction is read once, so all 20 attempts test against the same facing.
        Vec3 playerLook = player.m_20154_().m_82541_(); // Normalized look direction

        // Try multiple spawn attempts to find a position outside FOV
        for (int attempt = 0; attempt < 20; attempt++) {
            // Generate random position around player
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The distance falls between 8 and 16 blocks. The offsets are then truncated toward
            // zero, which can pull a candidate closer. At 45 degrees and distance 8, offsets of
            // 5.66 become 5 and 5, about 7.07 blocks away.
            double distance = MIN_SPAWN_DISTANCE + level.f_46441_.m_188500_() * (MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE);
            
            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;
            
            // The candidate starts at the player's feet height; findGroundLevel then moves it down
            // or up to ground.
            BlockPos candidatePos = player.m_20183_().m_7918_((int)offsetX, 0, (int)offsetZ);
            
            // Find ground level - this function already validates the positions it checks
            BlockPos groundPos = findGroundLevel(level, candidatePos);
            if (groundPos == null) {
                continue;
            }

            // Only accept positions outside the player's field of view
            if (!isPositionInPlayerFOV(player, groundPos, playerLook)) {
                // and hidden from the player's line of sight
                if (!hasLineOfSight(level, player.m_146892_(), Vec3.m_82539_(groundPos))) {
                    // Accepted only when both tests pass: outside the 70-degree cone and with the
                    // ray from the eyes blocked. After 20 failed attempts the method returns null.
                    return groundPos;
                }
            }
        }

        return null; // No valid position found
    }

    private static boolean isPositionInPlayerFOV(ServerPlayer player, BlockPos pos, Vec3 playerLook) {
        Vec3 playerEye = player.m_146892_();
        Vec3 toPos = Vec3.m_82539_(pos).m_82546_(playerEye).m_82541_();
        
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them. Height differences count as well as horizontal ones.
        double dot = playerLook.m_82526_(toPos);
        double angleRadians = Math.toRadians(FOV_ANGLE_DEGREES);
        // cos(70°) is about 0.342, so the visible cone is 140 degrees wide. A position exactly on
        // the edge counts as outside, because the comparison is strict.
        double cosThreshold = Math.cos(angleRadians);
        
        // If dot product is greater than cos(threshold), the position is within FOV
        return dot > cosThreshold;
    }

    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to) {
        // Fluids are ignored, so water or lava between the eyes and the spot never hides it. Only
        // the blocks' collision shapes block the ray.
        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(
            from, to,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            null
        );
        
        net.minecraft.world.phys.HitResult result = level.m_45547_(context);
        // A hit anywhere on the ray means the spot is hidden.
        return result.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos) {
        // Validate start position
        if (!SpawnValidation.isSpawnPosValid(level, startPos)) {
            return null;
        }

        // Search downward for solid ground
        for (int i = 0; i < 10; i++) {
            // The downward scan covers the start block and the 9 below it. An invalid position
            // ends the whole search with null rather than being skipped.
            BlockPos checkPos = startPos.m_6625_(i);
            
            // Validate check position before using it
            if (!SpawnValidation.isSpawnPosValid(level, checkPos)) {
                return null;
            }

            // Validate position + 1 (headroom check)
            if (!SpawnValidation.isWithinWorldBounds(level, checkPos.m_7494_())) {
                return null;
            }

            BlockState blockState = level.m_8055_(checkPos);
            BlockState aboveState = level.m_8055_(checkPos.m_7494_());
            
            // Check if this is solid ground with air above
            if (!blockState.m_60795_() && !blockState.m_247087_() && // Not air or replaceable
                blockState.m_60804_(level, checkPos) && // Solid
                blockState.m_60819_().m_76178_() && // No fluid at ground level
                aboveState.m_60795_() && aboveState.m_60819_().m_76178_()) { // Air with no fluid above
                // The returned spot is the air block above the ground. Only one block of headroom
                // is confirmed here; the spawn methods check headroom again.
                return checkPos.m_7494_(); // Return position above ground
            }
        }

        // If no ground found, try searching upward (for caves/underground)
        for (int i = 1; i < 5; i++) {
            // This is reached only when nothing in the 10 blocks below qualified. It checks 1 to 4
            // blocks above the start.
            BlockPos checkPos = startPos.m_6630_(i);
            
            // Validate check position
            if (!SpawnValidation.isSpawnPosValid(level, checkPos)) {
                return null;
            }

            if (!SpawnValidation.isWithinWorldBounds(level, checkPos.m_7494_())) {
                return null;
            }

            BlockState blockState = level.m_8055_(checkPos);
            BlockState aboveState = level.m_8055_(checkPos.m_7494_());
            
            if (!blockState.m_60795_() && !blockState.m_247087_() &&
                blockState.m_60804_(level, checkPos) &&
                blockState.m_60819_().m_76178_() && // No fluid at ground level
                aboveState.m_60795_() && aboveState.m_60819_().m_76178_()) { // Air with no fluid above
                return checkPos.m_7494_();
            }
        }

        return null;
    }

    private static void spawnStaringChicken(ServerLevel level, ServerPlayer target, BlockPos pos) {
        // Validate position again before spawning
        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) {
            return;
        }

        StaringChickenEntity chicken = ModEntities.STARING_CHICKEN.get().m_20615_(level);
        if (chicken == null) {
            return;
        }

        // Adding 0.5 centres the entity on the block horizontally. Y is the block's floor.
        chicken.m_7678_(
            pos.m_123341_() + 0.5,
            pos.m_123342_(),
            pos.m_123343_() + 0.5,
            0.0f,
            0.0f
        );

        // Tag the entity for removal tracking
        chicken.m_20049_(TAG_STARING_ENTITY);
        // The tag and this data must be set before the entity is added to the level.
        // onEntityJoinLevel only sets up tagged entities, and the despawn sweep needs the spawn
        // time and target.
        chicken.getPersistentData().m_128356_(NBT_SPAWN_TIME, level.m_46467_());
        chicken.getPersistentData().m_128362_(NBT_TARGET_PLAYER, target.m_20148_());

        // Prevent natural despawning
        chicken.m_21530_();

        // The observation is recorded only when the level accepted the entity. It uses wall-clock
        // milliseconds, while the data on the entity uses game ticks.
        if (level.m_7967_(chicken)) {
            AlexEventObservationService.recordStaringEntityVisual(target, System.currentTimeMillis());
        }
    }

    private static void spawnStaringCat(ServerLevel level, ServerPlayer target, BlockPos pos) {
        // Validate position again before spawning
        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, pos)) {
            return;
        }

        // Exceptions are logged and swallowed, so a failed cat spawn never reaches the caller.
        try {
            WhiteEyeCatEntity cat = ModEntities.WHITE_EYE_CAT.get().m_20615_(level);
            if (cat == null) {
                LOGGER.error("Failed to create WhiteEyeCatEntity - create() returned null");
                return;
            }

            cat.m_7678_(
                pos.m_123341_() + 0.5,
                pos.m_123342_(),
                pos.m_123343_() + 0.5,
                0.0f,
                0.0f
            );

            // Randomly decide if cat should sit (20% chance)
            boolean shouldSit = level.f_46441_.m_188501_() < CAT_SITTING_CHANCE;

            // Tag the entity for removal tracking
            cat.m_20049_(TAG_STARING_ENTITY);
            cat.getPersistentData().m_128356_(NBT_SPAWN_TIME, level.m_46467_());
            cat.getPersistentData().m_128362_(NBT_TARGET_PLAYER, target.m_20148_());
            // This must be written before the cat is added, because setupStaringCat reads it when
            // the cat joins.
            cat.getPersistentData().m_128379_(NBT_SHOULD_SIT, shouldSit);

            // Prevent natural despawning
            cat.m_21530_();
            
            cat.m_7105_(true); // Mark as tamed
            // The targeted player becomes the cat's owner.
            cat.m_21816_(target.m_20148_()); // Set the target player as owner
            
            boolean added = level.m_7967_(cat);
            if (!added) {
                LOGGER.error("Failed to add WhiteEyeCatEntity to level");
            } else {
                AlexEventObservationService.recordStaringEntityVisual(target, System.currentTimeMillis());
                LOGGER.info("Successfully spawned WhiteEyeCatEntity at {} (sitting: {})", pos, shouldSit);
            }
        } catch (Exception e) {
            LOGGER.error("Exception while spawning WhiteEyeCatEntity", e);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return; // Only on server
        }

        // Only modify tagged staring entities
        if (!event.getEntity().m_19880_().contains(TAG_STARING_ENTITY)) {
            return;
        }

        net.minecraft.world.entity.Entity entity = event.getEntity();
        
        // This runs on every join, including reloads from disk. Each load therefore rebuilds the
        // staring goals and the speed change. Any tagged Chicken is set up here, including ones
        // converted through stareAt.
        if (entity instanceof Chicken chicken) {
            setupStaringChicken(chicken);
        } else if (entity instanceof WhiteEyeCatEntity cat) {
            setupStaringCat(cat);
        }
    }

    /**
     * When a staring cat dies, punish the player held responsible for its death.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        if (!(victim instanceof WhiteEyeCatEntity)) {
            return;
        }
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!victim.m_19880_().contains(TAG_STARING_ENTITY)) {
            return;
        }
        // Attribution runs before the game-mode check, so a creative nearest player blocks the
        // punishment outright. No other player is chosen in their place.
        ServerPlayer killer = resolveResponsiblePlayer(victim, event, serverLevel);
        if (killer == null) {
            LOGGER.info("[CatPunish] no attributable player for cat death cause={} pos={}",
                    event.getSource().m_269415_().f_268677_(), victim.m_20183_());
            return;
        }
        // Creative and spectator players are not punished.
        if (killer.m_7500_() || killer.m_5833_()) {
            LOGGER.info("[CatPunish] skipped for player={} reason=CREATIVE_OR_SPECTATOR",
                    killer.m_36316_().getName());
            return;
        }
        // A false result means no destination was available; the log names the two dimensions
        // tried.
        if (!CatKillPunishmentController.sentence(
                killer, serverLevel, victim.m_20182_())) {
            LOGGER.info("[CatPunish] nowhere to take player={} (needs lostcities:lostcity or the_deep_void:deep_void)",
                    killer.m_36316_().getName());
        }
    }

    /**
     * Direct-combat attribution: record the player behind every damaging hit so a later
     * death can be attributed even when the death damage source no longer names the player.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        net.minecraft.world.entity.LivingEntity victim = event.getEntity();
        if (!(victim instanceof WhiteEyeCatEntity)) {
            return;
        }
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!victim.m_19880_().contains(TAG_STARING_ENTITY)) {
            return;
        }
        // Only hits with a player as attacker or projectile owner are recorded. Each such hit
        // replaces the previous attacker and tick.
        ServerPlayer player = resolvePlayerFromDamageSource(event.getSource());
        if (player == null) {
            return;
        }
        victim.getPersistentData().m_128362_(NBT_LAST_DIRECT_PLAYER, player.m_20148_());
        victim.getPersistentData().m_128356_(NBT_LAST_DIRECT_TICK, serverLevel.m_46467_());
        LOGGER.info("[CatPunish] direct attacker tracked player={} cat={} tick={}",
                player.m_36316_().getName(), victim.m_20148_(), serverLevel.m_46467_());
    }

    /**
     * Indirect-kill attribution: when a player places lava or any solid block within a few
     * blocks of a staring cat, remember them as the likely source of a later death.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        net.minecraft.core.BlockPos placedPos = event.getPos();
        net.minecraft.world.level.block.state.BlockState placed = event.getPlacedBlock();
        // Narrow trigger to potential cat-kill setup categories, not every arbitrary block place.
        if (!isPotentialCatKillSetup(serverLevel, placedPos, placed)) {
            return;
        }
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(placedPos)
                .m_82400_(SETUP_TRACK_RADIUS);
        // Every tagged cat within 4 blocks of the placed block is marked. The latest placer
        // overwrites any earlier setup player.
        List<WhiteEyeCatEntity> nearbyCats = serverLevel.m_6443_(
                WhiteEyeCatEntity.class, box,
                cat -> cat.m_19880_().contains(TAG_STARING_ENTITY));
        if (nearbyCats.isEmpty()) {
            return;
        }
        long now = serverLevel.m_46467_();
        for (WhiteEyeCatEntity cat : nearbyCats) {
            cat.getPersistentData().m_128362_(NBT_LAST_SETUP_PLAYER, player.m_20148_());
            cat.getPersistentData().m_128356_(NBT_LAST_SETUP_TICK, now);
            LOGGER.info("[CatPunish] setup tracked player={} cat={} block={} pos={} tick={}",
                    player.m_36316_().getName(), cat.m_20148_(),
                    placed.m_60734_().m_7705_(), placedPos, now);
        }
    }

    private static boolean isPotentialCatKillSetup(ServerLevel level,
                                                   net.minecraft.core.BlockPos pos,
                                                   net.minecraft.world.level.block.state.BlockState state) {
        // The lava case from onBlockPlaced's doc counts even though it is not solid. Otherwise
        // only solid placements count.
        if (state.m_60819_().m_76152_() == net.minecraft.world.level.material.Fluids.f_76195_) {
            return true;
        }
        return state.m_60804_(level, pos);
    }

    /**
     * Bounded attribution for a cat death: a direct attacker wins, then a recent direct
     * hit on that cat, then a recent setup tracked near it, then the nearest
     * non-spectator player in the same level as a fallback. No fallbacks beyond that.
     */
    private static ServerPlayer resolveResponsiblePlayer(
            net.minecraft.world.entity.LivingEntity victim,
            LivingDeathEvent event,
            ServerLevel level) {
        // The tiers are tried in order. A tracked player who has gone offline falls through to the
        // next tier rather than ending the search.
        long now = level.m_46467_();
        // Direct attacker — the death event itself names the player (melee, projectile).
        ServerPlayer directSourcePlayer = resolvePlayerFromDamageSource(event.getSource());
        if (directSourcePlayer != null) {
            return directSourcePlayer;
        }
        // Recent direct track — the player who last hurt this cat.
        if (victim.getPersistentData().m_128403_(NBT_LAST_DIRECT_PLAYER)) {
            long tick = victim.getPersistentData().m_128454_(NBT_LAST_DIRECT_TICK);
            // The age limit is inclusive. A hit at tick 10000 still counts for a death at 11200
            // (age 1200), but not at 11201.
            if (now - tick <= DIRECT_ATTRIBUTION_MAX_AGE_TICKS) {
                java.util.UUID id = victim.getPersistentData().m_128342_(NBT_LAST_DIRECT_PLAYER);
                ServerPlayer trackedPlayer = level.m_7654_().m_6846_().m_11259_(id);
                if (trackedPlayer != null) {
                    LOGGER.info("[CatPunish] attributed via recent direct track player={} ageTicks={}",
                            trackedPlayer.m_36316_().getName(), now - tick);
                    return trackedPlayer;
                }
            }
        }
        // Setup track — lava or a block placed near the cat.
        if (victim.getPersistentData().m_128403_(NBT_LAST_SETUP_PLAYER)) {
            long tick = victim.getPersistentData().m_128454_(NBT_LAST_SETUP_TICK);
            // The setup window is twice the direct one. A block placed at tick 10000 counts for a
            // death up to tick 12400.
            if (now - tick <= SETUP_ATTRIBUTION_MAX_AGE_TICKS) {
                java.util.UUID id = victim.getPersistentData().m_128342_(NBT_LAST_SETUP_PLAYER);
                ServerPlayer trackedPlayer = level.m_7654_().m_6846_().m_11259_(id);
                if (trackedPlayer != null) {
                    LOGGER.info("[CatPunish] attributed via setup track player={} ageTicks={}",
                            trackedPlayer.m_36316_().getName(), now - tick);
                    return trackedPlayer;
                }
            }
        }
        // Bounded fallback: the nearest non-spectator player in THIS level only.
        ServerPlayer nearest = findNearestPunishablePlayer(level, victim.m_20182_());
        // There is no distance cap. Any non-spectator in this level can be chosen, even one far
        // from the cat.
        if (nearest != null) {
            LOGGER.info("[CatPunish] attributed via nearest-player fallback player={} cause={}",
                    nearest.m_36316_().getName(), event.getSource().m_269415_().f_268677_());
            return nearest;
        }
        return null;
    }

    private static ServerPlayer findNearestPunishablePlayer(ServerLevel level,
                                                            net.minecraft.world.phys.Vec3 position) {
        ServerPlayer nearest = null;
        // Squared distances are compared, so no square root is needed. On a tie, the strict
        // comparison keeps the earlier player in the list.
        double nearestDistSqr = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player == null || player.m_9236_() != level) {
                continue;
            }
            if (player.m_5833_()) {
                continue;
            }
            double distSqr = player.m_20182_().m_82557_(position);
            if (distSqr < nearestDistSqr) {
                nearestDistSqr = distSqr;
                nearest = player;
            }
        }
        return nearest;
    }

    private static ServerPlayer resolvePlayerFromDamageSource(net.minecraft.world.damagesource.DamageSource source) {
        if (source == null) {
            return null;
        }
        net.minecraft.world.entity.Entity attacker = source.m_7639_();
        if (attacker instanceof ServerPlayer player) {
            return player;
        }
        // This is checked only when the attacker is not itself a player. Other kinds of indirect
        // damage give null.
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        if (direct instanceof net.minecraft.world.entity.projectile.Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    private static void setupStaringChicken(Chicken chicken) {
        // Clear all existing AI goals to prevent wandering
        chicken.f_21345_.m_148105_().clear();
        
        // Add only floating and looking at players
        chicken.f_21345_.m_25352_(0, new FloatGoal(chicken));
        // Clearing first keeps repeated setup, on every join and every stareAt, from stacking
        // duplicate goals. A look range of 100 covers the whole 90-block despawn distance.
        chicken.f_21345_.m_25352_(1, new LookAtPlayerGoal(chicken, Player.class, 100.0f, 1.0f));
        
        // Ensure they don't wander
        chicken.m_21557_(false); // Keep AI enabled
        // With speed 0 the chicken stays put even while its AI runs.
        chicken.m_21051_(Attributes.f_22279_).m_22100_(0.0); // Set movement speed to 0
    }

    /** Turn a chicken into a staring entity targeting {@code target} and reapply its setup. */
    static void stareAt(Chicken chicken, ServerPlayer target) {
        chicken.m_20049_(TAG_STARING_ENTITY);
        // The 5-minute lifetime starts from the conversion. From then on the sweep can remove this
        // chicken, like a spawned one, once it is too old or its target is gone or far.
        chicken.getPersistentData().m_128356_(NBT_SPAWN_TIME, chicken.m_9236_().m_46467_());
        chicken.getPersistentData().m_128362_(NBT_TARGET_PLAYER, target.m_20148_());
        chicken.m_21530_();
        setupStaringChicken(chicken);
    }

    /** Set a cat's sitting state and reapply its setup. */
    static void stareAt(WhiteEyeCatEntity cat, boolean sitting) {
        // This does not tag the cat or give it a spawn time or target. The despawn sweep only
        // handles a cat already tagged.
        cat.getPersistentData().m_128379_(NBT_SHOULD_SIT, sitting);
        setupStaringCat(cat);
    }

    /**
     * Both sit calls are always made, so each setup overwrites any earlier sitting state with the
     * stored flag.
     */
    private static void setupStaringCat(WhiteEyeCatEntity cat) {
        // Check if this cat should be sitting
        boolean shouldSit = cat.getPersistentData().m_128471_(NBT_SHOULD_SIT);
        
        // Clear all existing AI goals to prevent wandering
        cat.f_21345_.m_148105_().clear();
        
        // Add only floating and looking at players
        cat.f_21345_.m_25352_(0, new FloatGoal(cat));
        cat.f_21345_.m_25352_(1, new LookAtPlayerGoal(cat, Player.class, 100.0f, 1.0f));
        
        // Ensure they don't wander
        cat.m_21557_(false); // Keep AI enabled
        cat.m_21051_(Attributes.f_22279_).m_22100_(0.0); // Set movement speed to 0
        
        // Set sitting state based on NBT
        if (shouldSit) {
            cat.m_21837_(true); // Set sitting pose
            cat.m_21839_(true); // Set order/sit state
        } else {
            // Ensure they're not sitting
            cat.m_21837_(false);
            cat.m_21839_(false);
        }
    }

    /**
     * Check all level entities for staring entities and despawn them if their data is missing,
     * they have existed too long, their target player is offline, or the target player is
     * more than 90 blocks away.
     */
    private static void checkAndDespawnStaringEntities(ServerLevel level) {
        // Entities are collected first and removed after the loop, so the level's entity list is
        // never changed while it is iterated.
        List<Entity> toRemove = new ArrayList<>();
        long now = level.m_46467_();
        
        // Only entities in the given level are examined.
        for (Entity entity : level.m_8583_()) {
            if (entity == null) {
                continue;
            }
            
            if (!entity.m_19880_().contains(TAG_STARING_ENTITY)) {
                continue;
            }
            
            // Failsafe: despawn if spawn time is missing (old entities or corrupted data)
            if (!entity.getPersistentData().m_128441_(NBT_SPAWN_TIME)) {
                toRemove.add(entity);
                continue;
            }
            
            // Failsafe: despawn if entity has existed for too long (6000 ticks = 5 minutes)
            if (now - entity.getPersistentData().m_128454_(NBT_SPAWN_TIME) >= MAX_STARING_LIFETIME_TICKS) {
                // The limit is inclusive and checked only every 100 ticks. An entity spawned at
                // tick 12000 goes at the first sweep at or after tick 18000.
                toRemove.add(entity);
                continue;
            }
            
            // Failsafe: despawn if target player UUID is missing
            if (!entity.getPersistentData().m_128403_(NBT_TARGET_PLAYER)) {
                toRemove.add(entity);
                continue;
            }
            
            // Get the target player
            UUID targetUUID = entity.getPersistentData().m_128342_(NBT_TARGET_PLAYER);
            ServerPlayer targetPlayer = level.m_7654_().m_6846_().m_11259_(targetUUID);
            
            // If player is no longer online, despawn
            if (targetPlayer == null) {
                toRemove.add(entity);
                continue;
            }
            
            // Check distance to target player - despawn if > 90 blocks
            double distSqr = entity.m_20280_(targetPlayer);
            // The comparison uses squares: 90 squared is 8100.
            if (distSqr > DESPAWN_DISTANCE * DESPAWN_DISTANCE) {
                toRemove.add(entity);
            }
        }
        
        // Remove all flagged entities
        for (Entity entity : toRemove) {
            entity.m_146870_(); // Remove entity from world
        }
    }

    private static boolean hasActiveStaringEntity(ServerLevel level) {
        for (Entity entity : level.m_8583_()) {
            if (entity != null && entity.m_19880_().contains(TAG_STARING_ENTITY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Force trigger a staring entity spawn for a specific player (for command use).
     * This ignores the time-based trigger but may still block if an active entity exists.
     * 
     * @param player The player to target
     * @return ControllerResult indicating success or failure
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        // Unlike the timed path, this skips the dimension, game-mode and alone checks on the
        // player.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Check if there's already an active staring entity
        checkAndDespawnStaringEntities(level);
        if (hasActiveStaringEntity(level)) {
            return ControllerResult.failure("ACTIVE_STARING_ENTITY");
        }

        // Try to find a spawn position outside their FOV
        BlockPos spawnPos = findSpawnPositionOutsideFOV(level, player);
        if (spawnPos == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        // Validate spawn position
        if (!isSpawnPositionValid(level, spawnPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        // Randomly pick chicken or cat (50/50)
        boolean spawnChicken = level.f_46441_.m_188501_() < 0.5f;
        
        // This picks 50/50, unlike the 70/30 split of the timed spawn.
        if (spawnChicken) {
            spawnStaringChicken(level, player, spawnPos);
        } else {
            spawnStaringCat(level, player, spawnPos);
        }

        // The spawn methods return nothing. Success therefore means a spawn was attempted, even if
        // the headroom check or the add then declined.
        return ControllerResult.success();
    }

    /**
     * Force trigger a WhiteEyeCat spawn for a specific player (for command use).
     * 
     * @param player The player to target
     * @return ControllerResult indicating success or failure
     */
    public static ControllerResult forceTriggerCat(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Check if there's already an active staring entity
        checkAndDespawnStaringEntities(level);
        if (hasActiveStaringEntity(level)) {
            return ControllerResult.failure("ACTIVE_STARING_ENTITY");
        }

        // Try to find a spawn position outside their FOV
        BlockPos spawnPos = findSpawnPositionOutsideFOV(level, player);
        if (spawnPos == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        // Validate spawn position
        if (!isSpawnPositionValid(level, spawnPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        spawnStaringCat(level, player, spawnPos);
        return ControllerResult.success();
    }

    /**
     * Force trigger a StaringChicken spawn for a specific player (for command use).
     * 
     * @param player The player to target
     * @return ControllerResult indicating success or failure
     */
    public static ControllerResult forceTriggerChicken(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Check if there's already an active staring entity
        checkAndDespawnStaringEntities(level);
        if (hasActiveStaringEntity(level)) {
            return ControllerResult.failure("ACTIVE_STARING_ENTITY");
        }

        // Try to find a spawn position outside their FOV
        BlockPos spawnPos = findSpawnPositionOutsideFOV(level, player);
        if (spawnPos == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        // Validate spawn position
        if (!isSpawnPositionValid(level, spawnPos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        spawnStaringChicken(level, player, spawnPos);
        return ControllerResult.success();
    }

    /**
     * Validate if a position is suitable for spawning.
     */
    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        // This check runs on top of the ground search, and the spawn methods then check headroom
        // again.
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

}
