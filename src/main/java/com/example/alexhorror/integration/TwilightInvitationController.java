/*
 * Stages a scripted scene for one player. `trigger` checks the player and the ground, builds a
 * small portal pool ahead of them, and places a frozen Alex beyond it; a Scene then goes into the
 * shared SCENES list. Each server tick drives every Scene. After a short delay a ring of frozen
 * Null entities appears and closes in on the portal centre, and the player is kicked if the ring
 * reaches them while they are outside a portal block. A Scene ends and its entities are discarded
 * when the player leaves, dies or changes level, or is kicked.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.StructureThrowController;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so that onServerTick is called on every server tick.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TwilightInvitationController {
    private static final ResourceLocation PORTAL_ID = new ResourceLocation("twilightforest", "twilight_portal");
    private static final String KICK_MESSAGE = "You should have went in.";
    private static final int PORTAL_DISTANCE = 9;
    private static final int NULL_COUNT = 30;
    private static final double START_RADIUS = 26.0D;
    private static final double END_RADIUS = 1.0D;
    private static final int CLOSE_IN_TICKS = 45 * 20;
    private static final int CIRCLE_DELAY_TICKS = 3 * 20;
    private static final double REACH = 1.5D;
    /**
     * Holds at most one Scene per player, since trigger refuses a player who already has one; it
     * is wrapped by ServerScopedState.clearedOnServerStop.
     */
    private static final List<Scene> SCENES = ServerScopedState.clearedOnServerStop(new ArrayList<>());

    /**
     * Stores entity references as UUIDs and looks them up again each tick, so an entity that has
     * been removed simply reads as null.
     */
    private static final class Scene {
        final ServerLevel level;
        final UUID playerId;
        final Vec3 center;
        final UUID alexId;
        final List<UUID> nulls = new ArrayList<>();
        /**
         * Counts server ticks since the scene started; every timing decision in tickScene is
         * measured from this value.
         */
        int ticks;

        Scene(ServerLevel level, UUID playerId, Vec3 center, UUID alexId) {
            this.level = level;
            this.playerId = playerId;
            this.center = center;
            this.alexId = alexId;
        }
    }

    private TwilightInvitationController() {
    }

    /**
     * Runs the same checks as trigger, in the same order, but builds and spawns nothing.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return portalState() != null && isEligible(player) && !hasScene(player) && findPortalSpot(player) != null;
    }

    /**
     * The checks run before any block is placed, so a failure code leaves the world unchanged;
     * only an Alex that fails to create after buildPortal leaves the portal standing.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        BlockState portal = portalState();
        if (portal == null) {
            return ControllerResult.failure("TWILIGHT_FOREST_NOT_INSTALLED");
        }
        if (!isEligible(player)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (hasScene(player)) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        BlockPos spot = findPortalSpot(player);
        if (spot == null) {
            return ControllerResult.failure("NO_FLAT_GROUND_AHEAD");
        }
        ServerLevel level = player.m_284548_();
        buildPortal(level, spot, portal);
        // corner is the low corner of the 2x2 pool, so adding 1 on x and z gives the point where
        // its four blocks meet, which is the pool's middle.
        Vec3 center = new Vec3(spot.m_123341_() + 1.0D, spot.m_123342_(), spot.m_123343_() + 1.0D);
        // A horizontal unit vector from the player toward the pool, so 2.6 blocks along it places
        // Alex on the far side, facing back across the portal.
        Vec3 away = new Vec3(center.f_82479_ - player.m_20185_(), 0.0D, center.f_82481_ - player.m_20189_()).m_82541_();
        BlockPos alexPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(center.m_82549_(away.m_82490_(2.6D))));
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("ALEX_FAILED");
        }
        alex.m_7678_(alexPos.m_123341_() + 0.5D, alexPos.m_123342_(), alexPos.m_123343_() + 0.5D,
                yawToward(Vec3.m_82539_(alexPos), player.m_20182_()), 0.0F);
        alex.m_5616_(alex.m_146908_());
        alex.m_5618_(alex.m_146908_());
        freeze(alex);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.m_8061_(EquipmentSlot.MAINHAND, Items.f_41940_.m_7968_());
        alex.setScenePose(AlexEntity.ScenePose.OFFER);
        level.m_7967_(alex);
        SCENES.add(new Scene(level, player.m_20148_(), center, alex.m_20148_()));
        AlexHorrorMod.LOGGER.info("[TwilightInvitation] portal opened at {} for {}", spot, player.m_36316_().getName());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SCENES.isEmpty()) {
            return;
        }
        // tickScene returns true when a scene is finished, and removeIf drops it in the same pass.
        SCENES.removeIf(TwilightInvitationController::tickScene);
    }

    private static boolean tickScene(Scene scene) {
        scene.ticks++;
        ServerPlayer player = scene.level.m_7654_().m_6846_().m_11259_(scene.playerId);
        // Any of these conditions ends the scene silently, with no kick.
        if (player == null || !player.m_6084_() || player.m_9236_() != scene.level) {
            end(scene);
            return true;
        }
        Entity alex = scene.level.m_8791_(scene.alexId);
        if (alex != null) {
            StructureThrowController.stareAt(alex, player);
        }
        // At tick 60 the ring spawns at START_RADIUS; earlier ticks only turn Alex toward the
        // player.
        if (scene.ticks == CIRCLE_DELAY_TICKS) {
            spawnCircle(scene, player);
        }
        if (scene.ticks < CIRCLE_DELAY_TICKS) {
            return false;
        }
        // The close-in clock starts when the ring spawns, so radiusAt receives 0 on the spawn
        // tick.
        double radius = radiusAt(scene.ticks - CIRCLE_DELAY_TICKS);
        for (int i = 0; i < scene.nulls.size(); i++) {
            Entity entity = scene.level.m_8791_(scene.nulls.get(i));
            if (entity == null) {
                continue;
            }
            Vec3 at = ringPoint(scene, i, radius);
            entity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            StructureThrowController.stareAt(entity, player);
        }
        // Standing inside a portal block keeps the scene running and skips the kick check for that
        // tick.
        if (PORTAL_ID.equals(BuiltInRegistries.f_256975_.m_7981_(
                scene.level.m_8055_(player.m_20183_()).m_60734_()))) {
            return false;
        }
        double dx = player.m_20185_() - scene.center.f_82479_;
        double dz = player.m_20189_() - scene.center.f_82481_;
        // The kick triggers once the player's horizontal distance from the centre is at least
        // radius minus 1.5; at radius 26 the threshold is 24.5, and once radius falls below 1.5
        // any distance meets it.
        if (Math.sqrt(dx * dx + dz * dz) >= radius - REACH) {
            AlexHorrorMod.LOGGER.info("[TwilightInvitation] the Nulls reached {}", player.m_36316_().getName());
            end(scene);
            player.f_8906_.m_9942_(Component.m_237113_(KICK_MESSAGE));
            return true;
        }
        return false;
    }

    /**
     * Interpolates linearly and clamps after CLOSE_IN_TICKS; for example, 450 ticks gives p = 0.5
     * and radius 26 + (1 - 26) * 0.5 = 13.5, and 900 ticks or more gives 1.
     */
    static double radiusAt(int ticks) {
        double p = Math.min(1.0D, ticks / (double) CLOSE_IN_TICKS);
        return START_RADIUS + (END_RADIUS - START_RADIUS) * p;
    }

    private static void spawnCircle(Scene scene, ServerPlayer player) {
        for (int i = 0; i < NULL_COUNT; i++) {
            Entity entity = ModEntities.NULL.get().m_20615_(scene.level);
            if (entity == null) {
                continue;
            }
            Vec3 at = ringPoint(scene, i, START_RADIUS);
            entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                    yawToward(at, player.m_20182_()), 0.0F);
            freeze(entity);
            // Only entities the level accepted are tracked, so nulls can hold fewer than
            // NULL_COUNT ids.
            if (scene.level.m_7967_(entity)) {
                scene.nulls.add(entity.m_20148_());
            }
        }
    }

    /**
     * Spreads the indexes evenly over a full turn, 12 degrees apart for 30 entries. The floored
     * block column is used only for the heightmap lookup; x and z are returned unrounded.
     */
    private static Vec3 ringPoint(Scene scene, int index, double radius) {
        double angle = 2.0D * Math.PI * index / NULL_COUNT;
        int x = Mth.m_14107_(scene.center.f_82479_ + Math.cos(angle) * radius);
        int z = Mth.m_14107_(scene.center.f_82481_ + Math.sin(angle) * radius);
        int y = scene.level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(scene.center.f_82479_ + Math.cos(angle) * radius, y,
                scene.center.f_82481_ + Math.sin(angle) * radius);
    }

    /**
     * Removes only entities that can still be found in the scene's level.
     */
    private static void end(Scene scene) {
        for (UUID id : scene.nulls) {
            Entity entity = scene.level.m_8791_(id);
            if (entity != null) {
                entity.m_146870_();
            }
        }
        Entity alex = scene.level.m_8791_(scene.alexId);
        if (alex != null) {
            alex.m_146870_();
        }
    }

    /**
     * Works on a 4x4 area from -1 to 2 around corner; the inner 2x2 becomes the portal pool and
     * the outer ring gets a different block.
     */
    private static void buildPortal(ServerLevel level, BlockPos corner, BlockState portal) {
        int flags = 18;
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = -1; dz <= 2; dz++) {
                BlockPos ground = corner.m_7918_(dx, 0, dz);
                boolean pool = dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1;
                BlockPos below = ground.m_7495_();
                // Fills at most four blocks downward until the block-state check passes, so the
                // pool rests on filled ground.
                for (int k = 0; k < 4 && !level.m_8055_(below).m_280296_(); k++, below = below.m_7495_()) {
                    level.m_7731_(below, Blocks.f_50493_.m_49966_(), flags);
                }
                level.m_7731_(ground.m_7495_(), Blocks.f_50493_.m_49966_(), flags);
                level.m_7731_(ground, pool ? portal : Blocks.f_50440_.m_49966_(), flags);
                level.m_7731_(ground.m_7494_(), pool ? Blocks.f_50016_.m_49966_() : Blocks.f_50112_.m_49966_(), flags);
                for (int up = 2; up <= 3; up++) {
                    // Any block that matches Blocks.f_50752_ is left in place; every other block
                    // two and three above the ground is cleared.
                    if (!level.m_8055_(ground.m_6630_(up)).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(ground.m_6630_(up), Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }

    @Nullable
    private static BlockPos findPortalSpot(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Direction facing = player.m_6350_();
        // Tries 15 candidate spots, five distances each with offsets 0, -3 and 3 sideways, and
        // returns the first that passes; the preferred distance, 9, is tried first.
        for (int distance : new int[] {PORTAL_DISTANCE, 7, 11, 6, 13}) {
            for (int side : new int[] {0, -3, 3}) {
                BlockPos ahead = player.m_20183_().m_5484_(facing, distance).m_5484_(facing.m_122427_(), side);
                // The heightmap gives the first position above the surface, so stepping down once
                // gives the top surface block itself.
                BlockPos corner = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ahead).m_7495_();
                BlockState ground = level.m_8055_(corner);
                // Rejects any spot with fluid, or whose surface is more than 6 blocks above or
                // below the player's block y.
                if (ground.m_60819_().m_76178_() && ground.m_280296_()
                        && Math.abs((corner.m_123342_() + 1) - player.m_146904_()) <= 6) {
                    return corner;
                }
            }
        }
        return null;
    }

    @Nullable
    private static BlockState portalState() {
        // Returns null when no block is registered under PORTAL_ID, which trigger reports as
        // TWILIGHT_FOREST_NOT_INSTALLED.
        return BuiltInRegistries.f_256975_.m_6612_(PORTAL_ID).map(Block::m_49966_).orElse(null);
    }

    private static void freeze(Entity entity) {
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        entity.m_20331_(true);
        entity.m_20225_(true);
    }

    private static float yawToward(Vec3 from, Vec3 to) {
        // Converts the atan2 angle of the horizontal offset to degrees, then subtracts 90 to turn
        // it into a facing yaw toward the target.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875D) - 90.0F;
    }

    private static boolean hasScene(ServerPlayer player) {
        for (Scene scene : SCENES) {
            if (scene.playerId.equals(player.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a live player on a server, excludes two player modes, requires them to be on the
     * ground, and requires the level key to equal Level.f_46428_.
     */
    private static boolean isEligible(ServerPlayer player) {
        return player != null && player.m_20194_() != null && player.m_6084_()
                && !player.m_5833_() && !player.m_7500_() && player.m_20096_()
                && player.m_9236_().m_46472_().equals(Level.f_46428_);
    }
}
