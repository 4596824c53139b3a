/*
 * Runs a rare scare that spawns the Alex entity a few blocks behind an isolated underground player
 * and plays a sound there. A server tick counter runs checkPlayer for every player each 3000 ticks
 * while the BEHIND_YOU event is enabled. Each check passes cave, nearby-block and isolation gates,
 * then rolls against that player's percentage chance. The chance sits in a static map keyed by
 * UUID. It is loaded from persistent player data, drops after each trigger, returns to base on a
 * dimension change, and is written back on trigger, reset and logout.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BehindYouController {
    /**
     * Server ticks between checks, about two and a half minutes at the normal 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 3000;
    /**
     * Starting chance in percent, compared against a roll in [0, 100).
     */
    private static final int BASE_CHANCE_PERCENT = 2;
    /**
     * Taken off per trigger: starting from 2, the fourth trigger reaches 0, and after that
     * checkPlayer returns before rolling.
     */
    private static final double CHANCE_DECREASE = 0.5;

    private static final int MIN_UNDERGROUND_Y = 60;
    private static final double MIN_SPAWN_DISTANCE = 3.0;
    private static final double MAX_SPAWN_DISTANCE = 5.0;
    private static final double ISOLATION_RADIUS = 32.0;

    private static final String NBT_BEHIND_CHANCE = "alexhorror_behind_chance";

    /**
     * Per-player state shared by the tick, login, logout and reset paths; logout removes the
     * entry.
     */
    private static final Map<UUID, PlayerBehindData> playerData = new HashMap<>();
    /**
     * One counter for the whole server, so every player is checked on the same tick.
     */
    private static int tickCounter = 0;

    /**
     * Keeps the chance together with the dimension it belongs to, so moving to another dimension
     * can reset it.
     */
    private static class PlayerBehindData {
        double chancePercent = BASE_CHANCE_PERCENT;
        String lastWorldId;

        PlayerBehindData(String worldId) {
            this.lastWorldId = worldId;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the counter advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;
        // While the event is disabled the counter does not advance, so it resumes where it stopped
        // when the event is enabled again.
        if (!EventDirector.isAutonomousEventEnabled("BEHIND_YOU")) return;

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().f_46443_) continue;
            checkPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        loadPlayerData(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Saved before removal so the chance outlasts the logout.
        savePlayerData(player);
        playerData.remove(player.m_20148_());
    }

    private static void checkPlayer(ServerPlayer player) {
        if (player.m_5833_() || player.m_7500_()) return;

        ServerLevel level = player.m_284548_();
        UUID playerId = player.m_20148_();
        String worldId = level.m_46472_().m_135782_().toString();

        PlayerBehindData data = playerData.computeIfAbsent(playerId, id -> {
            PlayerBehindData newData = new PlayerBehindData(worldId);
            loadPlayerData(player);
            return playerData.getOrDefault(playerId, newData);
        });

        // The stored dimension id is compared with the current one; any change restores the base
        // chance.
        if (!worldId.equals(data.lastWorldId)) {
            data.chancePercent = BASE_CHANCE_PERCENT;
            data.lastWorldId = worldId;
        }

        // An exhausted chance skips all world checks.
        if (data.chancePercent <= 0) return;

        if (!isInCave(player)) return;
        if (!hasNearbyStone(player)) return;
        if (!isPlayerIsolated(player)) return;

        // With a chance of 1.5, only rolls below 1.5 trigger, which is about 1.5% of checks that
        // pass the gates.
        double roll = level.f_46441_.m_188500_() * 100.0;
        if (roll >= data.chancePercent) return;

        // The returned result is not inspected, so the chance drops even when the spawn reports a
        // failure.
        triggerBehindYou(player);

        data.chancePercent -= CHANCE_DECREASE;
        if (data.chancePercent < 0) data.chancePercent = 0;

        savePlayerData(player);
    }

    private static boolean isPlayerIsolated(ServerPlayer player) {
        return AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS);
    }

    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int y = pos.m_123342_();
        Level level = player.m_9236_();

        // Only heights below 60 qualify, and the shared column scan must also find natural ground
        // overhead.
        if (y >= MIN_UNDERGROUND_Y) return false;
        return AlexWorldContext.isUnderground(level, pos);
    }

    /**
     * Scans a 7×4×7 box, three blocks out on each side and from one below the feet to two above.
     * It skips unloaded positions and returns on the first of six listed blocks.
     */
    private static boolean hasNearbyStone(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        Level level = player.m_9236_();
        int radius = 3;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = pos.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(checkPos)) continue;
                    BlockState state = level.m_8055_(checkPos);
                    if (state.m_60713_(Blocks.f_50069_) ||
                        state.m_60713_(Blocks.f_152550_) ||
                        state.m_60713_(Blocks.f_50228_) ||
                        state.m_60713_(Blocks.f_50334_) ||
                        state.m_60713_(Blocks.f_50122_) ||
                        state.m_60713_(Blocks.f_152496_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Public, so other code can call it directly and bypass the chance and the gates. Problems
     * come back as failure codes.
     */
    public static ControllerResult triggerBehindYou(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 playerPos = player.m_20182_();

        Vec3 lookDir = player.m_20154_();
        // The look vector is reversed with its vertical part dropped and then normalized, so
        // looking up or down does not shorten the distance.
        Vec3 behindDir = new Vec3(-lookDir.f_82479_, 0, -lookDir.f_82481_).m_82541_();

        // Distance is uniform in [3, 5); a random value of 0.5 gives 4 blocks.
        double distance = MIN_SPAWN_DISTANCE + level.f_46441_.m_188500_() * (MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE);
        Vec3 spawnPos = playerPos.m_82549_(behindDir.m_82490_(distance));
        // The int casts truncate toward zero, so x = -2.3 becomes -2.
        BlockPos spawnBlock = findValidSpawnPos(level, new BlockPos((int) spawnPos.f_82479_, (int) spawnPos.f_82480_, (int) spawnPos.f_82481_));

        if (spawnBlock == null) {
            // With no standable spot within two blocks vertically, falls back to the player's own
            // height in that column, which the checks below may still reject.
            spawnBlock = new BlockPos((int) spawnPos.f_82479_, (int) playerPos.f_82480_, (int) spawnPos.f_82481_);
        }

        // Both SpawnValidation checks must pass before any entity is created.
        if (!isSpawnPositionValid(level, spawnBlock) || !SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnBlock)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        if (!level.m_46749_(spawnBlock)) {
            level.m_46865_(spawnBlock);
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");

        // Centers the entity on the block and sets its yaw to the player's yaw plus 180 degrees,
        // with zero pitch.
        alex.m_7678_(spawnBlock.m_123341_() + 0.5, spawnBlock.m_123342_(), spawnBlock.m_123343_() + 0.5, player.m_146908_() + 180, 0);

        alex.setBehindYouMode(player);

        level.m_7967_(alex);

        // No player is excluded from the sound, which plays at volume 1.5 and pitch 1.0; the
        // observation is stamped with wall-clock milliseconds.
        level.m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(),
                ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
        AlexEventObservationService.recordBehindYouAudio(player, System.currentTimeMillis());

        return ControllerResult.success();
    }

    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

    /**
     * Tries five heights, from two below to two above, so the lowest standable one wins; returns
     * null when none fits.
     */
    private static BlockPos findValidSpawnPos(ServerLevel level, BlockPos start) {
        if (!level.m_46749_(start)) {
            // Loading the start chunk first lets positions in that chunk pass the loaded check
            // below.
            level.m_46865_(start);
        }
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos check = start.m_7918_(0, dy, 0);
            if (!level.m_46749_(check)) continue;
            if (canStandHere(level, check)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Standable means a floor below that is neither air nor replaceable, plus empty or replaceable
     * blocks at pos and above it, giving two blocks of headroom.
     */
    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        boolean hasFloor = !belowState.m_60795_() &&
                          !belowState.m_247087_();
        if (!hasFloor) return false;

        boolean space = (level.m_46859_(pos) ||
                        level.m_8055_(pos).m_247087_()) &&
                       (level.m_46859_(pos.m_7494_()) ||
                        level.m_8055_(pos.m_7494_()).m_247087_());
        return space;
    }

    private static void loadPlayerData(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // An entry is created only when a stored chance exists, bound to the current dimension;
        // otherwise the map is left alone.
        if (tag.m_128441_(NBT_BEHIND_CHANCE)) {
            double chance = tag.m_128459_(NBT_BEHIND_CHANCE);
            String worldId = player.m_284548_().m_46472_().m_135782_().toString();
            PlayerBehindData data = new PlayerBehindData(worldId);
            data.chancePercent = chance;
            playerData.put(player.m_20148_(), data);
        }
    }

    private static void savePlayerData(ServerPlayer player) {
        PlayerBehindData data = playerData.get(player.m_20148_());
        // Does nothing for a player without an entry; otherwise it stores the chance and also sets
        // the alexhorror_dirty flag.
        if (data != null) {
            CompoundTag tag = player.getPersistentData();
            tag.m_128347_(NBT_BEHIND_CHANCE, data.chancePercent);
            player.getPersistentData().m_128379_("alexhorror_dirty", true);
        }
    }

    public static void resetPlayerChance(ServerPlayer player) {
        PlayerBehindData data = playerData.get(player.m_20148_());
        // Has no effect unless the player already has an entry.
        if (data != null) {
            data.chancePercent = BASE_CHANCE_PERCENT;
            savePlayerData(player);
        }
    }

    public static boolean debugIsPlayerIsolated(ServerPlayer player) {
        // Uses the 32-block distance check, not the box check that AlexWorldContext.summarize
        // uses.
        return isPlayerIsolated(player);
    }
}
