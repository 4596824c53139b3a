package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.WhisperingSpiritsBridge;
import com.example.alexhorror.sign.AlexEventObservationService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {
   private static boolean DEBUG = false;
   private static DirectorState STATE = new DirectorState();

private static enum GlimpseMode {
      DISTANT,
      TREE_PEEK;
   }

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

   private static boolean isVisiblyExposedFromPlayer(ServerLevel level, ServerPlayer player, Vec3 candidateFeet) {
      Vec3 from = player.m_146892_();
      Vec3 targetEye = candidateFeet.m_82520_(0.0, 1.62, 0.0);
      Vec3 targetTorso = candidateFeet.m_82520_(0.0, 1.0, 0.0);
      Vec3 targetFeet = candidateFeet.m_82520_(0.0, 0.2, 0.0);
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

   private static double offCenterPreference(double forwardDot) {
      double delta = Math.abs(forwardDot - 0.25);
      double normalized = 1.0 - Math.min(1.0, delta / 0.65);
      return Math.max(0.0, normalized);
   }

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

   private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, ServerPlayer player) {
      ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
      HitResult hit = level.m_45547_(ctx);
      return hit.m_6662_() == HitResult.Type.MISS;
   }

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

   private static void tickGlimpses(MinecraftServer server) {
      if (!STATE.glimpses.isEmpty()) {
         Iterator<Map.Entry<UUID, GlimpseState>> iterator = STATE.glimpses.entrySet().iterator();

         while (iterator.hasNext()) {
            Map.Entry<UUID, GlimpseState> entry = iterator.next();
            UUID alexId = entry.getKey();
            GlimpseState state = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(state.playerId);
            if (player == null || !player.m_6084_()) {
               removeGlimpse(server, alexId);
               iterator.remove();
            } else {
               Entity entity = player.m_284548_().m_8791_(alexId);
               if (!(entity instanceof AlexEntity)) {
                  iterator.remove();
               } else {
                  AlexEntity alex = (AlexEntity)entity;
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
                     if (isPlayerCrosshairOnEntity(player, alex) || isPlayerFacingCloseToEntity(player, alex)) {
                        alex.m_146870_();
                        applyGlimpseOutcome(player, state, true);
                        iterator.remove();
                        logGlimpseRemoval(player, "crosshair");
                     }
                  } else {
                     if (state.pendingVanishTick > 0L && nowTick >= state.pendingVanishTick) {
                        alex.m_146870_();
                        applyGlimpseOutcome(player, state, true);
                        iterator.remove();
                        logGlimpseRemoval(player, state.pendingReason.isBlank() ? "noticed" : state.pendingReason);
                        continue;
                     }

                     if (age >= 40L) {
                        boolean crosshairLocked = isPlayerCrosshairOnEntity(player, alex);
                        if (crosshairLocked) {
                           int delayTicks = STATE.rng.nextInt(31);
                           long candidateTick = nowTick + delayTicks;
                           if (state.pendingVanishTick <= 0L || candidateTick < state.pendingVanishTick) {
                              state.pendingVanishTick = candidateTick;
                              state.pendingReason = delayTicks == 0 ? "crosshair_instant" : "crosshair_delay";
                           }
                        } else if (state.pendingVanishTick <= 0L && isPlayerClearlySeeing(player, alex)) {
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

   private static void removeGlimpse(MinecraftServer server, UUID alexId) {
      for (ServerLevel level : server.m_129785_()) {
         Entity entity = level.m_8791_(alexId);
         if (entity != null) {
            entity.m_146870_();
            break;
         }
      }
   }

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

   private static boolean isPlayerLookingAt(ServerPlayer player, AlexEntity alex) {
      Vec3 playerLook = player.m_20154_().m_82541_();
      Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_()).m_82541_();
      double dot = playerLook.m_82526_(toAlex);
      return dot >= 0.85F && player.m_142582_(alex);
   }

   private static boolean isPlayerClearlySeeing(ServerPlayer player, AlexEntity alex) {
      Vec3 playerLook = player.m_20154_().m_82541_();
      Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_()).m_82541_();
      double dot = playerLook.m_82526_(toAlex);
      return (double)dot >= 0.25 && player.m_142582_(alex);
   }

   private static boolean isPlayerCrosshairOnEntity(ServerPlayer player, Entity target) {
      Vec3 from = player.m_146892_();
      Vec3 to = from.m_82549_(player.m_20154_().m_82490_(128.0));
      return target.m_20191_().m_82400_(0.05).m_82371_(from, to).isEmpty() ? false : player.m_142582_(target);
   }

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

   public static boolean isPlayerIsolated(ServerPlayer player, double radius) {
      return AlexWorldContext.isPlayerIsolated(player, radius);
   }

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
}
