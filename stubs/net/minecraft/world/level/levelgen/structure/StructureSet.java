// Stand-in for Minecraft's StructureSet: its structures and their placement rule, read from a data pack's worldgen/structure_set file.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureSet {
    private final List<Structure> structures;
    private final StructurePlacement placement;

    public StructureSet(List<Structure> structures, StructurePlacement placement) {
        this.structures = structures;
        this.placement = placement;
    }

    /** A structure set file: its structures by id, and a random_spread placement. */
    public static StructureSet read(JsonObject json, Registry<Structure> structures) {
        List<Structure> listed = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("structures")) {
            // Each entry's weight is dropped; the game keeps weighted entries.
            listed.add(structures.m_7745_(new ResourceLocation(entry.getAsJsonObject().get("structure").getAsString())));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        // Only random_spread is accepted, and its other fields are skipped; the game also reads
        // concentric_rings placements.
        if (!placement.get("type").getAsString().equals("minecraft:random_spread")) throw new IllegalArgumentException("Unknown placement type " + placement.get("type"));
        return new StructureSet(listed, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                placement.get("separation").getAsInt(), placement.get("salt").getAsInt()));
    }

    public List<Structure> structures() { return structures; }

    /** placement */
    public StructurePlacement f_210004_() { return placement; }
}
