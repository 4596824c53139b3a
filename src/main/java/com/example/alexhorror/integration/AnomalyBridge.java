package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;

import java.util.OptionalLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/**
 * The point of contact with The Anomaly (anomaly_rephased), reached only through the mod list and
 * the entity registry.
 */
public final class AnomalyBridge {
    public static final String MOD_ID = "anomaly_rephased";
    /** The Anomaly that hunts in the dark. */
    public static final String HUNT_SHADOW = "anomaly_rephased:a_hunt_shadow";
    /** The Anomaly's first phase begins on the world's first day. */
    private static final long PHASE_ONE_DAY = 0L;
    /**
     * Values at or below 7 from the level's light query count as dark.
     */
    private static final int DARK_LIGHT_LEVEL = 7;
    /**
     * After 24 failed tries findSpot gives null and the scene fails.
     */
    private static final int SPOT_ATTEMPTS = 24;

    private AnomalyBridge() {}

    public static boolean isInstalled() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /** The day The Anomaly's first phase began, or empty where The Anomaly is not installed. */
    public static OptionalLong phaseOneDay() {
        // Always day 0 while The Anomaly is installed.
        return isInstalled() ? OptionalLong.of(PHASE_ONE_DAY) : OptionalLong.empty();
    }

    /**
     * The dark scene: an Anomaly appears in a dark spot within radius of the player. With force the
     * spot need not be dark.
     */
    public static ControllerResult debugTriggerNearPlayer(ServerPlayer player, int radius, boolean force) {
        // The install check comes first, so a missing mod reports that rather than a missing
        // entity.
        if (!isInstalled()) {
            return ControllerResult.failure("ANOMALY_NOT_INSTALLED");
        }
        if (!OtherModEntities.isRegistered(HUNT_SHADOW)) {
            return ControllerResult.failure("ANOMALY_ENTITY_MISSING (" + HUNT_SHADOW + ")");
        }
        ServerLevel level = player.m_284548_();
        BlockPos spot = findSpot(level, player, radius, force);
        if (spot == null) {
            // Only a non-forced search suggests force, since a forced one fails only when no spot
            // is found at all.
            return ControllerResult.failure(force ? "NO_SPOT" : "NO_DARK_SPOT (try force)");
        }
        Entity anomaly = OtherModEntities.spawn(level, HUNT_SHADOW, spot, player);
        if (anomaly == null) {
            return ControllerResult.failure("SPAWN_FAILED");
        }
        AlexHorrorMod.LOGGER.info("[Anomaly] Dark scene for {} at {}", player.m_6302_(), spot);
        return ControllerResult.success();
    }

    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, int radius, boolean force) {
        for (int i = 0; i < SPOT_ATTEMPTS; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // With a random fraction from 0 to 1, the spot lands between half and the full radius
            // out: a radius of 16 gives 8 to 16 blocks.
            double distance = radius * (0.5D + level.f_46441_.m_188500_() * 0.5D);
            BlockPos spot = OtherModEntities.ground(level,
                    (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance),
                    (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance));
            // With force the first spot is taken. If the middle check passes, any spot is taken
            // without the light test.
            if (force || level.m_46462_() || level.m_46803_(spot) <= DARK_LIGHT_LEVEL) {
                return spot;
            }
        }
        return null;
    }
}
