/*
 * Plays knock then pound sounds at a door near the player, started either by force or by a timed
 * random check. Every 6000 ticks while the autonomous event is enabled, checkPlayer rolls each
 * eligible player against a per-player percent chance kept in persistent data, which falls after
 * each scene it starts. A started scene is a Knocking entry in ACTIVE, stepped each server tick by
 * tickScenes. It ends when the pounding finishes, the player walks away, dies or logs out, or the
 * door is gone.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Door Knocking - at night, someone knocks on the door of the room the player is in; a while later
 * they pound on it.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoorKnockingController {
    /**
     * Counted only on ticks where DOOR_KNOCK is enabled, since tickCounter stops advancing
     * otherwise.
     */
    private static final int CHECK_INTERVAL_TICKS = 6000;
    private static final double BASE_CHANCE_PERCENT = 8.0;
    /**
     * Percent points removed per naturally started scene: the chance goes 8, 6, 4, 2, then 0,
     * after which natural checks never fire until resetPlayerChance.
     */
    private static final double CHANCE_DECREASE = 2.0;
    private static final int DOOR_SEARCH_RADIUS = 12;
    private static final int KNOCKS = 3;
    private static final int KNOCK_INTERVAL_TICKS = 8;
    private static final int MIN_POUND_DELAY_TICKS = 200;
    private static final int MAX_POUND_DELAY_TICKS = 400;
    private static final int POUNDS = 6;
    private static final int POUND_INTERVAL_TICKS = 5;
    private static final double MAX_LISTEN_DISTANCE = 24.0;
    private static final String NBT_DOOR_CHANCE = "alexhorror_door_knock_chance";

    private static final Map<UUID, Knocking> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * One counter for the whole server, so every player is checked on the same tick.
     */
    private static int tickCounter = 0;

    private DoorKnockingController() {
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        // Doors are searched within 12 blocks horizontally and 3 vertically of the player's block.
        BlockPos door = findDoor(player);
        if (door == null) {
            AlexHorrorMod.LOGGER.info("[DoorKnock] no_door player={} pos={}", player.m_6302_(), player.m_20183_());
            return ControllerResult.failure("NO_DOOR_NEARBY");
        }
        BlockPos outside = outsideOf(player.m_284548_(), player, door);
        // The delay is 200 plus a random draw with bound 201, so pounding starts long after the
        // last knock at tick 16.
        int poundDelay = MIN_POUND_DELAY_TICKS + player.m_284548_().f_46441_.m_188503_(MAX_POUND_DELAY_TICKS - MIN_POUND_DELAY_TICKS + 1);
        ACTIVE.put(player.m_20148_(), new Knocking(door, outside, poundDelay));
        AlexHorrorMod.LOGGER.info("[DoorKnock] started player={} door={} knockFrom={} poundIn={}", player.m_6302_(), door, outside, poundDelay);
        return ControllerResult.success();
    }

    /** Puts the player's natural knock chance back to its starting value. */
    public static void resetPlayerChance(ServerPlayer player) {
        player.getPersistentData().m_128347_(NBT_DOOR_CHANCE, BASE_CHANCE_PERCENT);
        // Sets the alexhorror_dirty flag, as checkPlayer does after changing the chance.
        player.getPersistentData().m_128379_("alexhorror_dirty", true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Scenes advance every tick, even while the autonomous event is disabled.
        tickScenes(server);

        if (!EventDirector.isAutonomousEventEnabled("DOOR_KNOCK")) return;
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().f_46443_) continue;
            checkPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    private static void checkPlayer(ServerPlayer player) {
        // Gate order: overworld survival at night, no active scene, then the m_45527_ test on the
        // block above the player, the same test outsideOf uses to pick a side.
        if (!AlexWorldContext.isOverworldSurvivalPlayer(player) || !AlexWorldContext.isNight(player)) return;
        if (ACTIVE.containsKey(player.m_20148_())) return;
        if (player.m_284548_().m_45527_(player.m_20183_().m_7494_())) return;
        double chance = chanceOf(player);
        // A zero chance or no door ends the check before any random draw. The draw is scaled by
        // 100 and must fall below the chance; at 8, a draw of 0.05 gives 5 and starts a scene,
        // while 0.09 gives 9 and does not.
        if (chance <= 0.0 || findDoor(player) == null) return;
        if (player.m_284548_().f_46441_.m_188500_() * 100.0 >= chance) return;
        // The chance drops only when forceTrigger actually starts a scene, and never below 0.
        if (forceTrigger(player).success) {
            CompoundTag tag = player.getPersistentData();
            tag.m_128347_(NBT_DOOR_CHANCE, Math.max(0.0, chance - CHANCE_DECREASE));
            tag.m_128379_("alexhorror_dirty", true);
        }
    }

    private static double chanceOf(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Players without the key get the base 8 percent.
        return tag.m_128441_(NBT_DOOR_CHANCE) ? tag.m_128459_(NBT_DOOR_CHANCE) : BASE_CHANCE_PERCENT;
    }

    private static void tickScenes(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, Knocking>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Knocking> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Knocking knocking = entry.getValue();
            // A scene ends without logging if the player is offline or dead, or the block at door
            // is no longer a DoorBlock.
            if (player == null || !player.m_6084_() || !(player.m_284548_().m_8055_(knocking.door).m_60734_() instanceof DoorBlock)) {
                iterator.remove();
                continue;
            }
            ServerLevel level = player.m_284548_();
            // t is the count before incrementing, so the first tick is 0. Knocks play at t = 0, 8
            // and 16, while t is below 3 x 8 = 24; later ticks wait for poundDelay.
            int t = knocking.ticks++;
            if (t < KNOCKS * KNOCK_INTERVAL_TICKS) {
                if (t % KNOCK_INTERVAL_TICKS == 0) play(level, knocking.outside, 0.5F, 1.6F);
                continue;
            }
            int poundTick = t - knocking.poundDelay;
            if (poundTick < 0) continue;
            // Only on the first pound tick: a player more than 24 blocks from the door (576
            // squared) ends the scene unheard.
            if (poundTick == 0 && player.m_20183_().m_123331_(knocking.door) > MAX_LISTEN_DISTANCE * MAX_LISTEN_DISTANCE) {
                AlexHorrorMod.LOGGER.info("[DoorKnock] ended player={} reason=walked_away", player.m_6302_());
                iterator.remove();
                continue;
            }
            // Pounds land at poundTick 0, 5, ..., 25, six in all. With poundDelay 300 they play at
            // t 300 to 325, and the scene ends at 325.
            if (poundTick % POUND_INTERVAL_TICKS == 0) play(level, knocking.outside, 1.0F, 0.8F);
            if (poundTick >= (POUNDS - 1) * POUND_INTERVAL_TICKS) {
                AlexHorrorMod.LOGGER.info("[DoorKnock] ended player={} reason=pounded", player.m_6302_());
                iterator.remove();
            }
        }
    }

    private static void play(ServerLevel level, BlockPos at, float volume, float pitch) {
        level.m_5594_(null, at, SoundEvents.f_12640_, SoundSource.BLOCKS, volume, pitch);
    }

    /** The nearest door (its lower half) within the search radius. */
    private static BlockPos findDoor(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        BlockPos best = null;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-DOOR_SEARCH_RADIUS, -3, -DOOR_SEARCH_RADIUS),
                center.m_7918_(DOOR_SEARCH_RADIUS, 3, DOOR_SEARCH_RADIUS))) {
            if (!(level.m_8055_(pos).m_60734_() instanceof DoorBlock)) continue;
            if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof DoorBlock) continue;
            // Blocks with a door directly beneath are skipped, so each door is considered once.
            // The nearest by squared distance to the player's block wins, and ties keep the first
            // found.
            if (best == null || pos.m_123331_(center) < best.m_123331_(center)) best = pos.m_7949_();
        }
        return best;
    }

    /** The side of the door the knocks come from: open to the sky if one is, else the side away from the player. */
    private static BlockPos outsideOf(ServerLevel level, ServerPlayer player, BlockPos door) {
        BlockPos away = null;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = door.m_121945_(direction);
            // Sides failing level.m_46859_ are ignored. The first side passing m_45527_ wins, in
            // Direction.Plane.HORIZONTAL order; otherwise the passing side farthest from the
            // player is used.
            if (!level.m_46859_(side)) continue;
            if (level.m_45527_(side)) return side;
            if (away == null || side.m_123331_(player.m_20183_()) > away.m_123331_(player.m_20183_())) away = side;
        }
        // With no usable side, the knocks come from the door block itself.
        return away != null ? away : door;
    }

    private static final class Knocking {
        private final BlockPos door;
        private final BlockPos outside;
        private final int poundDelay;
        /**
         * Ticks since the scene started, driving both knock and pound timing.
         */
        private int ticks;

        private Knocking(BlockPos door, BlockPos outside, int poundDelay) {
            this.door = door;
            this.outside = outside;
            this.poundDelay = poundDelay;
        }
    }
}
