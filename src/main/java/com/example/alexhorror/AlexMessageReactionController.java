/*
 * Plays a quiet breathing sound behind a player when a finalized conversation turn is classified
 * as a direct invocation of Alex. The reaction is rate-limited per player by wall-clock time. The
 * caller supplies the turn and the policy decision; any other classification, or any null
 * argument, does nothing.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexConversationIntentPolicy;
import com.example.alexhorror.sign.FinalizedConversationTurn;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Alex reacts at once when a player calls her name: a breath just behind the player's head,
 * before her sign answers. At most once per player every few minutes.
 */
public final class AlexMessageReactionController {

    /**
     * Five minutes in milliseconds.
     */
    private static final long COOLDOWN_MS = 300_000L;
    private static final Map<UUID, Long> LAST_REACTION_AT_MS = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private AlexMessageReactionController() {
    }

    public static void onFinalizedTurn(ServerPlayer player, FinalizedConversationTurn turn,
                                       AlexConversationIntentPolicy.Decision decision) {
        if (player == null || turn == null || decision == null
                || decision.classification() != AlexConversationIntentPolicy.Classification.DIRECT_INVOCATION) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        Long last = LAST_REACTION_AT_MS.get(player.m_20148_());
        // A reaction at 0 ms blocks further ones until 300000 ms. The time is recorded only on
        // calls that go on to play the sound.
        if (last != null && nowMs - last < COOLDOWN_MS) {
            return;
        }
        LAST_REACTION_AT_MS.put(player.m_20148_(), nowMs);
        Vec3 look = player.m_20154_();
        // The sound is placed 1.5 blocks opposite the horizontal look direction and 1 block above
        // the player's position.
        player.m_9236_().m_6263_(null,
                player.m_20185_() - look.f_82479_ * 1.5D, player.m_20186_() + 1.0D, player.m_20189_() - look.f_82481_ * 1.5D,
                ModSounds.ALEX_BREATHING.get(), SoundSource.HOSTILE, 0.6F, 1.0F);
        AlexHorrorMod.LOGGER.info("[AlexMessageReaction] player={} turnId={} reason={} reaction=breath_behind",
                player.m_6302_(), turn.turnId(), decision.reasonCode());
    }
}
