/*
 * Finds an entity registered under the Herobrine id near a player and spawns Alex next to it,
 * either as a timed glimpse or as a stalker that stays. Entity matching goes through
 * OtherModEntities, which compares registry names, so no Herobrine class is referenced. Every
 * public trigger checks the mod list before searching. The UUID of a glimpse Alex goes into
 * GLIMPSES with a tick count. On every server tick end, onServerTick lowers each count, and once a
 * count reaches zero it discards that entity from any level that still holds it.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * The point of contact with the Herobrine mod, reached only through the mod list and the entity
 * registry: Alex shows up beside its Herobrine.
 */
@Mod.EventBusSubscriber(modid = "alexhorror")
public final class HerobrineBridge {
    private static final String MOD_ID = "herobrine";
    /**
     * Compared with each nearby entity's type. If no entity type matches this name, no Herobrine
     * is ever found, even while the mod counts as loaded.
     */
    private static final String HEROBRINE_ID = "herobrine:herobrine";
    /** How long a glimpsed (not persistent) Alex stays. */
    private static final int GLIMPSE_TICKS = 100;
    /**
     * Subtracted from the value that is passed as x to OtherModEntities.ground. Because ground
     * reads the heightmap at that column, the stalker may stand higher or lower than Herobrine.
     */
    private static final int STALKER_DISTANCE = 6;

    /** Alex entity id to the ticks she has left. */
    private static final Map<UUID, Integer> GLIMPSES = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HerobrineBridge() {}

    public static boolean isHerobrineModPresent() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static boolean isHerobrine(Entity entity) {
        return entity != null && OtherModEntities.is(entity, HEROBRINE_ID);
    }

    /**
     * The mod list is checked first, so no entity search runs when the mod is absent.
     */
    public static boolean hasHerobrineNearby(ServerPlayer player, int radius) {
        return isHerobrineModPresent() && nearestHerobrine(player, radius) != null;
    }

    /** HEROBRINE_BRIDGE_GLIMPSE: Alex appears beside the Herobrine nearest to the player, briefly. */
    public static ControllerResult tryTriggerNearPlayer(ServerPlayer player, int radius) {
        // Each failure has its own code, so callers can tell a missing mod, an empty area and a
        // refused spawn apart.
        if (!isHerobrineModPresent()) {
            return ControllerResult.failure("HEROBRINE_NOT_INSTALLED");
        }
        Entity herobrine = nearestHerobrine(player, radius);
        if (herobrine == null) {
            return ControllerResult.failure("NO_HEROBRINE_NEARBY");
        }
        // Passing false makes this Alex a glimpse, so the tick handler removes her after
        // GLIMPSE_TICKS.
        return summonPoppyAlex(player.m_284548_(), herobrine, false)
                ? ControllerResult.success() : ControllerResult.failure("ALEX_SPAWN_FAILED");
    }

    /** Alex with a poppy, standing beside Herobrine; a non-persistent one is gone after a glimpse. */
    public static boolean summonPoppyAlex(ServerLevel level, Entity herobrine, boolean persistent) {
        // A null from spawnAlex returns false before any item or timer is set, so both are only
        // applied to an Alex that is in the level.
        LivingEntity alex = spawnAlex(level, herobrine.m_20183_().m_122029_(), herobrine);
        if (alex == null) {
            return false;
        }
        alex.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_41940_));
        // Only non-persistent Alexes are timed. For example, an entry put with 100 is discarded at
        // the end of the 100th server tick after this call.
        if (!persistent) {
            GLIMPSES.put(alex.m_20148_(), GLIMPSE_TICKS);
        }
        AlexHorrorMod.LOGGER.info("[Herobrine] Poppy Alex beside Herobrine at {}", herobrine.m_20183_());
        return true;
    }

    /** Alex standing a few blocks from Herobrine, watching the nearest player. */
    public static boolean summonStalkerAlex(ServerLevel level, Entity herobrine) {
        // The height comes from the heightmap at the offset column. No timer is registered, so
        // this Alex stays.
        BlockPos spot = OtherModEntities.ground(level, herobrine.m_146903_() - STALKER_DISTANCE, herobrine.m_146907_());
        LivingEntity alex = spawnAlex(level, spot, herobrine);
        if (alex == null) {
            return false;
        }
        AlexHorrorMod.LOGGER.info("[Herobrine] Stalker Alex near Herobrine at {}", spot);
        return true;
    }

    /**
     * Builds Alex and centres her on pos. She faces the player the level returns for near within
     * 64.0, or near itself when none is returned. Returns null if creation fails or the level
     * refuses her, so callers only ever act on an Alex that entered the world.
     */
    @Nullable
    private static LivingEntity spawnAlex(ServerLevel level, BlockPos pos, Entity near) {
        LivingEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return null;
        }
        Player watched = level.m_45930_(near, 64.0D);
        Entity facing = watched != null ? watched : near;
        // atan2 of the z and x offsets from the block centre gives a heading from the +x axis, and
        // subtracting 90 turns it into yaw. Example: a target 10 blocks along +x gives atan2(0,
        // 10) = 0 degrees, so the yaw is -90.
        float yaw = (float) Math.toDegrees(Math.atan2(facing.m_20189_() - pos.m_123343_() - 0.5D,
                facing.m_20185_() - pos.m_123341_() - 0.5D)) - 90.0F;
        // The 0.5 offsets put her at the same block centre the yaw above was measured from.
        alex.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0.0F);
        return level.m_7967_(alex) ? alex : null;
    }

    /**
     * Among the entities that match isHerobrine inside a box made from the player's bounds and
     * radius, returns the one with the smallest distance value to the player, or null if there are
     * none.
     */
    @Nullable
    private static Entity nearestHerobrine(ServerPlayer player, int radius) {
        return player.m_9236_().m_6249_(player, player.m_20191_().m_82400_(radius), HerobrineBridge::isHerobrine)
                .stream()
                .min((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player)))
                .orElse(null);
    }

    /**
     * Only the END phase counts, so each server tick lowers every entry once. The isEmpty check
     * skips all work while no glimpse is pending.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || GLIMPSES.isEmpty()) {
            return;
        }
        // Counts are lowered before the removal pass, so an entry reaches 0 and is removed in the
        // same tick.
        GLIMPSES.replaceAll((id, left) -> left - 1);
        GLIMPSES.entrySet().removeIf(entry -> {
            if (entry.getValue() > 0) {
                return false;
            }
            // Every level is searched, so Alex is removed wherever she now is. If she is already
            // gone, nothing is discarded but the entry is still dropped.
            OtherModEntities.discard(event.getServer(), java.util.List.of(entry.getKey()));
            return true;
        });
    }
}
