/*
 * Starts the shared host with a host UUID property set to CaseOh.ID, then checks that a chat line
 * mentioning "mod" makes the CaseOh logic place its modpack sign.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Case Oh, known by his profile id, gets signs of his own. */
class CaseOhTest extends HostTest {
    @BeforeAll
    static void startGame() {
        // The property is set just before startGame and cleared right after it, so only this
        // class's game start sees it. Later test classes running in the same JVM start without it.
        System.setProperty("alexhorror.host.uuid", CaseOh.ID.toString());
        HostTest.startGame();
        System.clearProperty("alexhorror.host.uuid");
    }

    @Test
    void sayingModIsCorrectedWithTheModpackSign() {
        // The position and facing are fixed first so that the sign's placement is repeatable. The
        // expected sign text joins its lines with " / ".
        String out = type("/tp 700 65 0", "look 0", "this mod is so good");
        assertTrue(out.contains("[CaseOh] modpack sign placed") && out.contains(": this is a / mod pack not / a mod silly"), out);
    }
}
