package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ServerScopedState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A "look behind you" or "dont turn around" sign waits for the player to turn around; when they
 * do, a second sign is already standing behind them.
 */
final class SignLookBehindFollowUp {

    interface Spawner {
        boolean spawn(ServerLevel level, ServerPlayer player, BlockPos playerPos, Direction facing,
                      SignController.SignEvent signEvent);
    }

    /** The player has this long to turn around. */
    private static final long WAIT_TICKS = 1_200L;

    private record Prompt(SignController.SignType type, Direction facingAtPlacement, BlockPos signPos, long placedTick) {
    }

    private static final Map<UUID, Prompt> PROMPTS = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private SignLookBehindFollowUp() {
    }

    static void registerIfPrompt(ServerLevel level, ServerPlayer player, SignController.SignEvent signEvent, BlockPos signPos) {
        if (player == null || signEvent == null || level.m_7654_() == null) {
            return;
        }
        SignController.SignType type = "look behind you".equals(signEvent.text1) ? SignController.SignType.LOOK_BEHIND_YOU
                : "dont turn around".equals(signEvent.text1) ? SignController.SignType.TURN_AROUND
                : null;
        if (type != null) {
            PROMPTS.put(player.m_20148_(), new Prompt(type, player.m_6350_(), signPos, level.m_7654_().m_129921_()));
        }
    }

    static void process(MinecraftServer server, Spawner spawner) {
        if (server == null || PROMPTS.isEmpty()) {
            return;
        }
        long now = server.m_129921_();
        for (Iterator<Map.Entry<UUID, Prompt>> it = PROMPTS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Prompt> entry = it.next();
            Prompt prompt = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || now - prompt.placedTick() > WAIT_TICKS) {
                it.remove();
                continue;
            }
            Direction facing = player.m_6350_();
            if (facing != prompt.facingAtPlacement().m_122424_() || !(player.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            it.remove();
            String text = prompt.type() == SignController.SignType.LOOK_BEHIND_YOU ? "too slow" : "i told you not to";
            boolean placed = spawner.spawn(level, player, player.m_20183_(), facing,
                    new SignController.SignEvent("look_behind_follow_up", 0L, SignController.TimeOfDay.ANY, true,
                            SignController.SignType.FIXED_MESSAGE, text, 0xFFFFFF, null, 0xFFFFFF));
            AlexHorrorMod.LOGGER.info("[SignLookBehind] player={} turned_around after={}t followUp='{}' placed={}",
                    player.m_6302_(), now - prompt.placedTick(), text, placed);
        }
    }
}
