/*
 * Runs each entity scene through its test command and checks the console's added and removed lines
 * together with the scene's own messages. Each test teleports to its own x, far from the others,
 * because all tests share one host and world. room builds a sealed stone box, so scenes that need
 * a hidden spot or an out-of-view spot find one. Where a test can provoke a failure, such as
 * daylight, open ground or a second start while a scene is active, it checks that failure first.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.alexhorror.entity.AlexEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The test commands that put Alex, the deformed things and the staring animals in front of the player. */
class EntityScenesTest extends HostTest {
    /** A closed room of stone around the player at x, 65, 0: nothing outside it can be seen. */
    static String room(int x) {
        // A 7x4x7 stone shell from x-3 to x+3, y 65 to 68 and z -3 to 3, then a 5x3x5 air core
        // inside it, leaving one-block walls and a roof at y 68. The player stands at the block
        // centre x.5, 0.5, facing yaw 0, which is +z.
        return type("/fill " + (x - 3) + " 65 -3 " + (x + 3) + " 68 3 stone", "/fill " + (x - 2) + " 65 -2 " + (x + 2) + " 67 2 air",
                "/tp " + x + ".5 65 0.5", "look 0");
    }

    @Test
    void spawnAlexWithFlint() {
        assertTrue(type("/tp 0 65 0", "/spawnalex flint").contains("added alexhorror:alex at 0 65 0"));
        boolean flint = false;
        // Over the entities the loop visits, any AlexEntity whose main-hand stack tests as flint
        // and steel sets the flag; |= keeps it true once it is set.
        for (var e : host.level().m_8583_()) flint |= e instanceof AlexEntity a && a.m_6844_(EquipmentSlot.MAINHAND).m_150930_(Items.FLINT_AND_STEEL);
        assertTrue(flint);
    }

    @Test
    void darkAlexStandsInFront() {
        // look 0 faces +z, so "in front" lands at 500 65 2, two blocks ahead.
        String out = type("/tp 500 65 0", "look 0", "/testdarkalex");
        assertTrue(out.contains("added alexhorror:alex at 500 65 2") && out.contains("Spawned static Dark Alex for texture verification."));
    }

    @Test
    void normalAndDarkAlexSideBySide() {
        String out = type("/tp 1000 65 0", "look 0", "/testalexcompare");
        // Normal and dark Alex stand three blocks apart, at x 998 and 1001, both three blocks
        // ahead at z 3.
        assertTrue(out.contains("added alexhorror:alex at 998 65 3") && out.contains("added alexhorror:alex at 1001 65 3"));
        assertTrue(out.contains("Spawned NORMAL and DARK Alex side-by-side."));
    }

    @Test
    void deformedAlexStandsFarOffInTheDarkUntilSeen() {
        // At noon there is no dark spot, so the sighting fails before the time is changed.
        assertTrue(type("/tp 3000 65 0", "look 0", "/time set noon", "/testdeformedalex").contains("Deformed Alex sighting failed: NO_DARK_SPOT"));
        // The second call, made while a sighting is active, fails with ALREADY_ACTIVE; during the
        // 40 ticks the player, facing +z, sees the figure 40 blocks ahead, which ends it with
        // reason SEEN and removes it.
        String out = type("/time set midnight", "/testdeformedalex", "/testdeformedalex", "tick 40");
        assertTrue(out.contains("added alexhorror:deformed_alex at 3000 65 40") && out.contains("Deformed Alex stands far away from Dev."));
        assertTrue(out.contains("Deformed Alex sighting failed: ALREADY_ACTIVE") && out.contains("reason=SEEN"));
        assertTrue(out.contains("removed alexhorror:deformed_alex"));
    }

    @Test
    void deformedAlexReachesInACave() {
        // At y 65 the player is on the surface, so the reach refuses with NOT_UNDERGROUND.
        assertTrue(type("/tp 3500 65 0", "/testdeformedalex reach").contains("Deformed Alex reach failed: NOT_UNDERGROUND"));
        // Carves a 9x3x9 air pocket at y 40 to 42 around 3500, 0 and stands the player in it
        // facing +z; the reach then appears at 3500 40 -2, behind the player.
        String out = type("/fill 3496 40 -4 3504 42 4 air", "/tp 3500.5 40 0.5", "look 0", "/testdeformedalex reach", "tick 20");
        assertTrue(out.contains("added alexhorror:deformed_alex at 3500 40 -2") && out.contains("Deformed Alex reaches for Dev."));
        assertTrue(out.contains("sound] alexhorror:alex_sudden_suprise_breath") && out.contains("[DeformedAlex] reached player=Dev"));
    }

    @Test
    void humanoidPetComesOutOfHiding() {
        // Open ground offers no hidden spot; the closed room built next gives one.
        assertTrue(type("/tp 4000 65 0", "/testhumanoiddog").contains("Humanoid pet failed: NO_HIDDEN_SPOT"));
        room(4000);
        String out = type("/testhumanoiddog");
        assertTrue(out.contains("added alexhorror:humanoid_pet") && out.contains("A humanoid pet charges at Dev out of the trees."));
    }

    @Test
    void deadPetComesBackWhenAskedFor() {
        assertTrue(type("/tp 5000 65 0", "look 0", "/testreturnedpet").contains("Returned pet failed: NO_DEAD_PET_OR_NO_ROOM_BEHIND"));
        // A cat named Tom and owned by the player is summoned and killed, so a dead pet is on
        // record.
        type("/summon minecraft:cat ~ ~ ~2 {Owner:\"Dev\",CustomName:\"Tom\"}", "/kill @e[type=minecraft:cat]");
        room(5000);
        String out = type("/teststaringcat", "/kill @e[type=alexhorror:white_eye_cat]", "/testreturnedpet"); // a pet with no look died last
        // The returned pet appears at 5000 65 -8, eight blocks behind the player, who faces +z.
        assertTrue(out.contains("added alexhorror:humanoid_pet at 5000 65 -8") && out.contains("[ReturnedPet] Tom came back for Dev"));
        assertTrue(out.contains("Dev's pet came back.") && out.contains("[packet] ReturnedPetPacket -> client"));
    }

    @Test
    void deathSaveIsNotInThisVersion() {
        assertTrue(type("/deathsavereset").contains("The death save is not part of this version of the mod."));
    }

    @Test
    void somethingStaresFromOutOfView() {
        // In the open the staring thing finds no spot out of view and fails with NO_VALID_SPAWN.
        assertTrue(type("/tp 6000 65 0", "/teststaring").contains("Staring entity failed: NO_VALID_SPAWN"));
        room(6000);
        // Only one staring entity is allowed at a time: the cat started after the staring thing
        // fails with ACTIVE_STARING_ENTITY.
        String out = type("/teststaring", "/teststaringcat");
        assertTrue(out.contains("Something out of Dev's view is staring at them.") && out.contains("Staring cat failed: ACTIVE_STARING_ENTITY"));
    }

    @Test
    void whiteEyedCatStares() {
        room(7000);
        String out = type("/teststaringcat");
        assertTrue(out.contains("added alexhorror:white_eye_cat") && out.contains("A white-eyed cat is staring at Dev."));
    }

    @Test
    void chickenStares() {
        room(8000);
        String out = type("/teststaringchicken");
        assertTrue(out.contains("added alexhorror:staring_chicken") && out.contains("A chicken is staring at Dev."));
    }

    @Test
    void massiveNullCrowdAndItsAmbush() {
        // Status is read before anything starts and reports inactive; the crowd adds exactly 60
        // nulls, counted line by line, and an ambush while the crowd is up fails with
        // ALREADY_ACTIVE until stop.
        String out = type("/tp 9000 65 0", "/testmassivenull status", "/testmassivenull", "/testmassivenull ambush", "/testmassivenull stop");
        assertTrue(out.contains("[Massive Null] inactive") && out.contains("Null and Alex appear near Dev."));
        assertEquals(60, out.lines().filter(l -> l.contains("added alexhorror:null")).count());
        assertTrue(out.contains("Null ambush failed: ALREADY_ACTIVE") && out.contains("Massive Null scene of Dev stopped."));
        // After the stop a fresh ambush starts, and 100 ticks later status reports the FOLLOW
        // phase with all 60 nulls.
        out = type("/testmassivenull ambush", "tick 100", "/testmassivenull status", "/testmassivenull stop");
        assertTrue(out.contains("Null ambushes Dev.") && out.contains("[Massive Null] active phase=FOLLOW nulls=60"));
        // A stop with nothing left running fails.
        assertTrue(type("/testmassivenull stop").contains("Massive Null stop failed"));
    }

    @Test
    void alexThrowsWhatSheHolds() {
        // The thrown-item scene puts a staring chicken in Alex's hands, and the second call fails
        // with ALREADY_ACTIVE while the first is active.
        String out = type("/tp 10000 65 0", "look 0", "/testalexthrow", "/testalexthrow");
        assertTrue(out.contains("added alexhorror:staring_chicken") && out.contains("Alex is ahead of you, holding something in the air."));
        assertTrue(out.contains("Alex's throw failed: ALREADY_ACTIVE"));
        // Within 400 ticks the scene plays its echo laugh and removes Alex.
        out = type("tick 400");
        assertTrue(out.contains("alexhorror:alex_echo_laugh") && out.contains("removed alexhorror:alex"));
    }

    @Test
    void testCommandsNeedAPlayerThatIsThere() {
        // Both lines fail while the arguments are parsed: the first names a player who is not
        // online, and the second adds a surplus name after the one the command accepts.
        assertTrue(type("/testdeformedalex Nobody").contains("No player was found"));
        assertTrue(type("/testdeformedalex reach Dev Dev").contains("Incorrect argument for command"));
    }
}
