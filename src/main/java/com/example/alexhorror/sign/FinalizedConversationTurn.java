package com.example.alexhorror.sign;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** One finished thing a player said: chat lines or voice clips merged until the speaker went quiet. */
public record FinalizedConversationTurn(
        long turnId,
        UUID speakerId,
        Source source,
        List<String> fragments,
        List<UUID> fragmentIds,
        String combinedText,
        double confidence,
        long startedAtMs,
        long endedAtMs) {

    public enum Source {
        CHAT,
        VOICE
    }

    /**
     * Turn ids start at 1 and rise within one JVM run. The static counter starts again at 1 after
     * a restart.
     */
    private static final AtomicLong NEXT_TURN_ID = new AtomicLong(1L);

    static long nextTurnId() {
        return NEXT_TURN_ID.getAndIncrement();
    }
}
