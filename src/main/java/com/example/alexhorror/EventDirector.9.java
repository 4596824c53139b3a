package com.example.alexhorror;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
    private static boolean DEBUG = false;

    private enum GlimpseMode {
        DISTANT,

        TREE_PEEK
    }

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

    private static DirectorState STATE = new DirectorState();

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

    private static boolean canTriggerLeaflessHardCut(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        long now = level.m_46467_();
        if (now < STATE.leaflessHardCutGlobalCooldownUntilTick) return false;

        LeaflessHardCutCandidate candidate = evaluateLeaflessHardCutCandidate(level, player);
        return candidate != null;
    }

    private static ControllerResult triggerLeaflessHardCut(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");

        long now = level.m_46467_();
        if (now < STATE.leaflessHardCutGlobalCooldownUntilTick) return ControllerResult.failure("GLOBAL_COOLDOWN");

        List<LeaflessHardCutCandidate> candidates = collectLeaflessHardCutCandidates(level);
        if (candidates.isEmpty()) return ControllerResult.failure("NO_ELIGIBLE_FOREST_TARGET");

        LeaflessHardCutCandidate chosen = candidates.get(STATE.rng.nextInt(candidates.size()));
        ServerPlayer target = chosen.player;

        BlockPos center = target.m_20183_();
        List<BlockPos> treeBases = leaflessTreeBases(level, center);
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

    private static boolean isLeaflessHardCutEligiblePlayer(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;
        if (player.m_5833_() || player.m_7500_()) return false;
        return player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
    }

    private static List<BlockPos> leaflessTreeBases(ServerLevel level, BlockPos center) {
        return TreePeekPlacementHelper.findNearbyVanillaTreeBases(level, center,
                56,
                16000,
                8,
                12);
    }

    private static int countLeafBlocksForHardCut(ServerLevel level, BlockPos center, List<BlockPos> treeBases, int cap) {
        return collectLeafBlocksForHardCut(level, center, treeBases, cap).size();
    }

        private static Set<BlockPos> collectLeafBlocksForHardCut(ServerLevel level, BlockPos center, List<BlockPos> treeBases, int cap) {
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
                if ((cdx * cdx) + (cdz * cdz) > radiusSqr) continue;
                for (int y = minY; y <= maxY; y++) {
                    cursor.m_122178_(x, y, z);
                    if (!level.m_46749_(cursor)) continue;
                    if (level.m_8055_(cursor).m_204336_(BlockTags.f_13035_)) {
                        leaves.add(cursor.m_7949_());
                        if (leaves.size() >= cap) return leaves;
                    }
                }
            }
        }
        return leaves;
    }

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
            if (Math.abs(y - player.m_20183_().m_123342_()) > 36) {
                rejectedVertical++;
                continue;
            }

            Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
            Vec3 toCandidate = candidate.m_82546_(origin).m_82541_();
            double forwardDot = look.m_82526_(toCandidate);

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

            boolean mountainCandidate = dist >= 48.0
                    && heightDelta >= 12.0
                    && prominence >= 6.0
                    && terrainRelief >= 10;

            if (mountainCandidate) {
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
                double mountainScore = heightDelta * 2.0 + prominence * 2.8 + terrainRelief * 0.9 + dist * 0.02 + offCenter * 2.2;
                if (mountainScore > bestMountainScore) {
                    bestMountainScore = mountainScore;
                    bestMountain = candidate;
                }
            }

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
            double anyScore = dist * 0.025 + Math.max(0.0, heightDelta) * 1.2 + prominence * 0.8 + offCenter * 2.2 + forwardDot * 0.40;
            if (anyScore > bestAnyScore) {
                bestAnyScore = anyScore;
                bestAny = candidate;
            }
        }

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

}
