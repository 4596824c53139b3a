/*
 * Freezes the nearest living, unridden horse within 24 blocks of the player whose m_21525_ flag is
 * false. It sets that flag with m_21557_, stops its navigation and turns it to the player, then
 * holds it still and facing them for a random 200 to 400 ticks. forceTrigger stores a Freeze in
 * ACTIVE under the player's UUID with the horse's UUID, the duration and the flag's earlier value.
 * onServerTick counts ticks and, when the freeze ends, writes the old flag value back and drops
 * the entry.
 */
package com.example.alexhorror;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Horse Freeze - a nearby horse stops dead and stares at the player for a while, then goes back to normal.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HorseFreezeController {
    /**
     * Used both to grow the search box and as a true distance cap: the squared filter of 576 cuts
     * off the box's corners.
     */
    private static final double SEARCH_RADIUS = 24.0;
    /**
     * The duration is 200 + m_188503_(201), so any whole value from 200 to 400: a roll of 0 gives
     * 200 and a roll of 200 gives 400.
     */
    private static final int MIN_FREEZE_TICKS = 200;
    private static final int MAX_FREEZE_TICKS = 400;
    private static final Map<UUID, Freeze> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HorseFreezeController() {
    }

    /**
     * Same test as forceTrigger's horse search plus AlexWorldContext's player check; nothing is
     * changed.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && findHorse(player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        AbstractHorse horse = findHorse(player);
        if (horse == null) {
            AlexHorrorMod.LOGGER.info("[HorseFreeze] no_horse player={}", player.m_6302_());
            return ControllerResult.failure("NO_HORSE_NEARBY");
        }
        int ticks = MIN_FREEZE_TICKS + player.m_284548_().f_46441_.m_188503_(MAX_FREEZE_TICKS - MIN_FREEZE_TICKS + 1);
        // The old flag value is read before m_21557_(true) overwrites it, so the release can
        // restore it.
        ACTIVE.put(player.m_20148_(), new Freeze(horse.m_20148_(), ticks, horse.m_21525_()));
        horse.m_21557_(true);
        horse.m_21573_().m_26573_();
        horse.m_21391_(player, 360.0F, 360.0F);
        AlexHorrorMod.LOGGER.info("[HorseFreeze] frozen player={} horse={} ticks={}", player.m_6302_(), horse.m_20148_(), ticks);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Freeze>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Freeze> entry = iterator.next();
            Freeze freeze = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Unlike the player, the horse is searched for in every level, so a horse that changed
            // level is still found and the level check below releases it.
            Entity entity = findEntity(server, freeze.horseId);
            // A missing or dead horse just drops the entry, since there is nothing left to
            // restore.
            if (!(entity instanceof AbstractHorse horse) || !horse.m_6084_()) {
                iterator.remove();
                continue;
            }
            freeze.ticks++;
            // Freezing continues only while the player is online, alive and in the horse's level,
            // the duration isn't reached and nobody rides the horse; mounting it releases it at
            // once.
            if (player != null && horse.m_9236_() == player.m_9236_()
                    && player.m_6084_() && freeze.ticks < freeze.duration && !horse.m_20160_()) {
                // Velocity is zeroed every tick so that pushes or knockback can't move the horse
                // during the freeze.
                horse.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                horse.m_21391_(player, 360.0F, 360.0F);
                continue;
            }
            // This restores the value read at trigger time, which is false for any horse findHorse
            // picked, since findHorse skips horses with the flag set.
            horse.m_21557_(freeze.wasNoAi);
            AlexHorrorMod.LOGGER.info("[HorseFreeze] released player={} afterTicks={}",
                    player == null ? entry.getKey() : player.m_6302_(), freeze.ticks);
            iterator.remove();
        }
    }

    private static Entity findEntity(MinecraftServer server, UUID id) {
        // The first level that knows the UUID wins; the result is null if no loaded level has it.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) return entity;
        }
        return null;
    }

    private static AbstractHorse findHorse(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(SEARCH_RADIUS);
        List<AbstractHorse> horses = level.m_6443_(AbstractHorse.class, box,
                horse -> horse.m_6084_() && !horse.m_20160_() && !horse.m_21525_()
                        && horse.m_20280_(player) <= SEARCH_RADIUS * SEARCH_RADIUS);
        // The nearest horse by squared distance is chosen, or null if none passed the filter,
        // which forceTrigger reports as NO_HORSE_NEARBY.
        return horses.stream().min(Comparator.comparingDouble(horse -> horse.m_20280_(player))).orElse(null);
    }

    private static final class Freeze {
        private final UUID horseId;
        private final int duration;
        private final boolean wasNoAi;
        private int ticks;

        private Freeze(UUID horseId, int duration, boolean wasNoAi) {
            this.horseId = horseId;
            this.duration = duration;
            this.wasNoAi = wasNoAi;
        }
    }
}
