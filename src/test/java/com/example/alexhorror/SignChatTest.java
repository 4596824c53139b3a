/*
 * Drives chat and sign commands as the player and checks the sign blocks and sign text that appear
 * in the console. Each test picks its own spot so that signs do not land on each other, and most
 * signs appear two blocks from the player at z -2. The key tests set a key, place a sign, then
 * clear the key and check that the authored line comes back. A key set for one player and a key
 * shared for the session are checked in separate tests.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;
import net.minecraft.server.dev.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alex answers chat with signs: authored lines, or the language model's once the player gives a Groq key. */
class SignChatTest extends HostTest {
    @BeforeAll
    static void startGame() {
        System.setProperty("alexhorror.host.groq", "true"); // the Groq stand-in answers with the key dev-groq-key ...
        System.setProperty("alexhorror.groq.apiKey", ""); // ... but the game has no key of its own
        HostTest.startGame();
    }

    @Test
    void chatToAlexIsAnsweredWithASign() {
        // Chat that names Alex is answered after a wait, with a sign placed at z -2.
        String out = type("/tp 0 65 0", "alex are you there", "wait 8", "tick 1");
        assertTrue(out.contains("0 65 -2 minecraft:air -> minecraft:oak_sign"), out);
        // Any one of these authored openings passes, since the line is chosen from several.
        assertTrue(Pattern.compile("\\[sign] 0 65 -2: (you called|i heard my|stop saying my|im here)").matcher(out).find(), out);
    }

    @Test
    void groqKeyGivesTheModelsLineAndClearingItTheAuthoredOne() {
        String out = type("/tp 100 65 0", "/alexllm key dev-groq-key", "/alexllm", "i buried my diamonds near my house", // "my" twice
                "/testsign type location_aware", "tick 1");
        // The model's line is split over three sign rows, which the output shows joined by " / ".
        assertTrue(out.contains("key for you=set") && out.contains(": buried my / diamonds near / my house"), out);
        Console.clear();
        out = type("/alexllm clearkey", "/alexllm", "/testsign type location_aware", "tick 1");
        assertTrue(out.contains("key for you=missing") && out.contains("A location_aware sign stands behind Dev."), out);
        // The authored sign must carry nothing of the model's earlier line.
        assertFalse(out.contains("diamonds"));
    }

    @Test
    void serverKeyIsSharedUntilCleared() {
        String out = type("/alexllm serverkey dev-groq-key", "/alexllm status");
        assertTrue(out.contains("Shared Groq key set for this session.") && out.contains("key for you=set, llm=groq model=llama-3.1-8b-instant key=set"), out);
        Console.clear();
        // Clearing the shared key turns both status fields to missing, since no per-player key is
        // set in this test.
        assertTrue(type("/alexllm clearserverkey", "/alexllm").contains("key for you=missing, llm=groq model=llama-3.1-8b-instant key=missing"));
    }

    @Test
    void blankAndLowSignalChatIsNotRemembered() {
        // Both the blank line and "lol" are dropped, leaving 0 messages remembered and no sign.
        String out = type("/tp 200 65 0", "/clearchat", "   ", "lol", "wait 2", "/chatinfo");
        assertTrue(out.contains("Dev: 0 message(s) remembered"), out);
        assertFalse(out.contains("[sign]"));
    }

    @Test
    void chatInfoCountsWhatWasSaidAndClearChatForgetsIt() {
        String out = type("/clearchat", "i found a cave full of iron", "/chatinfo", "/clearchat", "/chatinfo");
        assertTrue(out.contains("Dev: 1 message(s) remembered, listening=") && out.contains("Alex forgot 1 chat message(s) from Dev."));
        // Only the text after the forget message is searched, so the earlier count of 1 cannot
        // satisfy this check.
        assertTrue(out.substring(out.indexOf("Alex forgot")).contains("Dev: 0 message(s) remembered"));
    }

    @Test
    void runningFromAlexAtASprintMeetsASignAhead() {
        type("/tp 500 65 0", "/spawnalex", "sprint on", "look 180");
        // Four steps of 4 blocks along negative z, with 20 ticks after each, take the sprinting
        // player from z 0 to z -16.
        for (int i = 0; i < 4; i++) type("/tp ~ ~ ~-4", "tick 20");
        String out = type("sprint off", "look 0", "tick 1");
        // Facing forward again shows the sign placed ahead at z -24, eight blocks past the
        // player's last position.
        assertTrue(out.contains("trigger=fleeing") && out.contains("[sign] 500 65 -24: "), out);
    }

    @Test
    void testSignLeavesASignAndRejectsABadTypeOrPlayer() {
        String out = type("/tp 300 65 0", "/testsign", "tick 1");
        assertTrue(out.contains("Alex left a sign for Dev.") && out.contains("[sign] 300 65 -2: "), out);
        // The error lists the valid types, starting with fixed_message and chat_response.
        assertTrue(type("/testsign type bogus").contains("Unknown sign type 'bogus'. Types: [fixed_message, chat_response"));
        assertTrue(type("/testsign Nobody").contains("No player was found"));
    }
}
