// Stand-in for Minecraft's StructureTemplate: a structure file's size and blocks (palette states by position), placed unrotated.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    /** The game's blocks that the stand-in's Blocks does not name, each a plain solid block of that name. */
    private static final Map<ResourceLocation, Block> OTHER_BLOCKS = new HashMap<>();
    private final BlockPos size;
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    /** From a structure file: size, palette (Name; the stand-in's blocks keep their default states) and blocks (pos, state). */
    public StructureTemplate(CompoundTag tag) {
        size = pos(tag.m_128437_("size", 3));
        List<BlockState> palette = new ArrayList<>();
        // Only the single palette list is read here; the game also picks one of several from
        // palettes.
        for (int i = 0; i < tag.m_128437_("palette", 10).size(); i++) {
            ResourceLocation id = new ResourceLocation(tag.m_128437_("palette", 10).m_128728_(i).m_128461_("Name"));
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            palette.add((block != null ? block : OTHER_BLOCKS.computeIfAbsent(id, k -> new Block(k.m_135815_(), true))).m_49966_());
        }
        ListTag blocks = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            positions.add(pos(blocks.m_128728_(i).m_128437_("pos", 3)));
            // Each entry's block entity nbt is dropped here, unlike the game's template, which
            // keeps it.
            states.add(palette.get(blocks.m_128728_(i).m_128451_("state")));
        }
    }

    private static BlockPos pos(ListTag xyz) {
        return new BlockPos(((NumericTag) xyz.get(0)).m_8103_().intValue(), ((NumericTag) xyz.get(1)).m_8103_().intValue(), ((NumericTag) xyz.get(2)).m_8103_().intValue());
    }

    /** getBoundingBox: the template's box with its corner at the origin */
    public BoundingBox boundingBox(BlockPos origin) {
        return new BoundingBox(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                origin.m_123341_() + size.m_123341_() - 1, origin.m_123342_() + size.m_123342_() - 1, origin.m_123343_() + size.m_123343_() - 1);
    }

    /** placeInWorld: sets the template's blocks that fall inside the box */
    public void placeInWorld(Level level, BlockPos origin, BoundingBox box) {
        for (int i = 0; i < positions.size(); i++) {
            BlockPos at = origin.m_121955_(positions.get(i));
            if (box.m_71051_(at)) level.m_7731_(at, states.get(i), 2);
        }
    }
}
