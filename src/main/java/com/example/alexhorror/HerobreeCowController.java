/*
 * Spawns one tagged cow beside a group of at least three ordinary cows near an Overworld player,
 * and keeps it turned toward that player until they come close, die, log out, change level, or
 * 2400 ticks pass. forceTrigger checks the player, picks a spot with findSpotAmong, spawns the cow
 * and records a Sighting in ACTIVE under the player's UUID. onServerTick walks ACTIVE at the end
 * of every server tick, advancing each sighting and removing the cow and the entry once it ends.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Herobree Cow - a cow with Herobrine's eyes stands among the player's cows and stares at them.
 * It is gone when the player comes close.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HerobreeCowController {
    /**
     * forceTrigger's cow search skips cows with this tag, so a Herobree cow never counts toward
     * the farm and never serves as an anchor for a new spot.
     */
    public static final String TAG_HEROBREE_COW = "alexhorror_herobree_cow";

    /**
     * Amount added to each side of the player's bounding box when counting cows, so the search
     * region is a box and its corners reach further than 32 blocks.
     */
    private static final double FARM_RADIUS = 32.0;
    private static final int MIN_FARM_COWS = 3;
    /**
     * Compared as a squared distance, so 6 becomes 36; findSpotAmong doubles that to 72, which
     * keeps spawn spots more than about 8.5 blocks away so the cow doesn't vanish on its first
     * tick.
     */
    private static final double VANISH_DISTANCE = 6.0;
    /**
     * Counted by onServerTick; at 20 ticks per second this is two minutes.
     */
    private static final int MAX_TICKS = 2400;
    /**
     * Keyed by player UUID, and forceTrigger refuses a second trigger, so each player has at most
     * one sighting at a time.
     */
    private static final Map<UUID, Sighting> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HerobreeCowController() {
    }

    /**
     * Checks run in this order: null player, already active, not in the Overworld, too few cows,
     * no spot. Any failure returns its reason code before a cow exists.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");

        ServerLevel level = player.m_284548_();
        // Only living cows without the Herobree tag are counted.
        List<Cow> cows = level.m_6443_(Cow.class, player.m_20191_().m_82400_(FARM_RADIUS),
                cow -> cow.m_6084_() && !cow.m_19880_().contains(TAG_HEROBREE_COW));
        if (cows.size() < MIN_FARM_COWS) {
            AlexHorrorMod.LOGGER.info("[HerobreeCow] no_cow_farm player={} cows={}", player.m_6302_(), cows.size());
            return ControllerResult.failure("NO_COW_FARM");
        }
        // findSpotAmong sorts this list in place; the list is not used afterwards except for its
        // size in the log.
        BlockPos spot = findSpotAmong(level, player, cows);
        if (spot == null) return ControllerResult.failure("INVALID_SPAWN");

        // The cow is created detached, configured below, and only then added to the level by
        // m_7967_.
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) return ControllerResult.failure("CREATE_FAILED");
        cow.m_20035_(spot, 0.0F, 0.0F);
        cow.m_20049_(TAG_HEROBREE_COW);
        cow.m_21557_(true);
        cow.m_20331_(true);
        cow.m_21530_();
        // A turn limit of 360 degrees in both axes points the cow at the player in a single call,
        // so it is already staring when it appears.
        cow.m_21391_(player, 360.0F, 360.0F);
        level.m_7967_(cow);
        // Only the cow's UUID is kept, and the tick handler looks the cow up again on every tick.
        ACTIVE.put(player.m_20148_(), new Sighting(cow.m_20148_()));
        AlexHorrorMod.LOGGER.info("[HerobreeCow] spawned player={} at={} farmCows={}", player.m_6302_(), spot, cows.size());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        // An explicit iterator lets finished entries be removed while the map is being walked.
        Iterator<Map.Entry<UUID, Sighting>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Sighting> entry = iterator.next();
            Sighting sighting = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // The cow is looked up in the level returned by m_129783_, not in the player's level.
            // If it is not found there, the entry is dropped and nothing is discarded.
            Entity entity = server.m_129783_().m_8791_(sighting.cowId);
            if (!(entity instanceof Cow cow)) {
                iterator.remove();
                continue;
            }
            // A missing player, or one in another level than the cow, ends the sighting quietly,
            // with no sound and no log line.
            if (player == null || player.m_284548_() != cow.m_9236_()) {
                cow.m_146870_();
                iterator.remove();
                continue;
            }
            sighting.ticks++;
            // For example, a player 5 blocks away gives 25, which is at most 36, so the player
            // counts as close.
            boolean close = cow.m_20280_(player) <= VANISH_DISTANCE * VANISH_DISTANCE;
            // Staring continues only while all three conditions hold. If any one fails, control
            // falls through to the removal below; a player who dies at tick 100 ends it with
            // approached=false.
            if (player.m_6084_() && !close && sighting.ticks < MAX_TICKS) {
                cow.m_21391_(player, 360.0F, 360.0F);
                continue;
            }
            // The glitch sound plays only when the sighting ends because the player came close,
            // not on death or timeout. It plays at the cow's position with a null player argument.
            if (close) {
                player.m_284548_().m_6263_(null, cow.m_20185_(), cow.m_20186_(), cow.m_20189_(),
                        ModSounds.GLITCH_EFFECT.get(), SoundSource.HOSTILE, 0.8F, 1.0F);
            }
            AlexHorrorMod.LOGGER.info("[HerobreeCow] vanished player={} approached={} ticks={}", player.m_6302_(), close, sighting.ticks);
            cow.m_146870_();
            iterator.remove();
        }
    }

    /** A free spot next to one of the cows, the one furthest from the player first. */
    private static BlockPos findSpotAmong(ServerLevel level, ServerPlayer player, List<Cow> cows) {
        // Descending squared distance tries the cow farthest from the player first, so the new cow
        // tends to appear at the back of the herd.
        cows.sort((a, b) -> Double.compare(b.m_20280_(player), a.m_20280_(player)));
        for (Cow other : cows) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Each candidate is two blocks out from a cow in one of the four horizontal
                // directions. It must be standable and have a squared distance to the player's
                // block above 72.
                BlockPos candidate = other.m_20183_().m_5484_(direction, 2);
                if (SpawnValidation.isStandableSpawnPos(level, candidate)
                        && candidate.m_123331_(player.m_20183_()) > VANISH_DISTANCE * VANISH_DISTANCE * 2) {
                    return candidate;
                }
            }
        }
        // A null result here means no cow had a usable neighbour block, which forceTrigger reports
        // as INVALID_SPAWN.
        return null;
    }

    /**
     * Mutable per-player state: the cow's UUID and a tick count, which only onServerTick advances.
     */
    private static final class Sighting {
        private final UUID cowId;
        private int ticks;

        private Sighting(UUID cowId) {
            this.cowId = cowId;
        }
    }
}
