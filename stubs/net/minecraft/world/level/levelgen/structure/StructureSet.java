// Stand-in for Minecraft's StructureSet: its placement rule.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class StructureSet {
    private final StructurePlacement placement = new StructurePlacement();

    /** placement */
    public StructurePlacement f_210004_() { return placement; }
}
