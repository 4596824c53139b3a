// Stand-in for Minecraft's BlockTags: the block tags the code names, filled with the stand-in blocks that belong to them.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    private BlockTags() {
    }

    /**
     * Fixes each tag's blocks in code. In Minecraft a TagKey only names a tag, and its blocks come
     * from loaded data packs. Sand and terracotta hold no blocks in this stub.
     */
    private static TagKey<Block> tag(String name, Block... members) { return new TagKey<>(new ResourceLocation(name), members); }

    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = tag("base_stone_overworld", Blocks.f_50069_, Blocks.f_50122_, Blocks.f_50228_, Blocks.f_50334_, Blocks.f_152496_, Blocks.f_152550_);
    /** BASE_STONE_NETHER */
    public static final TagKey<Block> f_13062_ = tag("base_stone_nether", Blocks.f_50134_);
    /** DIRT */
    public static final TagKey<Block> f_144274_ = tag("dirt", Blocks.f_50493_, Blocks.f_50440_, Blocks.f_50546_);
    /** LOGS */
    public static final TagKey<Block> f_13106_ = tag("logs", Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50003_);
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = tag("leaves", Blocks.f_50050_, Blocks.f_50051_, Blocks.f_50052_, Blocks.f_50053_, Blocks.f_50054_, Blocks.f_50055_);
    /** COAL_ORES */
    public static final TagKey<Block> f_144262_ = tag("coal_ores", Blocks.f_49997_, Blocks.f_152469_);
    /** IRON_ORES */
    public static final TagKey<Block> f_144258_ = tag("iron_ores", Blocks.f_49996_, Blocks.f_152468_);
    /** COPPER_ORES */
    public static final TagKey<Block> f_144264_ = tag("copper_ores", Blocks.f_152505_, Blocks.f_152506_);
    /** SAND */
    public static final TagKey<Block> f_13029_ = tag("sand");
    /** TERRACOTTA */
    public static final TagKey<Block> f_198156_ = tag("terracotta");
}
