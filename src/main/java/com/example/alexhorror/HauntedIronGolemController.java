/*
 * Spawns an ordinary iron golem behind an overworld player and drives it through follow, stare and
 * rush phases. canNaturalSpawn runs the checks for a natural trigger without spawning anything.
 * forceSpawn finds a spot, spawns and tags the golem, and records its UUID in ACTIVE. On each
 * server tick, the tick method advances the phase, and the golem is removed after the rush.
 * Entries whose player or golem is missing or dead are dropped and their golem id is passed to
 * OtherModEntities.discard.
 */
package com.example.alexhorror;

import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Haunted Iron Golem - an iron golem appears behind the player and follows them, stops to stare,
 * then suddenly rushes at them and is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HauntedIronGolemController {
    /**
     * Added to every golem this class spawns, marking it among ordinary golems.
     */
    public static final String TAG_HAUNTED_GOLEM = "alexhorror_haunted_golem";

    private static final double ISOLATION_RADIUS = 48.0;
    /**
     * The spawn distance is chosen uniformly from 12 to 18 blocks inclusive.
     */
    private static final int MIN_SPAWN_DISTANCE = 12;
    private static final int MAX_SPAWN_DISTANCE = 18;
    /**
     * Each phase limit is counted from 0, because Haunting.next resets the tick counter; a
     * haunting lasts at most 300 + 60 + 80 = 440 ticks.
     */
    private static final int FOLLOW_TICKS = 300;
    private static final int STARE_TICKS = 60;
    private static final int MAX_RUSH_TICKS = 80;
    /**
     * Compared squared: the golem paths toward the player only when farther than 49 squared
     * blocks, otherwise it stops.
     */
    private static final double FOLLOW_DISTANCE = 7.0;
    private static final double FOLLOW_SPEED = 0.6;
    private static final double RUSH_SPEED = 2.0;
    /**
     * Compared squared, so the rush counts as reached within 4 squared blocks.
     */
    private static final double REACHED_DISTANCE = 2.0;
    private static final Map<UUID, Haunting> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HauntedIronGolemController() {
    }

    /**
     * Besides the isolation check, this needs open sky above the player's head. It also runs the
     * random spawn search, so a later forceSpawn can pick another spot or none.
     */
    public static boolean canNaturalSpawn(ServerPlayer player) {
        if (player == null || ACTIVE.containsKey(player.m_20148_())) return false;
        if (!AlexWorldContext.isOverworldSurvivalPlayer(player) || AlexWorldContext.isInCave(player)) return false;
        if (!player.m_284548_().m_45527_(player.m_20183_().m_7494_())) return false;
        return AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS) && findSpawnPos(player) != null;
    }

    /**
     * Skips the cave, sky and isolation checks and needs only an overworld player and a spawn
     * spot.
     */
    public static ControllerResult forceSpawn(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");

        BlockPos spawn = findSpawnPos(player);
        if (spawn == null) {
            AlexHorrorMod.LOGGER.info("[HauntedGolem] no_spawn_spot player={} pos={}", player.m_6302_(), player.m_20183_());
            return ControllerResult.failure("NO_SPAWN_SPOT");
        }
        ServerLevel level = player.m_284548_();
        IronGolem golem = EntityType.f_20460_.m_20615_(level);
        if (golem == null) return ControllerResult.failure("CREATE_FAILED");
        // The golem starts with the player's yaw.
        golem.m_20035_(spawn, player.m_146908_(), 0.0F);
        golem.m_21391_(player, 360.0F, 360.0F);
        golem.m_21530_();
        golem.m_20049_(TAG_HAUNTED_GOLEM);
        level.m_7967_(golem);
        ACTIVE.put(player.m_20148_(), new Haunting(golem.m_20148_()));
        AlexHorrorMod.LOGGER.info("[HauntedGolem] spawned player={} golem={} at={}", player.m_6302_(), golem.m_20148_(), spawn);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Haunting>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Haunting> entry = iterator.next();
            Haunting haunting = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = player == null ? null : player.m_284548_().m_8791_(haunting.golemId);
            if (!(entity instanceof IronGolem golem) || !golem.m_6084_() || !player.m_6084_()) {
                OtherModEntities.discard(server, List.of(haunting.golemId));
                iterator.remove();
                continue;
            }
            // tick returns false only after the golem has been discarded at the end of its rush.
            if (!tick(player, golem, haunting)) {
                iterator.remove();
            }
        }
    }

    private static boolean tick(ServerPlayer player, IronGolem golem, Haunting haunting) {
        haunting.ticks++;
        switch (haunting.phase) {
            case FOLLOW -> {
                // The path is updated only every 10 ticks while following.
                if (haunting.ticks % 10 == 0) {
                    if (golem.m_20280_(player) > FOLLOW_DISTANCE * FOLLOW_DISTANCE) {
                        golem.m_21573_().m_5624_(player, FOLLOW_SPEED);
                    } else {
                        golem.m_21573_().m_26573_();
                    }
                }
                // The look turns at most 30 degrees per tick here, so the golem turns toward the
                // player gradually.
                golem.m_21391_(player, 30.0F, 30.0F);
                if (haunting.ticks >= FOLLOW_TICKS) {
                    // next sets the counter to 0, so the stare lasts 60 ticks from here.
                    haunting.next(Phase.STARE);
                    golem.m_21573_().m_26573_();
                    golem.m_21557_(true);
                    AlexHorrorMod.LOGGER.info("[HauntedGolem] stare player={}", player.m_6302_());
                }
            }
            case STARE -> {
                // Velocity is zeroed on every stare tick to hold the golem in place.
                golem.m_20256_(Vec3.f_82478_);
                golem.m_21391_(player, 360.0F, 360.0F);
                if (haunting.ticks >= STARE_TICKS) {
                    haunting.next(Phase.RUSH);
                    golem.m_21557_(false);
                    AlexHorrorMod.LOGGER.info("[HauntedGolem] rush player={}", player.m_6302_());
                }
            }
            case RUSH -> {
                // While rushing, the path is renewed on every tick so the golem keeps up with a
                // moving player.
                golem.m_21573_().m_5624_(player, RUSH_SPEED);
                golem.m_21391_(player, 360.0F, 360.0F);
                boolean reached = golem.m_20280_(player) <= REACHED_DISTANCE * REACHED_DISTANCE;
                // The glitch sound plays at the golem's position before it is discarded, whether
                // it reached the player or ran out of time.
                if (reached || haunting.ticks >= MAX_RUSH_TICKS) {
                    player.m_284548_().m_6263_(null, golem.m_20185_(), golem.m_20186_(), golem.m_20189_(),
                            ModSounds.GLITCH_EFFECT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                    AlexHorrorMod.LOGGER.info("[HauntedGolem] vanished player={} reached={}", player.m_6302_(), reached);
                    golem.m_146870_();
                    return false;
                }
            }
        }
        return true;
    }

    /** A standable spot on the ground behind the player, out of their view. */
    private static BlockPos findSpawnPos(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // With yaw 0 facing +Z, behind is 180; the x offset is -sin(180) * d, which is 0, and the
        // z offset is cos(180) * d, which is -d, so the spot lies toward -Z.
        float behind = player.m_146908_() + 180.0F;
        // Up to 16 random tries; null when none yields a spot.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = Math.toRadians(behind + level.f_46441_.m_188500_() * 90.0 - 45.0);
            int distance = MIN_SPAWN_DISTANCE + level.f_46441_.m_188503_(MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE + 1);
            // The ground search starts 4 blocks above the player's height, so spots on slightly
            // higher ground can be found.
            BlockPos start = BlockPos.m_274561_(player.m_20185_() - Math.sin(angle) * distance, player.m_20186_() + 4,
                    player.m_20189_() + Math.cos(angle) * distance);
            BlockPos feet = SpawnValidation.findGroundLevel(level, start, 12, 4, SpawnValidation.FloorRule.NON_REPLACEABLE);
            // The block two above the feet must also be empty, giving the tall golem room.
            if (feet != null && SpawnValidation.isStandableSpawnPos(level, feet) && level.m_46859_(feet.m_6630_(2))) {
                return feet;
            }
        }
        return null;
    }

    private enum Phase {
        FOLLOW,
        STARE,
        RUSH
    }

    private static final class Haunting {
        private final UUID golemId;
        private Phase phase = Phase.FOLLOW;
        private int ticks;

        private Haunting(UUID golemId) {
            this.golemId = golemId;
        }

        /**
         * Switching phase always restarts the tick count, which each phase's limit relies on.
         */
        private void next(Phase phase) {
            this.phase = phase;
            this.ticks = 0;
        }
    }
}
