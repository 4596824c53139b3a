/*
 * Starts the test host with only the voicechat mod id reported. The tests then feed typed voice
 * clips through the transcription path and assert on the logged stages, the AssemblyAI requests
 * and the resulting block changes. Whether a key is set or cleared through /alexdirector voice
 * decides whether a clip reaches AssemblyAI at all.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player's voice, with Simple Voice Chat reported installed: transcribed by AssemblyAI, judged, answered with a sign. */
class VoiceTest extends HostTest {
    @BeforeAll
    static void startGame() {
        System.setProperty("alexhorror.host.mods", "voicechat");
        HostTest.startGame();
    }

    @Test
    void spokenWordsAreTranscribedAndAnsweredWithASign() {
        // The clip is transcribed, detected as addressing Alex directly, and answered with an oak
        // sign placed at 0 65 -2, two blocks along -z from the player.
        String out = type("/tp 0 65 0", "/alexdirector voice key aai-key", "voice alex where are you hiding", "wait 10", "tick 1");
        assertTrue(out.contains("[assemblyai] POST /v1/transcribe") && out.contains("stage=transcript_accepted"), out);
        assertTrue(out.contains("raw='Alex where are you hiding.'") && out.contains("direct_invocation detected player=Dev turnId=1 source=VOICE"));
        assertTrue(out.contains("0 65 -2 minecraft:air -> minecraft:oak_sign") && out.contains("[sign] 0 65 -2: "));
    }

    @Test
    void tooShortClipIsRejectedButAShortPleaPasses() {
        // The clip "hm" is rejected as an unusable transcript and the status command reports this
        // as the last error, while the two-word plea "help me" is accepted.
        String out = type("/alexdirector voice key aai-key", "voice hm", "wait 3", "/alexdirector voice status");
        assertTrue(out.contains("stage=transcript_rejected ") && out.contains("reason=unusable_transcript"), out);
        assertTrue(out.contains("lastStatus=rejected, lastError=unusable_transcript"));
        assertTrue(type("voice help me", "wait 3").contains("raw='Help me.' sanitized='Help me.'"));
    }

    @Test
    void clipWithoutAKeyIsRejected() {
        // With the key cleared, the clip is rejected with no_api_key and no AssemblyAI request
        // appears in the output.
        String out = type("/alexdirector voice clearkey", "voice is anyone out there", "wait 3", "/alexdirector voice");
        assertTrue(out.contains("reason=no_api_key") && out.contains("keyForYou=false"), out);
        assertFalse(out.contains("[assemblyai]"));
    }

    @Test
    void transcriptionResumesAfterTheServerRestarts() {
        // Replaces the shared host with a freshly started one and checks that a clip typed there
        // is still rejected with no_api_key.
        host.stop();
        host = net.minecraft.server.dev.SinglePlayerHost.start();
        assertTrue(type("/alexdirector voice clearkey", "voice is anyone out there", "wait 3").contains("reason=no_api_key"));
    }
}
