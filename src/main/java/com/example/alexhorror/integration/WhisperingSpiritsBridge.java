/*
 * Spawns a ring of the Whispering Spirits entity around a player. This only happens when the mod
 * is loaded, its entity type is registered, and the player's position passes the level test behind
 * NOT_IN_OPEN_AREA. Every ring spot is computed and checked before anything spawns, so the ring
 * appears whole or not at all. Each spirit goes through OtherModEntities.spawn with the player as
 * its facing target, which a Mob also targets.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * The point of contact with Whispering Spirits, reached only through the mod list and the entity
 * registry: a circle of its white-eyed spirits surrounds the player in an open field.
 */
public final class WhisperingSpiritsBridge {
    private static final String MOD_ID = "whisperingspirits";
    private static final String SPIRIT_ID = "whisperingspirits:whispering_spirit";
    /**
     * Eight spirits spaced 2π / 8 apart, so one every 45 degrees.
     */
    private static final int SPIRITS = 8;
    private static final int CIRCLE_RADIUS = 8;
    /** How far the ground under the circle may rise or fall from the player's feet. */
    private static final int MAX_STEP = 2;

    private WhisperingSpiritsBridge() {}

    public static boolean isWhisperingSpiritModPresent() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!isWhisperingSpiritModPresent()) {
            return ControllerResult.failure("WHISPERING_SPIRITS_NOT_INSTALLED");
        }
        // Checked apart from the mod list, so a loaded mod whose entity is not registered under
        // this name gets its own failure code instead of an empty ring.
        if (!OtherModEntities.isRegistered(SPIRIT_ID)) {
            return ControllerResult.failure("SPIRIT_ENTITY_MISSING (" + SPIRIT_ID + ")");
        }
        ServerLevel level = player.m_284548_();
        if (!level.m_45527_(player.m_20183_())) {
            return ControllerResult.failure("NOT_IN_OPEN_AREA");
        }
        List<BlockPos> circle = new ArrayList<>();
        for (int i = 0; i < SPIRITS; i++) {
            // Example: i = 2 gives angle π / 2, so cos is 0 and sin is 1, and the spot lies 8
            // blocks along z from the player.
            double angle = Math.PI * 2.0D * i / SPIRITS;
            BlockPos spot = OtherModEntities.ground(level,
                    (int) Math.floor(player.m_20185_() + Math.cos(angle) * CIRCLE_RADIUS),
                    (int) Math.floor(player.m_20189_() + Math.sin(angle) * CIRCLE_RADIUS));
            // A spot more than MAX_STEP blocks above or below the player's height, such as a drop
            // of 3, fails the whole ring, and so does a spot that fails the same level test as the
            // player.
            if (Math.abs(spot.m_123342_() - player.m_146904_()) > MAX_STEP || !level.m_45527_(spot)) {
                return ControllerResult.failure("NOT_IN_OPEN_AREA");
            }
            circle.add(spot);
        }
        // The return value of spawn is ignored, so a spirit the level refuses leaves a gap while
        // success is still reported.
        circle.forEach(spot -> OtherModEntities.spawn(level, SPIRIT_ID, spot, player));
        AlexHorrorMod.LOGGER.info("[Whispering Spirits] Circle of {} spirits around {}", SPIRITS, player.m_6302_());
        return ControllerResult.success();
    }
}
