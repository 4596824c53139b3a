package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ghost Mining - Block breaking effect when player is isolated underground
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GhostMiningController {
    
    private static final int CHECK_INTERVAL_TICKS = 54000; // ~45 minutes
    private static final int BASE_CHANCE_PERCENT = 5; // 5% chance per cycle
    private static final int MIN_UNDERGROUND_Y = 60; // Must be below Y level 60
    private static final double ISOLATION_RADIUS = 32.0; // No players within 32 blocks
    private static final int MINING_RADIUS = 6;
    private static final int CLUSTER_RADIUS = 3; // Mining happens in this radius around center
    private static final int MIN_BLOCKS_TO_BREAK = 8;
    private static final int MAX_BLOCKS_TO_BREAK = 10;
    private static final int TICKS_BETWEEN_BREAKS = 15; // Ticks between each block break (~0.75 seconds)
    
    /**
     * This counter is shared by all players and is static, so it is not tied to a single world.
     */
    private static int tickCounter = 0;
    
    /**
     * Inner class to track ongoing mining events
     */
    private static class MiningEvent {
        final List<BlockPos> blocksToBreak;
        final BlockPos clusterCenter;
        int currentIndex;
        int ticksUntilNextBreak;
        boolean laughPlayed;
        
        MiningEvent(List<BlockPos> blocks, BlockPos center) {
            this.blocksToBreak = blocks;
            this.clusterCenter = center;
            this.currentIndex = 0;
            this.ticksUntilNextBreak = TICKS_BETWEEN_BREAKS;
            this.laughPlayed = false;
        }
        
        boolean isFinished() {
            return currentIndex >= blocksToBreak.size();
        }
    }
    
    // Map to track ongoing mining events per player
    private static final Map<UUID, MiningEvent> activeMiningEvents = new HashMap<>();
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        
        MinecraftServer server = event.getServer();
        if (server == null) return;
        
        // Handle ongoing mining events
        List<UUID> toRemove = new ArrayList<>();
        for (var entry : activeMiningEvents.entrySet()) {
            UUID playerId = entry.getKey();
            MiningEvent miningEvent = entry.getValue();
            
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // When the player cannot be resolved, the event is dropped and its remaining blocks
            // are never broken. A later check may queue a new one.
            if (player == null || !player.m_6084_()) {
                toRemove.add(playerId);
                continue;
            }
            
            miningEvent.ticksUntilNextBreak--;
            // The first break comes TICKS_BETWEEN_BREAKS after queuing, then one every 15 ticks.
            // Ten blocks take 150 ticks, about 7.5 seconds at 20 ticks per second.
            if (miningEvent.ticksUntilNextBreak <= 0) {
                miningEvent.ticksUntilNextBreak = TICKS_BETWEEN_BREAKS;
                
                if (miningEvent.currentIndex < miningEvent.blocksToBreak.size()) {
                    BlockPos pos = miningEvent.blocksToBreak.get(miningEvent.currentIndex);
                    breakBlockWithSound(player.m_284548_(), pos);
                    miningEvent.currentIndex++;
                    
                    int blocksRemaining = miningEvent.blocksToBreak.size() - miningEvent.currentIndex;
                    // The laugh fires on the break that leaves exactly two blocks, so with 8–10
                    // blocks it plays after the 6th–8th break. A list of fewer than three blocks
                    // never reaches that count, so no laugh plays.
                    if (!miningEvent.laughPlayed && blocksRemaining == 2) {
                        playHerobrineaugh(player.m_284548_(), miningEvent.clusterCenter, player);
                        miningEvent.laughPlayed = true;
                    }
                }
                
                if (miningEvent.isFinished()) {
                    toRemove.add(playerId);
                }
            }
        }
        
        // Removal waits until iteration ends, because removing from a HashMap while looping over
        // its entry set throws ConcurrentModificationException.
        for (UUID id : toRemove) {
            activeMiningEvents.remove(id);
        }

        // Events already running keep playing out while the feature is disabled. Only new checks
        // are gated, and the counter resets so re-enabling waits a full interval.
        if (!EventDirector.isAutonomousEventEnabled("GHOST_MINING")) {
            tickCounter = 0;
            return;
        }
        
        tickCounter++;
        // 54000 ticks at 20 per second is 45 minutes. One check covers every player at once, and
        // each player rolls the 5% chance separately.
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;
        
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().f_46443_) continue;
            checkPlayer(player);
        }
    }
    
    /**
     * Check if conditions are met and trigger ghost mining
     */
    private static void checkPlayer(ServerPlayer player) {
        // Skip creative/spectator
        if (player.m_7500_() || player.m_5833_()) return;
        
        ServerLevel level = player.m_284548_();
        UUID playerId = player.m_20148_();
        
        // Don't stack events per player
        if (activeMiningEvents.containsKey(playerId)) return;
        
        // Check if underground
        if (!isUnderground(player)) return;
        
        // Check if isolated from other players
        if (!isPlayerIsolated(player)) return;
        
        // 5% chance per cycle
        if (level.f_46441_.m_188503_(100) >= BASE_CHANCE_PERCENT) return;
        
        // All conditions met - start ghost mining
        triggerGhostMining(player);
    }
    
    /**
     * Check if player is underground (below Y=60)
     */
    private static boolean isUnderground(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int y = pos.m_123342_();

        Level level = player.m_9236_();
        
        // Must be below Y level 60
        if (y >= MIN_UNDERGROUND_Y) return false;

        // The cheap Y test runs first. Both it and the context check must pass.
        return AlexWorldContext.isUnderground(level, pos);
    }
    
    /**
     * Check if player is isolated (no other players within radius)
     */
    private static boolean isPlayerIsolated(ServerPlayer player) {
        Vec3 playerPos = player.m_20182_();
        
        for (ServerPlayer otherPlayer : player.m_284548_().m_6907_()) {
            // Skip self
            if (otherPlayer.m_20148_().equals(player.m_20148_())) continue;
            // Skip spectators
            if (otherPlayer.m_5833_()) continue;
            
            double distance = otherPlayer.m_20182_().m_82554_(playerPos);
            // The limit is inclusive, so a player exactly 32 blocks away still counts as too
            // close.
            if (distance <= ISOLATION_RADIUS) {
                return false; // Another player is too close
            }
        }
        
        return true;
    }
    
    /**
     * Trigger ghost mining effect near player - aware of view direction and visibility
     */
    private static void triggerGhostMining(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        
        // Get player's position and detect if in confined space
        BlockPos playerPos = player.m_20183_();
        boolean inTunnel = isInConfinedTunnel(level, playerPos);
        
        // Get player's view direction
        Vec3 playerLook = player.m_20154_();
        
        BlockPos clusterCenter = null;
        List<BlockPos> blocksToBreak = null;
        int attempts = 0;
        
        // Try up to 16 times to find hidden blocks
        while (attempts < 16) {
            attempts++;
            
            // Flatten the view direction onto the horizontal plane
            Vec3 planarLook = new Vec3(playerLook.f_82479_, 0, playerLook.f_82481_);
            // When the view is nearly vertical, its horizontal part is close to zero and cannot be
            // normalized, so a fixed +Z direction is used instead.
            if (planarLook.m_82556_() < 0.0001) {
                planarLook = new Vec3(0, 0, 1);
            } else {
                planarLook = planarLook.m_82541_();
            }
            
            // Generate random position, preferring behind/sides in tunnels
            Vec3 offset;
            if (inTunnel) {
                // In tunnel: prefer behind and sides
                Vec3 behindDir = planarLook.m_82490_(-1.0);
                if (level.f_46441_.m_188500_() < 0.8) {
                    // 80% chance: place behind
                    double angle = (level.f_46441_.m_188500_() - 0.5) * Math.PI / 2;
                    behindDir = rotateVecXZ(behindDir, angle);
                } else {
                    // 20% chance: place on sides
                    Vec3 sideDir = new Vec3(-planarLook.f_82481_, 0, planarLook.f_82479_);
                    behindDir = level.f_46441_.m_188499_() ? sideDir : sideDir.m_82490_(-1.0);
                }
                // Distance is 4 plus a random int below 4, so 4–7 blocks out. Open areas use 3–5
                // blocks.
                offset = behindDir.m_82541_().m_82490_(4 + level.f_46441_.m_188503_(4));
            } else {
                // Open area: random direction
                double angle = level.f_46441_.m_188500_() * 2 * Math.PI;
                offset = new Vec3(Math.cos(angle), 0, Math.sin(angle))
                    .m_82541_().m_82490_(3 + level.f_46441_.m_188503_(3));
            }
            
            // The vertical shift is -1, 0 or +1 block.
            double yOffset = -1 + level.f_46441_.m_188503_(3);
            
            Vec3 clusterVec = player.m_20182_().m_82549_(offset).m_82520_(0, yOffset, 0);
            clusterCenter = BlockPos.m_274561_(clusterVec.f_82479_, clusterVec.f_82480_, clusterVec.f_82481_);
            // The search covers a 7x7x7 cube, 343 positions, around the centre.
            blocksToBreak = findHiddenMinableBlocks(level, player, clusterCenter, inTunnel);
            
            if (!blocksToBreak.isEmpty()) {
                break;
            }
        }
        
        // If no hidden blocks found, abort
        if (blocksToBreak == null || blocksToBreak.isEmpty()) {
            return;
        }
        
        // Sort by distance from cluster center
        final BlockPos finalCenter = clusterCenter;
        // Sorting nearest-first makes the breaks spread outward from the centre and ensures the
        // trimming below keeps the closest blocks.
        blocksToBreak.sort((a, b) -> {
            double distA = a.m_123331_(finalCenter);
            double distB = b.m_123331_(finalCenter);
            return Double.compare(distA, distB);
        });
        
        // Limit to max blocks
        int breakCount = Math.min(blocksToBreak.size(), MIN_BLOCKS_TO_BREAK + level.f_46441_.m_188503_(3));
        // The event keeps this subList view, so the sorted backing list must not be structurally
        // changed after this point.
        blocksToBreak = blocksToBreak.subList(0, Math.min(breakCount, blocksToBreak.size()));
        
        // Create mining event and add to active events for gradual block breaking
        MiningEvent miningEvent = new MiningEvent(blocksToBreak, clusterCenter);
        activeMiningEvents.put(player.m_20148_(), miningEvent);
        // Recorded only when an event is actually queued. A failed search returns before reaching
        // this line.
        AlexEventObservationService.recordGhostMiningAudio(player, System.currentTimeMillis());
    }
    
    /**
     * Rotate a Vec3 around the Y axis by an angle in radians (horizontal plane)
     */
    private static Vec3 rotateVecXZ(Vec3 vec, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // This is a standard 2D rotation in the XZ plane, and Y is dropped. Rotating (1,0,0) by
        // π/2 gives (0,0,1).
        double x = vec.f_82479_ * cos - vec.f_82481_ * sin;
        double z = vec.f_82479_ * sin + vec.f_82481_ * cos;
        return new Vec3(x, 0, z);
    }
    
    /**
     * Check if player is in a confined tunnel
     * Returns true if more than 60% of the loaded blocks around the player are solid
     */
    private static boolean isInConfinedTunnel(ServerLevel level, BlockPos playerPos) {
        int solidBlocksNearby = 0;
        int totalChecks = 0;
        
        // Check the 5x5 area around the player at foot level
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The player's own column is excluded, leaving 24 neighbours at foot level.
                if (x == 0 && z == 0) continue;
                
                BlockPos checkPos = playerPos.m_7918_(x, 0, z);
                // Unloaded neighbours are left out of both counts, so the ratio covers loaded
                // blocks only.
                if (!level.m_46749_(checkPos)) continue;
                
                totalChecks++;
                BlockState state = level.m_8055_(checkPos);
                if (!state.m_60795_() && !state.m_247087_()) {
                    solidBlocksNearby++;
                }
            }
        }
        
        // If >60% of surrounding blocks are solid, we're in a tunnel
        return totalChecks > 0 && (solidBlocksNearby / (double) totalChecks) > 0.6;
    }
    
    /**
     * Find minable blocks that are hidden from player's view
     * This creates the effect of blocks breaking "behind his back"
     */
    private static List<BlockPos> findHiddenMinableBlocks(ServerLevel level, ServerPlayer player, 
                                                            BlockPos clusterCenter, boolean inTunnel) {
        List<BlockPos> candidates = new ArrayList<>();
        Vec3 playerEye = player.m_146892_();
        Vec3 playerLook = player.m_20154_().m_82541_();
        
        // In tunnels, require more blocks between player and target
        int requiredBlocksBetween = inTunnel ? 3 : 2;
        
        for (int x = -CLUSTER_RADIUS; x <= CLUSTER_RADIUS; x++) {
            for (int y = -CLUSTER_RADIUS; y <= CLUSTER_RADIUS; y++) {
                for (int z = -CLUSTER_RADIUS; z <= CLUSTER_RADIUS; z++) {
                    BlockPos pos = clusterCenter.m_7918_(x, y, z);
                    
                    if (!level.m_46749_(pos)) continue;
                    
                    BlockState state = level.m_8055_(pos);
                    if (!isMinableBlock(state)) continue;
                    
                    // Check if block is NOT directly visible to the player
                    if (canPlayerSeeBlock(level, player, playerEye, pos)) continue;
                    
                    // Check if there are at least X blocks between player and target
                    if (!hasEnoughBlocksBetween(level, player, pos, requiredBlocksBetween)) continue;
                    
                    // In tunnels, prefer blocks behind or to the sides
                    if (inTunnel) {
                        // The direction is measured from the feet, while playerLook also carries
                        // the view's pitch.
                        Vec3 toBlock = Vec3.m_82512_(pos).m_82546_(player.m_20182_()).m_82541_();
                        double dotProduct = playerLook.m_82526_(toBlock);
                        // Skip blocks that are in front of player in tunnels
                        if (dotProduct > 0.3) continue;
                    }
                    
                    // Only blocks with air nearby (cave feature)
                    if (hasNearbyAir(level, pos)) {
                        candidates.add(pos);
                    }
                }
            }
        }
        
        return candidates;
    }
    
    /**
     * Check if a block is minable by ghost mining
     */
    private static boolean isMinableBlock(BlockState state) {
        Block block = state.m_60734_();
        
        return block == Blocks.f_50069_ ||
               block == Blocks.f_152550_ ||
               block == Blocks.f_50228_ ||
               block == Blocks.f_50334_ ||
               block == Blocks.f_50122_ ||
               block == Blocks.f_152496_ ||
               block == Blocks.f_50493_ ||
               block == Blocks.f_50546_ ||
               block == Blocks.f_49994_ ||
               block == Blocks.f_49997_ ||
               block == Blocks.f_152469_ ||
               block == Blocks.f_49996_ ||
               block == Blocks.f_152468_ ||
               block == Blocks.f_152505_ ||
               block == Blocks.f_152506_ ||
               block == Blocks.f_50173_ ||
               block == Blocks.f_152473_ ||
               block == Blocks.f_50059_ ||
               block == Blocks.f_152472_;
    }
    
    /**
     * Check if player can see the block (raycasting from multiple points)
     * Returns true if any of the raycasts reaches the block
     */
    private static boolean canPlayerSeeBlock(ServerLevel level, ServerPlayer player, 
                                             Vec3 playerEye, BlockPos blockPos) {
        // The block counts as hidden only if all four origins are blocked.
        Vec3 blockCenter = Vec3.m_82512_(blockPos);
        
        // Try raycasting from eye level
        if (hasLineOfSight(level, player, playerEye, blockCenter, blockPos)) {
            return true;
        }
        
        // Try raycasting from slightly above
        Vec3 lookUpPos = playerEye.m_82520_(0, 0.5, 0);
        if (hasLineOfSight(level, player, lookUpPos, blockCenter, blockPos)) {
            return true;
        }
        
        // Try raycasting from slightly below
        Vec3 lookDownPos = playerEye.m_82520_(0, -0.5, 0);
        if (hasLineOfSight(level, player, lookDownPos, blockCenter, blockPos)) {
            return true;
        }
        
        // Try from player's feet
        Vec3 playerFeet = player.m_20182_();
        if (hasLineOfSight(level, player, playerFeet, blockCenter, blockPos)) {
            return true;
        }
        
        return false; // Block is not visible from any angle
    }
    
    /**
     * Check if line of sight exists between two points
     */
    private static boolean hasLineOfSight(ServerLevel level, ServerPlayer player,
                                          Vec3 from, Vec3 to, BlockPos targetPos) {
        ClipContext context = new ClipContext(
            from,
            to,
            ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE,
            player
        );
        
        HitResult result = level.m_45547_(context);
        
        // A ray that hits nothing returns true below, so a clear path counts as visible.
        if (result.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos hitPos = ((BlockHitResult) result).m_82425_();
            
            // If we hit our target block, it's visible
            if (hitPos.equals(targetPos)) {
                return true;
            }
            
            // If we hit a solid block before reaching target, not visible
            BlockState hitState = level.m_8055_(hitPos);
            if (!hitState.m_60795_() && !hitState.m_247087_()) {
                return false;
            }
        }
        
        // No block hit, or the hit block is air/replaceable, so it's visible
        return true;
    }
    
    /**
     * Check if there are at least 'requiredCount' opaque blocks between player and target
     */
    private static boolean hasEnoughBlocksBetween(ServerLevel level, ServerPlayer player, 
                                                   BlockPos targetPos, int requiredCount) {
        Vec3 playerPos = player.m_146892_();
        Vec3 targetCenter = Vec3.m_82512_(targetPos);
        Vec3 direction = targetCenter.m_82546_(playerPos).m_82541_();
        
        int solidBlockCount = 0;
        double distance = playerPos.m_82554_(targetCenter);
        
        // Sample points along the line from player to target
        for (double t = 0.5; t < distance; t += 0.5) {
            Vec3 samplePos = playerPos.m_82549_(direction.m_82490_(t));
            BlockPos sampleBlock = new BlockPos(
                (int) Math.floor(samplePos.f_82479_),
                (int) Math.floor(samplePos.f_82480_),
                (int) Math.floor(samplePos.f_82481_)
            );
            
            // Unloaded samples are skipped rather than counted as solid.
            if (!level.m_46749_(sampleBlock)) continue;
            
            BlockState state = level.m_8055_(sampleBlock);
            if (!state.m_60795_() && !state.m_247087_() && state.m_60804_(level, sampleBlock)) {
                solidBlockCount++;
                if (solidBlockCount >= requiredCount) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if there's air near this position (indicates cave)
     */
    private static boolean hasNearbyAir(Level level, BlockPos pos) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The 5x5x5 cube includes pos itself, but pos already passed the minable
                    // check, so it does not qualify as air here.
                    BlockPos check = pos.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(check)) continue;
                    
                    if (level.m_8055_(check).m_60795_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Break block with proper sound
     * Replaces the block with air
     */
    private static void breakBlockWithSound(ServerLevel level, BlockPos pos) {
        // If the position is unloaded, nothing happens, but the caller still advances to the next
        // block.
        if (!level.m_46749_(pos)) return;
        
        // The state is read before replacement so that the particles and sound match the block
        // being removed.
        BlockState state = level.m_8055_(pos);
        
        // Play break particles
        level.m_46796_(2001, pos, Block.m_49956_(state));
        
        // Play break sound
        SoundEvent digSound = state.m_60827_().m_56775_();
        level.m_6263_(null, 
            pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
            digSound,
            SoundSource.BLOCKS,
            2.2F, 0.8F
        );
        
        // Replace with air
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Play Alex with Herobrine audio cue
     */
    private static void playHerobrineaugh(ServerLevel level, BlockPos clusterCenter, ServerPlayer targetPlayer) {
        // One copy plays in the world at the cluster centre, and a quieter copy goes straight to
        // the target player.
        level.m_6263_(
            null,
            clusterCenter.m_123341_() + 0.5,
            clusterCenter.m_123342_() + 0.5,
            clusterCenter.m_123343_() + 0.5,
            ModSounds.ALEX_WITH_HEROBRINE.get(),
            SoundSource.HOSTILE,
            0.44F,
            0.9F
        );
        targetPlayer.m_6330_(ModSounds.ALEX_WITH_HEROBRINE.get(), SoundSource.HOSTILE, 0.33F, 0.9f);
    }
    
    /**
     * Force ghost mining for a player
     */
    public static ControllerResult forceEventForPlayer(ServerPlayer player) {
        // Only a running event blocks a forced start. Game mode, depth, isolation, chance and the
        // enabled flag are all bypassed.
        if (activeMiningEvents.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        triggerGhostMining(player);
        // Success is returned even when no hidden blocks were found and nothing was queued.
        return ControllerResult.success();
    }
}
