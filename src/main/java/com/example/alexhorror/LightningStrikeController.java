package com.example.alexhorror;

import com.example.alexhorror.sign.LightningSign;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LightningStrikeController {
    private static final int CHECK_INTERVAL_TICKS = 12000; // 10 phút = 20 ticks/giây * 60 giây * 10 phút

    /**
     * At 5% per 10-minute check this fires on average once per 20 checks, about 200 minutes of
     * server ticks.
     */
    private static final float TRIGGER_CHANCE = 0.05f;

    private static final int MIN_DISTANCE = 8;
    private static final int MAX_DISTANCE = 24;

    private static final int UNDERGROUND_Y = 60; // Độ sâu để coi là trong hang

    /**
     * Shared by all players, and it only counts while LIGHTNING is enabled, so disabling it pauses
     * the count without resetting it.
     */
    private static int tickCounter = 0;

    // ---------------------
    // Auto trigger tick
    // ---------------------
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the counter advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        if (!EventDirector.isAutonomousEventEnabled("LIGHTNING")) return;

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        // Reset before the chance roll, so a failed roll waits a whole new interval.
        tickCounter = 0;

        ServerLevel overworld = server.m_129783_();
        if (overworld.f_46441_.m_188501_() > TRIGGER_CHANCE) return;

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;

        // Filter players who are valid for event (not in creative/spectator mode, in overworld)
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (!player.m_5833_() && !player.m_7500_() &&
                player.m_9236_().m_46472_().equals(Level.f_46428_)) {
                validPlayers.add(player);
            }
        }

        if (validPlayers.isEmpty()) return;

        // Random select ONE player from valid players
        ServerPlayer target = validPlayers.get(overworld.f_46441_.m_188503_(validPlayers.size()));
        // Any exception from the event is dropped so it never leaves the server tick handler.
        try {
            triggerLightningEvent(target);
        } catch (Exception ignored) {}
    }

    // ---------------------
    // Trigger event (strike or ambience)
    // ---------------------
    public static void triggerLightningEvent(ServerPlayer player) {
        if (player == null || player.m_9236_() == null || !(player.m_9236_() instanceof ServerLevel)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        BlockPos playerPos = player.m_20183_();

        // Check if position is valid
        if (playerPos.m_123342_() < -64 || playerPos.m_123342_() > 320) {
            return;
        }

        // Ensure chunk is loaded before proceeding
        if (!level.m_46749_(playerPos)) {
            try {
                level.m_46865_(playerPos);
            } catch (Exception e) {
                return;
            }
        }

        // --- Nếu player đang ở dưới giá trị hang ---
        if (playerPos.m_123342_() < UNDERGROUND_Y) {
            // Chỉ phát âm thanh sấm vang
            playCaveThunderSounds(player, level);
            return;
        }

        // --- Nếu player ở trên mặt đất, tiếp tục spawn tia sét ---
        spawnLightningNearby(player, level);
    }

    // ---------------------
    // Hàm phát âm thanh sấm trong hang
    // ---------------------
    private static void playCaveThunderSounds(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos = player.m_20183_();

        // Ensure chunk is loaded
        if (!level.m_46749_(playerPos)) {
            try {
                level.m_46865_(playerPos);
            } catch (Exception e) {
                return;
            }
        }

        // Âm thanh sét chính - tấn công vào mặt đất trên đầu người chơi
        // Tìm vị trí mặt đất phía trên người chơi
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, playerPos.m_123341_(), playerPos.m_123343_());
        // If the height found is below the player or above 320, the sound goes 20 blocks up
        // instead; a player at y 30 hears it at y 50.
        if (surfaceY < playerPos.m_123342_() || surfaceY > 320) {
            surfaceY = playerPos.m_123342_() + 20; // Mặc định thì +20 block phía trên
        }

        BlockPos soundPos = new BlockPos(playerPos.m_123341_(), surfaceY, playerPos.m_123343_());

        // Ensure sound position chunk is loaded
        if (!level.m_46749_(soundPos)) {
            try {
                level.m_46865_(soundPos);
            } catch (Exception e) {
                // Use player position as fallback if surface position fails
                soundPos = playerPos;
            }
        }

        // Âm thanh sét chính
        level.m_5594_(null, soundPos, SoundEvents.f_12090_, SoundSource.WEATHER, 2.0F, 1.0F);

        // Âm sét kêu rì rì, vang trong hang - cũng rung ở vị trí người chơi
        level.m_5594_(null, playerPos, SoundEvents.f_12089_, SoundSource.WEATHER, 0.5f, 0.8f);
    }

    // ---------------------
    // Spawn tia sét gần player
    // ---------------------
    private static void spawnLightningNearby(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos = player.m_20183_();

        // Spawn tia sét gần player
        int distance = MIN_DISTANCE + level.f_46441_.m_188503_(MAX_DISTANCE - MIN_DISTANCE + 1);
        double angle = level.f_46441_.m_188500_() * 2 * Math.PI;

        // The cast truncates toward zero, so the real offset can fall short. For example, distance
        // 8 at 45 degrees gives 5.66, which becomes 5 on each axis, about 7.1 blocks.
        int offsetX = (int) (Math.cos(angle) * distance);
        int offsetZ = (int) (Math.sin(angle) * distance);

        BlockPos strikePos = playerPos.m_7918_(offsetX, 0, offsetZ);

        // Ensure chunk is loaded before getting height
        if (!level.m_46749_(strikePos)) {
            try {
                level.m_46865_(strikePos);
            } catch (Exception e) {
                return; // Skip if chunk can't be loaded
            }
        }

        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, strikePos.m_123341_(), strikePos.m_123343_());

        // An out-of-range height falls back to the player's own y.
        if (groundY < -64 || groundY > 320) {
            groundY = playerPos.m_123342_();
        }

        BlockPos finalStrikePos = new BlockPos(strikePos.m_123341_(), groundY, strikePos.m_123343_());

        // Ensure final strike position is also loaded
        if (!level.m_46749_(finalStrikePos)) {
            try {
                level.m_46865_(finalStrikePos);
            } catch (Exception e) {
                return;
            }
        }

        LightningBolt lightning = (LightningBolt) EntityType.f_20465_.m_20615_(level);
        if (lightning != null) {
            lightning.m_20219_(Vec3.m_82539_(finalStrikePos));
            lightning.m_20874_(level.f_46441_.m_188501_() < 0.7f);
            if (level.m_7967_(lightning)) {
                // The sign only follows a bolt the level actually accepted.
                LightningSign.afterStrike(player, finalStrikePos);
            }
        }
    }

    /**
     * This skips the interval, the chance roll, the mode and dimension filters and the LIGHTNING
     * switch. Success means only that the event was attempted, since its early returns are not
     * reported.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (!(player.m_9236_() instanceof ServerLevel)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        triggerLightningEvent(player);
        return ControllerResult.success();
    }
}
