/*
 * Runs each bridge's test command in a game with no other mod reported and expects each to refuse
 * with its own absence reason. The Midnight Grove scene instead falls back to growing its own
 * grove and meets there without the fog's entities. The last test reads the mixin config from the
 * classpath and checks that its first listed class loads with a Mixin annotation.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

/** With no other mod installed each bridge says its mod is absent; the mod's own grove and world hooks still run. */
class IntegrationsAbsentTest extends HostTest {
    @Test
    void anomalyScenesSayTheAnomalyIsAbsent() {
        // The void stairway's status still answers when the other mod is absent and reports
        // installed=false.
        String out = type("/testanomalybridge force", "/testanomalyrunwarning", "/testanomalytreepeek", "/testanomalyvoidstairway",
                "/testanomalyvoidstairway status");
        // Each scene name is the prefix of its failure message, and every one must end in
        // ANOMALY_NOT_INSTALLED.
        for (String scene : new String[] {"Anomaly dark scene", "Anomaly Run Warning", "Anomaly Shadow Tree Peek", "Anomaly Void Stairway"}) {
            assertTrue(out.contains(scene + " failed: ANOMALY_NOT_INSTALLED"), scene);
        }
        assertTrue(out.contains("[Anomaly Void Stairway] installed=false active=0"));
    }

    @Test
    void otherBridgesSayTheirModIsAbsent() {
        String out = type("/testspirits", "/testfromthecavesbillysleep", "/testfromthecavesbillysleep drag", "/testtwilightinvite",
                "/testleaflessgrovelightning");
        assertTrue(out.contains("Whispering Spirits mod is not loaded!"));
        assertTrue(out.contains("From the Caves Billy sleep event failed: FROM_THE_CAVES_NOT_INSTALLED"));
        assertTrue(out.contains("Pale Demon drag failed: FROM_THE_CAVES_NOT_INSTALLED"));
        assertTrue(out.contains("Twilight invitation failed: TWILIGHT_FOREST_NOT_INSTALLED"));
        assertTrue(out.contains("Leafless Grove lightning failed: Player is not inside a Leafless Grove structure."));
    }

    @Test
    void midnightGroveGrowsItsOwnGroveWithoutTheFog() {
        String out = type("/tp 0 65 0", "/testmidnightgrove invite", "/testmidnightgrove meet");
        // fromTheFog=false marks the fallback grove; its coordinates are captured for the teleport
        // below.
        Matcher grove = Pattern.compile("invited to (-?\\d+) (-?\\d+) (-?\\d+) fromTheFog=false").matcher(out);
        assertTrue(grove.find());
        // A meet before reaching the grove fails with NOT_IN_GROVE, and the "-> minecraft:" text
        // is the logged block changes from growing the grove.
        assertTrue(out.contains("Midnight Grove meet failed: NOT_IN_GROVE") && out.contains("-> minecraft:"));
        // The player goes to the grove's x and z at y 90; the logged y is not used.
        out = type("/tp " + grove.group(1) + " 90 " + grove.group(3), "/testmidnightgrove meet");
        assertTrue(out.contains("added alexhorror:alex") && out.contains("added alexhorror:herobrine"));
        // Without the other mods, no entity of theirs joins the meeting.
        assertFalse(out.contains("added from_the_caves:"));
    }

    @Test
    void mixinConfigNamesTheTwilightMixin() throws Exception {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/alexhorror.mixins.json"))).getAsJsonObject();
        // Joins the package field with the first mixins entry to form the full class name; the
        // test errors out if that class cannot be loaded.
        String name = config.get("package").getAsString() + "." + config.getAsJsonArray("mixins").get(0).getAsString();
        assertNotNull(Class.forName(name).getAnnotation(Mixin.class));
    }
}
