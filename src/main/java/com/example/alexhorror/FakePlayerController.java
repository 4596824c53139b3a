/*
 * Spawns fake player entities that copy a stored player's name, skin and equipment, and keeps that
 * stored player data current. The tick handler drives two static counters: one refreshes equipment
 * snapshots of online players every 18000 ticks, and the other starts a spawn attempt every 144000
 * ticks while the FAKE_PLAYER event is enabled. A spawn attempt picks an isolated target, chooses
 * a profile to copy by weight, then searches for a ground spot the target cannot see. It then
 * creates a miner entity for cave spots or a surface entity otherwise. The join, logout and
 * stopping handlers write into the storage that these spawns read, and forceTrigger runs the same
 * path at once for one player.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.example.alexhorror.registry.ModEntities;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FakePlayerController {
    private static final Logger LOGGER = LoggerFactory.getLogger(FakePlayerController.class);
    private static final int CHECK_INTERVAL_TICKS = 144000; // ~2 hours at 20 TPS
    private static final int EQUIPMENT_SYNC_INTERVAL_TICKS = 18000; // ~15 minutes at 20 TPS
    private static final double ALONE_RADIUS = 64.0;
    private static final double MIN_SPAWN_DISTANCE = 15.0;
    private static final double MAX_SPAWN_DISTANCE = 25.0;
    private static final double FOV_ANGLE_DEGREES = 70.0;
    private static final int MIN_TUNNEL_DEPTH = 2; // Minimum 2 blocks forward
    private static final int WATER_AVOID_RADIUS = 6; // Radius to check for water
    private static final int WATER_AVOID_Y = 1; // Y-levels above/below to check
    private static final double SELF_MIMIC_WEIGHT = 0.10; // Relative weight of the player's own profile
    private static final int CAVE_Y_THRESHOLD = 55; // Cave spawn threshold

    /**
     * Counts only ticks on which the FAKE_PLAYER event is enabled, so turning the event off pauses
     * the countdown instead of resetting it.
     */
    private static int tickCounter = 0;
    /**
     * Advances on every END-phase tick whether or not the event is enabled, so snapshots keep
     * refreshing while spawning is off.
     */
    private static int equipmentSyncCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event in both the START and END phases of each tick; without this check
        // both counters would advance twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        ServerLevel overworld = server.m_129783_();

        // The equipment sync runs before the enabled check on purpose, so stored gear stays fresh
        // for later spawns even while the event is disabled.
        equipmentSyncCounter++;
        if (equipmentSyncCounter >= EQUIPMENT_SYNC_INTERVAL_TICKS) {
            equipmentSyncCounter = 0;
            syncTrackedEquipment(overworld);
        }

        if (!EventDirector.isAutonomousEventEnabled("FAKE_PLAYER")) {
            return;
        }

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        // The counter resets before the attempt, so a failed attempt waits a full 144000 ticks
        // before the next try.
        tickCounter = 0;

        trySpawnFakePlayer(overworld);
    }

    /**
     * Track players when they join
     */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Handlers only act when the player's m_9236_ level is a ServerLevel; any other level
        // returns early without tracking.
        Player player = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        GameProfile profile = player.m_36316_();
        boolean isSlim = PlayerSkinProfile.isSlimModel(profile);
        Property textureProperty = PlayerSkinProfile.extractTexturesProperty(profile);
        PlayerDataStorage storage = getSharedPlayerStorage(serverLevel);
        // Unlike ensureTrackedPlayer, a join always calls trackPlayer, so name, skin model,
        // texture value and signature, and all six equipment slots are rewritten even for a player
        // who is already tracked.
        storage.trackPlayer(
                player.m_20148_(),
                player.m_7755_().getString(),
                isSlim,
                textureProperty != null ? textureProperty.getValue() : null,
                textureProperty != null ? textureProperty.getSignature() : null,
                player.m_6844_(EquipmentSlot.MAINHAND),
                player.m_6844_(EquipmentSlot.OFFHAND),
                player.m_6844_(EquipmentSlot.HEAD),
                player.m_6844_(EquipmentSlot.CHEST),
                player.m_6844_(EquipmentSlot.LEGS),
                player.m_6844_(EquipmentSlot.FEET)
        );

        LOGGER.info("Tracked player: {} (UUID: {}, Slim: {})", player.m_7755_().getString(), player.m_20148_(), isSlim);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // On logout the last-seen time and equipment are saved, so later spawns that copy this
        // player use the gear they had when they left.
        PlayerDataStorage storage = getSharedPlayerStorage(serverLevel);
        storage.updateLastSeen(player.m_20148_());
        storage.updateEquipmentSnapshot(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // A last sync before shutdown, so gear changed since the last 18000-tick refresh is still
        // written to storage.
        syncTrackedEquipment(server.m_129783_());
    }

    /**
     * Walks every online player from the server's list, registering any who are not yet tracked
     * before updating their snapshot; the count only feeds the debug log.
     */
    private static void syncTrackedEquipment(ServerLevel level) {
        PlayerDataStorage storage = getSharedPlayerStorage(level);
        int updated = 0;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            ensureTrackedPlayer(storage, player);
            if (storage.updateEquipmentSnapshot(player)) {
                updated++;
            }
        }
        if (updated > 0) {
            LOGGER.debug("[FakePlayer] Refreshed {} equipment snapshots", updated);
        }
    }

    /**
     * Fills storage for players who were online before a join event was seen, and never overwrites
     * an entry that already exists.
     */
    private static void ensureTrackedPlayer(PlayerDataStorage storage, ServerPlayer player) {
        if (storage.isTracked(player.m_20148_())) {
            return;
        }

        GameProfile profile = player.m_36316_();
        Property textureProperty = PlayerSkinProfile.extractTexturesProperty(profile);
        storage.trackPlayer(
                player.m_20148_(),
                player.m_7755_().getString(),
                PlayerSkinProfile.isSlimModel(profile),
                textureProperty != null ? textureProperty.getValue() : null,
                textureProperty != null ? textureProperty.getSignature() : null,
                player.m_6844_(EquipmentSlot.MAINHAND),
                player.m_6844_(EquipmentSlot.OFFHAND),
                player.m_6844_(EquipmentSlot.HEAD),
                player.m_6844_(EquipmentSlot.CHEST),
                player.m_6844_(EquipmentSlot.LEGS),
                player.m_6844_(EquipmentSlot.FEET)
        );
    }

    private static void trySpawnFakePlayer(ServerLevel level) {
        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }

        // Keep only isolated overworld players
        List<ServerPlayer> validPlayers = new ArrayList<>();
        // Isolation is delegated to AlexWorldContext with the 64-block ALONE_RADIUS; players who
        // fail it are never targets.
        for (ServerPlayer player : players) {
            if (isValidTargetPlayer(level, player)) {
                validPlayers.add(player);
            }
        }

        if (validPlayers.isEmpty()) {
            return;
        }

        // Each valid player has the same chance, through an index drawn from f_46441_ within the
        // list size.
        ServerPlayer target = validPlayers.get(level.f_46441_.m_188503_(validPlayers.size()));
        // Profile selection runs before the spawn search, so a null result stops the attempt
        // before any block scan.
        PlayerDataStorage.PlayerData mimicData = selectPlayerToMimic(level, target);
        
        if (mimicData == null) {
            LOGGER.warn("Could not select player to mimic");
            return;
        }

        SpawnResult spawnResult = findSpawnPosition(level, target);
        if (spawnResult == null) {
            LOGGER.debug("Could not find valid spawn position");
            return;
        }

        spawnFakePlayer(level, target, mimicData, spawnResult);
    }

    private static boolean isValidTargetPlayer(ServerLevel level, ServerPlayer player) {
        return AlexWorldContext.isEligibleIsolatedOverworldTarget(level, player, ALONE_RADIUS);
    }

    /**
     * When dedicatedServer is false the target always sees its own copy; otherwise every stored
     * player can be chosen with weight 1.0, except the target and anyone online inside the box
     * around the target.
     */
    private static PlayerDataStorage.PlayerData selectPlayerToMimic(ServerLevel level, ServerPlayer target) {
        boolean dedicatedServer = level.m_7654_() != null && level.m_7654_().m_6982_();
        if (!dedicatedServer) {
            return PlayerDataStorage.PlayerData.fromPlayerSnapshot(target);
        }

        PlayerDataStorage storage = getSharedPlayerStorage(level);
        // Makes sure the target has a stored entry before storage is read.
        ensureTrackedPlayer(storage, target);

        // The exclusion box is built from the target's position and ALONE_RADIUS, so an online
        // player elsewhere can still be copied, as can any offline stored player.
        AABB nearbyBox = new AABB(target.m_20183_()).m_82400_(ALONE_RADIUS);
        Set<UUID> excludeUUIDs = new HashSet<>();
        level.m_45976_(ServerPlayer.class, nearbyBox).forEach(p -> {
            if (!p.m_20148_().equals(target.m_20148_())) {
                excludeUUIDs.add(p.m_20148_());
            }
        });

        List<WeightedPlayerCandidate> candidates = new ArrayList<>();
        for (PlayerDataStorage.PlayerData data : storage.getAllPlayers()) {
            // The target's stored entry is skipped here because a fresh snapshot of the target is
            // added below with its own weight.
            if (data.uuid.equals(target.m_20148_())) {
                continue;
            }

            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(data.uuid);
            if (online != null && excludeUUIDs.contains(data.uuid)) {
                continue;
            }

            candidates.add(new WeightedPlayerCandidate(data, 1.0));
        }

        // The self candidate is always appended, so the list passed on is never empty and this
        // method does not return null through pickWeightedCandidate.
        PlayerDataStorage.PlayerData selfData = PlayerDataStorage.PlayerData.fromPlayerSnapshot(target);
        candidates.add(new WeightedPlayerCandidate(selfData, SELF_MIMIC_WEIGHT));

        // Example: three other stored players at 1.0 plus self at 0.10 give a total of 3.1, so the
        // self copy wins only for rolls above 3.0.
        return pickWeightedCandidate(level, candidates);
    }

    /**
     * Returns null only for an empty list; otherwise each weight claims a slice of the summed
     * range, in list order.
     */
    private static PlayerDataStorage.PlayerData pickWeightedCandidate(ServerLevel level, List<WeightedPlayerCandidate> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }

        double totalWeight = 0.0;
        for (WeightedPlayerCandidate candidate : candidates) {
            // Negative weights are clamped to zero, so such a candidate can be chosen only by the
            // equal-chance fallback below.
            totalWeight += Math.max(0.0, candidate.weight);
        }
        // With every weight at zero, any candidate is picked by index with equal chance.
        if (totalWeight <= 0.0) {
            return candidates.get(level.f_46441_.m_188503_(candidates.size())).data;
        }

        double roll = level.f_46441_.m_188500_() * totalWeight;
        double running = 0.0;
        // Example: weights 1, 1, 0.1 and a roll of 1.4 give running sums 1 and then 2, so the
        // second candidate is returned.
        for (WeightedPlayerCandidate candidate : candidates) {
            running += Math.max(0.0, candidate.weight);
            if (roll <= running) {
                return candidate.data;
            }
        }
        // Reached only if floating-point rounding leaves the roll above the final running sum; the
        // last candidate absorbs that case.
        return candidates.get(candidates.size() - 1).data;
    }

    private static PlayerDataStorage getSharedPlayerStorage(ServerLevel level) {
        // Storage always comes from the server's m_129783_ level when a server is attached, so
        // callers in other levels read and write that same store; without a server the given level
        // is used.
        ServerLevel storageLevel = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        return PlayerDataStorage.get(storageLevel);
    }

    /**
     * Find spawn position with cave mining support
     * Spawns as a cave miner when the spot is underground below Y 55
     */
    private static SpawnResult findSpawnPosition(ServerLevel level, ServerPlayer player) {
        // Look direction is computed once and reused by every attempt's view check.
        Vec3 playerLook = player.m_20154_().m_82541_();

        // Check if player is in a cave for mining decision
        boolean playerInCave = isInCave(level, player.m_20183_());

        // Use closer spawn distance in caves
        double minDist = playerInCave ? 8.0 : MIN_SPAWN_DISTANCE;
        // Example: a player in a cave gets a distance band of 8 to 15 blocks, while a player on
        // the surface gets 15 to 25.
        double maxDist = playerInCave ? 15.0 : MAX_SPAWN_DISTANCE;

        // Makes at most 40 random tries and returns null if none passes every check.
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Example: on the surface a factor of 0.5 gives 15 + 0.5 * 10 = 20 blocks from the
            // player.
            double distance = minDist + (level.f_46441_.m_188500_() * (maxDist - minDist));

            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;

            // Offsets are cut toward zero by the int cast, so -14.7 becomes -14; the Y offset is 0
            // and the ground search supplies the height.
            BlockPos candidatePos = player.m_20183_().m_7918_((int)offsetX, 0, (int)offsetZ);
            BlockPos groundPos = findGroundLevel(level, candidatePos);

            if (groundPos != null && SpawnValidation.isSpawnPosValidWithHeadroom(level, groundPos)) {
                // Checks run from cheapest to most costly; the fluid scan covers 13 by 13 by 3 =
                // 507 positions.
                if (isSpawnPositionValid(level, groundPos)
                        && !hasNearbyWater(level, groundPos, WATER_AVOID_RADIUS, WATER_AVOID_Y)
                        && !isPositionInPlayerFOV(player, groundPos, playerLook)) {

                    // Check if spawn is in a cave (below threshold Y)
                    boolean spawnInCave = isInCave(level, groundPos);

                    // Validate mining setup for cave spawns
                    if (spawnInCave && !isValidCaveMiningSpawn(level, groundPos)) {
                        // A cave spot with no mineable tunnel is discarded and the loop tries a
                        // new random spot.
                        continue; // Not suitable for mining
                    }

                    // The spot is accepted only when the ray from the player's eyes to one block
                    // above it is blocked, so the spawn stays hidden.
                    if (!hasLineOfSight(level, player.m_146892_(), Vec3.m_82539_(groundPos).m_82520_(0, 1, 0))) {
                        return new SpawnResult(groundPos, spawnInCave);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Validates that a cave spawn position has mineable blocks ahead
     */
    private static boolean isValidCaveMiningSpawn(ServerLevel level, BlockPos spawnPos) {
        // Both the foot block and the head block must pass the fluid-state check before any tunnel
        // is looked at.
        BlockPos headPos = spawnPos.m_7494_();

        if (!level.m_8055_(spawnPos).m_60819_().m_76178_()) {
            return false;
        }
        if (!level.m_8055_(headPos).m_60819_().m_76178_()) {
            return false;
        }

        // Check for mineable blocks in all horizontal directions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // A direction passes only if the blocks one and two steps out, at both foot and head
            // height, all count as mining blocks; the first passing direction of the four returns
            // true.
            boolean validDirection = true;
            for (int depth = 1; depth <= MIN_TUNNEL_DEPTH; depth++) {
                BlockPos base = spawnPos.m_5484_(dir, depth);
                BlockPos top = base.m_7494_();
                if (!isSpawnMiningBlock(level, base) || !isSpawnMiningBlock(level, top)) {
                    validDirection = false;
                    break;
                }
            }

            if (validDirection) {
                return true;
            }
        }

        return false;
    }

    /**
     * A block counts only if it passes the m_60795_, fluid-state and m_60800_ checks, and it must
     * not be Blocks.f_50752_.
     */
    private static boolean isSpawnMiningBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (!state.m_60819_().m_76178_()) {
            return false;
        }
        // A negative m_60800_ value for the position disqualifies the block.
        if (state.m_60800_(level, pos) < 0.0f) {
            return false;
        }
        return !state.m_60713_(Blocks.f_50752_);
    }

    /**
     * Check for fluids in the surrounding area
     */
    private static boolean hasNearbyWater(ServerLevel level, BlockPos center, int radius, int yRange) {
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -yRange; dy <= yRange; dy++) {
                    checkPos.m_122178_(
                        center.m_123341_() + dx,
                        center.m_123342_() + dy,
                        center.m_123343_() + dz
                    );

                    // Positions where m_46749_ is false are skipped, so they can never count as
                    // fluid.
                    if (!level.m_46749_(checkPos)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(checkPos);
                    // The first position with a non-empty fluid state ends the scan with true.
                    if (!state.m_60819_().m_76178_()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if position is underground (cave)
     */
    private static boolean isInCave(ServerLevel level, BlockPos pos) {
        // The Y test runs first, so spots at Y 55 and above never reach the underground check.
        return pos.m_123342_() < CAVE_Y_THRESHOLD
            && AlexWorldContext.isUnderground(level, pos);
    }

    /**
     * The spot counts as in view when the dot value exceeds cos(70°), about 0.342; such spots are
     * rejected by the spawn search.
     */
    private static boolean isPositionInPlayerFOV(ServerPlayer player, BlockPos pos, Vec3 playerLook) {
        Vec3 playerEye = player.m_146892_();
        // The direction is measured from the player's eye position, not their feet.
        Vec3 toPos = Vec3.m_82539_(pos).m_82546_(playerEye).m_82541_();

        double dot = playerLook.m_82526_(toPos);
        double angleRadians = Math.toRadians(FOV_ANGLE_DEGREES);
        double cosThreshold = Math.cos(angleRadians);

        return dot > cosThreshold;
    }

    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to) {
        // Only block collision shapes stop the ray; Fluid.NONE lets it pass through fluids, and no
        // entity is given for the context.
        ClipContext context = new ClipContext(
            from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            null
        );

        // Returns true only when nothing is hit; any block hit means the spot is hidden.
        HitResult result = level.m_45547_(context);
        return result.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Find ground level near the start position
     */
    private static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos) {
        // The numbers 10 and 5 are search limits passed to SpawnValidation; floors must be
        // non-replaceable blocks.
        return SpawnValidation.findGroundLevel(
                level,
                startPos,
                10,
                5,
                SpawnValidation.FloorRule.NON_REPLACEABLE
        );
    }

    /**
     * Spawn appropriate entity based on location (cave vs surface)
     */
    private static void spawnFakePlayer(ServerLevel level, ServerPlayer target,
            PlayerDataStorage.PlayerData mimicData, SpawnResult spawnResult) {
        // Null when the copied player is offline; applyFromBestSource receives both the live
        // player and the stored data.
        ServerPlayer mimicSource = level.m_7654_().m_6846_().m_11259_(mimicData.uuid);
        
        // The branch follows the spawn spot's cave flag, not the target's, so a player in a cave
        // can still get a surface spawn.
        if (spawnResult.inCave) {
            // Spawn FakePlayerMinerEntity in caves
            FakePlayerMinerEntity fakeMiner = ModEntities.FAKE_PLAYER_MINER.get().m_20615_(level);

            if (fakeMiner == null) {
                LOGGER.error("Failed to create FakePlayerMinerEntity");
                return;
            }

            // Set player data FIRST (before spawning)
            fakeMiner.setPlayerData(
                mimicData.name,
                mimicData.uuid,
                mimicData.isSlim,
                mimicData.skinTextureValue,
                mimicData.skinTextureSignature
            );
            // The final flag is true here and false in the surface branch.
            MimicEquipment.applyFromBestSource(fakeMiner, mimicSource, mimicData, true);

            // Entities are placed at the block's center, with a random yaw from 0 to 360 and a
            // pitch of 0.
            fakeMiner.m_7678_(
                spawnResult.pos.m_123341_() + 0.5,
                spawnResult.pos.m_123342_(),
                spawnResult.pos.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360F,
                0
            );

            // m_21530_ runs after positioning and before the entity is added with m_7967_, in both
            // branches.
            fakeMiner.m_21530_();
            level.m_7967_(fakeMiner);

            LOGGER.info("Spawned FakePlayerMiner (with animations) mimicking: {} at Y={} (Cave=true, Pickaxe=YES)",
                mimicData.name, spawnResult.pos.m_123342_());
        } else {
            // Spawn FakePlayerEntity on surface
            FakePlayerEntity fakePlayer = ModEntities.FAKE_PLAYER.get().m_20615_(level);

            if (fakePlayer == null) {
                LOGGER.error("Failed to create FakePlayerEntity");
                return;
            }

            // Set player data FIRST (before spawning)
            fakePlayer.setPlayerData(
                mimicData.name,
                mimicData.uuid,
                mimicData.isSlim,
                mimicData.skinTextureValue,
                mimicData.skinTextureSignature
            );
            // Only the surface entity has its cave flag set explicitly.
            fakePlayer.setInCave(false);
            MimicEquipment.applyFromBestSource(fakePlayer, mimicSource, mimicData, false);

            fakePlayer.m_7678_(
                spawnResult.pos.m_123341_() + 0.5,
                spawnResult.pos.m_123342_(),
                spawnResult.pos.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360F,
                0
            );

            fakePlayer.m_21530_();
            level.m_7967_(fakePlayer);

            LOGGER.info("Spawned FakePlayer (overworld) mimicking: {} at Y={} (Cave=false)",
                mimicData.name, spawnResult.pos.m_123342_());
        }
    }

    /**
     * Places an entity with no copied name, skin or equipment; returns null if creation fails.
     */
    public static FakePlayerEntity spawnFakePlayer(ServerLevel level, BlockPos pos) {
        FakePlayerEntity fakePlayer = ModEntities.FAKE_PLAYER.get().m_20615_(level);

        if (fakePlayer == null) {
            LOGGER.error("Failed to create FakePlayerEntity");
            return null;
        }

        fakePlayer.m_7678_(
            pos.m_123341_() + 0.5,
            pos.m_123342_(),
            pos.m_123343_() + 0.5,
            level.m_213780_().m_188501_() * 360F,
            0
        );

        fakePlayer.m_21530_();
        level.m_7967_(fakePlayer);

        return fakePlayer;
    }

    /**
     * Skips the enabled check, the tick countdown and the isolation check, and always copies the
     * calling player.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Forced spawns mimic the triggering player
        PlayerDataStorage.PlayerData mimicData = PlayerDataStorage.PlayerData.fromPlayerSnapshot(player);

        // Goes through the same 40-try search as scheduled spawns; each failure returns a distinct
        // reason code.
        SpawnResult spawnResult = findSpawnPosition(level, player);
        if (spawnResult == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        // The stand and headroom checks are repeated on the chosen spot before spawning.
        if (!isSpawnPositionValid(level, spawnResult.pos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnResult.pos)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        spawnFakePlayer(level, player, mimicData, spawnResult);
        return ControllerResult.success();
    }

    /**
     * Spawn result containing position and cave flag
     */
    static class SpawnResult {
        /**
         * Ground spot chosen by the search; inCave selects which entity type is created.
         */
        BlockPos pos;
        boolean inCave;

        SpawnResult(BlockPos pos, boolean inCave) {
            this.pos = pos;
            this.inCave = inCave;
        }
    }

    /**
     * Pairs stored player data with a relative weight; weights need not sum to 1.
     */
    private static class WeightedPlayerCandidate {
        final PlayerDataStorage.PlayerData data;
        final double weight;

        WeightedPlayerCandidate(PlayerDataStorage.PlayerData data, double weight) {
            this.data = data;
            this.weight = weight;
        }
    }

    /**
     * Standability rules come entirely from SpawnValidation.isStandableSpawnPos.
     */
    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

}
