/*
 * Starts the test host once with the Herobrine, Intense Horror, Exposure and The Deep Void mod ids
 * in the alexhorror.host.mods property. Each test then drives a scene by typing commands and
 * asserts on the combined text output. Each test teleports to its own x coordinate (0, 1000, 2000,
 * 3000 or 4000) before the checks that depend on position.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scene commands whose other mod is reported installed: Herobrine, Intense Horror, Exposure, The Deep Void. */
class OtherModScenesTest extends HostTest {
    @BeforeAll
    static void startGame() {
        System.setProperty("alexhorror.host.mods", "herobrine,intensehorror,exposure,the_deep_void");
        HostTest.startGame();
    }

    @Test
    void poppyAlexStandsBesideHerobrine() {
        // With no Herobrine near, the command reports none nearby. After one is summoned at 0 65
        // 10, Alex is added at 1 65 10, one block along x from him.
        assertTrue(type("/tp 0 65 0", "/alexpoppy").contains("No Herobrine nearby"));
        String out = type("/summon herobrine:herobrine ~ ~ ~10", "/alexpoppy");
        assertTrue(out.contains("added alexhorror:alex at 1 65 10") && out.contains("[Herobrine] Poppy Alex beside Herobrine at 0 65 10"));
    }

    @Test
    void stalkerAlexWatchesFromNearHerobrine() {
        // With Herobrine at 1000 65 10, the call with argument 8 reports no Herobrine nearby,
        // while the bare call adds Alex at 994 65 10, six blocks along x from him.
        String out = type("/tp 1000 65 0", "/summon herobrine:herobrine ~ ~ ~10", "/alexstalker 8", "/alexstalker");
        assertTrue(out.contains("No Herobrine nearby") && out.contains("added alexhorror:alex at 994 65 10"));
        assertTrue(out.contains("Stalker Alex spawned! She's watching you..."));
    }

    @Test
    void alexHandsOverAHorrorMonster() {
        // The command is typed twice, yet only one alexhorror:alex may appear in the output; the
        // horror is added at 2000 65 6, six blocks along z from the player.
        String out = type("/tp 2000 65 0", "look 0", "/alexsummonhorror", "/alexsummonhorror", "tick 40");
        assertTrue(out.contains("monster=intensehorror:horror at=2000 65 6") && out.contains("added intensehorror:horror at 2000 65 6"));
        assertTrue(out.contains("alexhorror:glitch_effect") && out.lines().filter(l -> l.contains("added alexhorror:alex")).count() == 1);
    }

    @Test
    void photosOfThePlayerHangAroundTheirBed() {
        // Runs before any spawnpoint is set, so it fails with NO_HOME.
        assertTrue(type("/testphotomemory").contains("Photo memory failed: NO_HOME"));
        // The stone wall at z 98 lies two blocks north of the spawn point 3100 65 100, so
        // hangPhotos reaches it from 3100 66 99 and hangs exactly one frame.
        String out = type("/tp 3000 65 0", "/spawnpoint 3100 65 100", "/fill 3098 65 98 3102 67 98 stone", "/testphotomemory", "wait 2");
        assertTrue(out.contains("[packet] PhotoMemoryCapturePacket -> client") && out.contains("[PhotoMemory] stored capture"));
        assertTrue(out.contains("added minecraft:item_frame at 3100 66 99") && out.contains("uploaded=true frames=1"));
        // Also checks that the frame's image is requested back from the server and drawn as a
        // shared dynamic texture; the full output is printed if this fails.
        assertTrue(out.contains("[packet] PhotoMemoryImageRequestPacket -> server") && out.contains("[frame] drew text alexhorror:dynamic/photo_memory/shared_"), out);
        // forceTrigger never issued this random id, so awaitsUpload rejects it and no image is
        // stored under it.
        java.util.UUID unissued = java.util.UUID.randomUUID();
        com.example.alexhorror.network.PhotoMemoryUploadPacket.sendToServer(unissued, new byte[] {1, 2, 3});
        assertTrue(com.example.alexhorror.network.PhotoMemoryUploadPacket.image(unissued) == null);
    }

    @Test
    void catKillerServesTimeInTheDeepVoid() {
        // The second /testcatpunish must fail while the first sentence runs, and 200 ticks of
        // serving show as served=10s.
        String out = type("/tp 4000 65 0", "/testcatpunish", "/testcatpunish", "tick 200", "/testcatpunish status");
        assertTrue(out.contains("Dev was sentenced for killing her cat.") && out.contains("[CatPunish] Dev taken to the_deep_void:deep_void"));
        assertTrue(out.contains("[packet] MoonEyesStatePacket -> client"));
        assertTrue(out.contains("Cat punishment failed") && out.contains("added alexhorror:white_eye_cat") && out.contains("in=the_deep_void:deep_void served=10s"));
        out = type("/testcatpunish release", "/testcatpunish status");
        assertTrue(out.contains("Dev was released.") && out.contains("[Cat punishment] strikes=1"));
        // After release the player must be back in server.m_129783_().
        assertTrue(host.player().m_9236_() == host.server().m_129783_());
    }
}
