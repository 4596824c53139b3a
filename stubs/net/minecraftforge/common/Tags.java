// Stand-in for Forge's Tags: the forge tags the code names, filled with the stand-in blocks that belong to them.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Tags {
    private Tags() {
    }

    public static final class Biomes {
        private Biomes() {
        }

        public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SNOWY = new TagKey<>(new ResourceLocation("forge", "is_snowy"));
    }

    public static final class Blocks {
        private Blocks() {
        }

        /**
         * Members are fixed here at construction; in Forge a TagKey is only a name, and which
         * blocks belong to it comes from loaded data packs.
         */
        private static TagKey<Block> tag(String name, Block... members) { return new TagKey<>(new ResourceLocation("forge", name), members); }

        public static final TagKey<Block> STONE = tag("stone", net.minecraft.world.level.block.Blocks.f_50069_,
                net.minecraft.world.level.block.Blocks.f_50122_, net.minecraft.world.level.block.Blocks.f_50228_,
                net.minecraft.world.level.block.Blocks.f_50334_, net.minecraft.world.level.block.Blocks.f_152550_,
                net.minecraft.world.level.block.Blocks.f_152496_);
        public static final TagKey<Block> ORES = tag("ores", net.minecraft.world.level.block.Blocks.f_49996_,
                net.minecraft.world.level.block.Blocks.f_152468_, net.minecraft.world.level.block.Blocks.f_49997_,
                net.minecraft.world.level.block.Blocks.f_152469_, net.minecraft.world.level.block.Blocks.f_50059_,
                net.minecraft.world.level.block.Blocks.f_152473_, net.minecraft.world.level.block.Blocks.f_50089_,
                net.minecraft.world.level.block.Blocks.f_152474_, net.minecraft.world.level.block.Blocks.f_50173_,
                net.minecraft.world.level.block.Blocks.f_152472_, net.minecraft.world.level.block.Blocks.f_152505_,
                net.minecraft.world.level.block.Blocks.f_152506_);
        public static final TagKey<Block> GRAVEL = tag("gravel", net.minecraft.world.level.block.Blocks.f_49994_);
        public static final TagKey<Block> GLASS = tag("glass", net.minecraft.world.level.block.Blocks.f_50058_,
                net.minecraft.world.level.block.Blocks.f_50148_, net.minecraft.world.level.block.Blocks.f_50214_);
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes", net.minecraft.world.level.block.Blocks.f_50185_);
        public static final TagKey<Block> SANDSTONE = tag("sandstone", net.minecraft.world.level.block.Blocks.f_50062_);
        public static final TagKey<Block> NETHERRACK = tag("netherrack", net.minecraft.world.level.block.Blocks.f_50134_);
    }
}
