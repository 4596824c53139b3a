/*
 * Drives two From the Caves scenes through that mod's entities; each scene first checks that the
 * mod is loaded and its entity id is registered. Arming adds the player's id to a set. The player
 * tick handler, or the arm call itself if the player is already asleep, then runs visit. visit
 * removes the id before spawning Billy, so one arming gives at most one visit, and it counts
 * successful visits. The drag spawns the Pale Demon one block east of the player, then moves both
 * of them to the ground 8 blocks behind the way the player faces.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.ServerScopedState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * From the Caves: Billy comes to the bedside of an armed player once they sleep, and the Pale Demon
 * can grab a player and drag them away. Reached only through the mod list and the entity registry.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class FromTheCavesBillySleepController {
    private static final String MOD_ID = "from_the_caves";
    private static final String BILLY_ID = "from_the_caves:billy";
    private static final String PALE_DEMON_ID = "from_the_caves:pale_demon";
    private static final int DRAG_DISTANCE = 8;

    /**
     * Holds the ids of players waiting for their next sleep. An id is added on arming and removed
     * only in visit.
     */
    private static final Set<UUID> ARMED = ServerScopedState.clearedOnServerStop(new HashSet<>());
    /**
     * Counts only successful Billy spawns; debugStatus is its only reader, and the count is static
     * and never saved.
     */
    private static int billyVisits;

    private FromTheCavesBillySleepController() {}

    /** Arms Billy for the player's next sleep; starts at once if they already sleep. */
    public static ControllerResult armDebugSleepTrigger(ServerPlayer player) {
        // missing returns null when the mod and entity are both present, and a ready failure
        // result otherwise.
        ControllerResult missing = missing(BILLY_ID);
        if (missing != null) {
            return missing;
        }
        ARMED.add(player.m_20148_());
        // If the player already sleeps, visit runs now and removes the id, so the tick handler
        // does not spawn a second Billy.
        if (player.m_5803_()) {
            return visit(player);
        }
        return ControllerResult.success();
    }

    /** The Pale Demon appears beside the player and drags them a few blocks away. */
    public static ControllerResult forcePaleDemonDrag(ServerPlayer player) {
        ControllerResult missing = missing(PALE_DEMON_ID);
        if (missing != null) {
            return missing;
        }
        ServerLevel level = player.m_284548_();
        // The target is the position minus the look vector scaled by 8. A player facing +x with a
        // unit look vector ends up at x − 8, and ground then picks the height at that column.
        Vec3 back = player.m_20182_().m_82546_(player.m_20154_().m_82490_(DRAG_DISTANCE));
        BlockPos to = OtherModEntities.ground(level, (int) Math.floor(back.f_82479_), (int) Math.floor(back.f_82481_));
        // The demon is spawned first, one block east of the player's block position. If the spawn
        // fails, the method returns before the player is moved.
        Entity demon = OtherModEntities.spawn(level, PALE_DEMON_ID, player.m_20183_().m_122029_(), player);
        if (demon == null) {
            return ControllerResult.failure("SPAWN_FAILED");
        }
        // The player lands centred on the target block and the demon lands one block east of them.
        player.m_6021_(to.m_123341_() + 0.5D, to.m_123342_(), to.m_123343_() + 0.5D);
        demon.m_6021_(to.m_123341_() + 1.5D, to.m_123342_(), to.m_123343_() + 0.5D);
        PaleDemonMemory.recordDrag(player);
        AlexHorrorMod.LOGGER.info("[From the Caves] The Pale Demon dragged {} to {}", player.m_6302_(), to);
        return ControllerResult.success();
    }

    public static String debugStatus(MinecraftServer server) {
        StringBuilder armed = new StringBuilder();
        for (UUID id : ARMED) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A comma goes only between entries; an armed player who is not online is listed by
            // raw UUID.
            armed.append(armed.length() == 0 ? "" : ", ").append(player == null ? id : player.m_6302_());
        }
        return "[From the Caves] installed=" + ModList.get().isLoaded(MOD_ID)
                + " armed=[" + armed + "] billyVisits=" + billyVisits;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, so the handler acts once per tick. The ServerPlayer check
        // keeps it to server players, and a visit needs both sleep and arming.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.m_5803_() && ARMED.contains(player.m_20148_())) {
            visit(player);
        }
    }

    private static ControllerResult visit(ServerPlayer player) {
        // The id is removed before the spawn, so a failed spawn also disarms the player and no
        // later tick retries it.
        ARMED.remove(player.m_20148_());
        // Billy is spawned at the block north of the player's block position.
        Entity billy = OtherModEntities.spawn(player.m_284548_(), BILLY_ID, player.m_20183_().m_122019_(), player);
        if (billy == null) {
            return ControllerResult.failure("SPAWN_FAILED");
        }
        billyVisits++;
        AlexHorrorMod.LOGGER.info("[From the Caves] Billy stands at {}'s bedside", player.m_6302_());
        return ControllerResult.success();
    }

    private static ControllerResult missing(String entityId) {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return ControllerResult.failure("FROM_THE_CAVES_NOT_INSTALLED");
        }
        // If the mod is loaded but this entity id is not registered, the failure names the missing
        // id.
        return OtherModEntities.isRegistered(entityId) ? null
                : ControllerResult.failure("FROM_THE_CAVES_ENTITY_MISSING (" + entityId + ")");
    }
}
