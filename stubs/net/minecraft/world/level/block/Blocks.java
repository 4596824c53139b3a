// Stand-in for Minecraft's Blocks: the blocks that the code names.
package net.minecraft.world.level.block;

/**
 * The logs, leaves, fences, panes, fire, torches, portals and grass are built here as plain Block
 * with a solid flag. In Minecraft they are their own subclasses, such as RotatedPillarBlock for
 * logs, LeavesBlock for leaves and FireBlock for fire. So here they carry none of those classes'
 * properties or behaviour, and a log state has no axis value.
 */
public final class Blocks {
    private Blocks() {
    }

    /** WHITE_BED */
    public static final Block f_50066_ = new BedBlock("white_bed");
    /** RED_BED */
    public static final Block f_50028_ = new BedBlock("red_bed");
    /** OAK_DOOR */
    public static final Block f_50154_ = new DoorBlock("oak_door");
    /** GLASS_PANE */
    public static final Block f_50185_ = new Block("glass_pane", true);

    /** AIR */
    public static final Block f_50016_ = new Block("air", false);
    /** CAVE_AIR */
    public static final Block f_50627_ = new Block("cave_air", false);
    /** VOID_AIR */
    public static final Block f_50626_ = new Block("void_air", false);
    /** STONE */
    public static final Block f_50069_ = new Block("stone", true);
    /** GRANITE */
    public static final Block f_50122_ = new Block("granite", true);
    /** DIORITE */
    public static final Block f_50228_ = new Block("diorite", true);
    /** ANDESITE */
    public static final Block f_50334_ = new Block("andesite", true);
    /** GRASS_BLOCK */
    public static final Block f_50440_ = new Block("grass_block", true);
    /** DIRT */
    public static final Block f_50493_ = new Block("dirt", true);
    /** COARSE_DIRT */
    public static final Block f_50546_ = new Block("coarse_dirt", true);
    /** COBBLESTONE */
    public static final Block f_50652_ = new Block("cobblestone", true);
    /** BEDROCK */
    public static final Block f_50752_ = new Block("bedrock", true);
    /** WATER */
    public static final Block f_49990_ = new LiquidBlock("water");
    /** LAVA */
    public static final Block f_49991_ = new LiquidBlock("lava");
    /** GRAVEL */
    public static final Block f_49994_ = new FallingBlock("gravel");
    /** IRON_ORE */
    public static final Block f_49996_ = new Block("iron_ore", true);
    /** DEEPSLATE_IRON_ORE */
    public static final Block f_152468_ = new Block("deepslate_iron_ore", true);
    /** COAL_ORE */
    public static final Block f_49997_ = new Block("coal_ore", true);
    /** DEEPSLATE_COAL_ORE */
    public static final Block f_152469_ = new Block("deepslate_coal_ore", true);
    /** OAK_LOG */
    public static final Block f_49999_ = new Block("oak_log", true);
    /** SPRUCE_LOG */
    public static final Block f_50000_ = new Block("spruce_log", true);
    /** BIRCH_LOG */
    public static final Block f_50001_ = new Block("birch_log", true);
    /** ACACIA_LOG */
    public static final Block f_50003_ = new Block("acacia_log", true);
    /** JUNGLE_LOG */
    public static final Block f_50002_ = new Block("jungle_log", true);
    /** DARK_OAK_LOG */
    public static final Block f_50004_ = new Block("dark_oak_log", true);
    /** OAK_LEAVES */
    public static final Block f_50050_ = new Block("oak_leaves", true);
    /** SPRUCE_LEAVES */
    public static final Block f_50051_ = new Block("spruce_leaves", true);
    /** BIRCH_LEAVES */
    public static final Block f_50052_ = new Block("birch_leaves", true);
    /** JUNGLE_LEAVES */
    public static final Block f_50053_ = new Block("jungle_leaves", true);
    /** ACACIA_LEAVES */
    public static final Block f_50054_ = new Block("acacia_leaves", true);
    /** DARK_OAK_LEAVES */
    public static final Block f_50055_ = new Block("dark_oak_leaves", true);
    /** COBWEB */
    public static final Block f_50033_ = new Block("cobweb", false);
    /** GLASS */
    public static final Block f_50058_ = new Block("glass", true);
    /** LAPIS_ORE */
    public static final Block f_50059_ = new Block("lapis_ore", true);
    /** SANDSTONE */
    public static final Block f_50062_ = new Block("sandstone", true);
    /** MOSSY_COBBLESTONE */
    public static final Block f_50079_ = new Block("mossy_cobblestone", true);
    /** FIRE */
    public static final Block f_50083_ = new Block("fire", false);
    /** SOUL_FIRE */
    public static final Block f_50084_ = new Block("soul_fire", false);
    /** CHEST */
    public static final Block f_50087_ = new ChestBlock("chest");
    /** DIAMOND_ORE */
    public static final Block f_50089_ = new Block("diamond_ore", true);
    /** DEEPSLATE_DIAMOND_ORE */
    public static final Block f_152474_ = new Block("deepslate_diamond_ore", true);
    /** OAK_SIGN */
    public static final Block f_50095_ = new StandingSignBlock("oak_sign");
    /** OAK_WALL_SIGN */
    public static final Block f_50158_ = new WallSignBlock("oak_wall_sign");
    /** REDSTONE_WALL_TORCH */
    public static final Block f_50123_ = new RedstoneWallTorchBlock("redstone_wall_torch");
    /** REDSTONE_TORCH */
    public static final Block f_50174_ = new Block("redstone_torch", false);
    /** NETHERRACK */
    public static final Block f_50134_ = new Block("netherrack", true);
    /** GRASS */
    public static final Block f_50112_ = new Block("grass", false);
    /** ORANGE_STAINED_GLASS */
    public static final Block f_50148_ = new Block("orange_stained_glass", true);
    /** RED_STAINED_GLASS */
    public static final Block f_50214_ = new Block("red_stained_glass", true);
    /** REDSTONE_BLOCK */
    public static final Block f_50330_ = new Block("redstone_block", true);
    /** OAK_FENCE */
    public static final Block f_50375_ = new Block("oak_fence", true);
    /** CLAY */
    public static final Block f_50129_ = new Block("clay", true);
    /** NETHER_PORTAL */
    public static final Block f_50142_ = new Block("nether_portal", false);
    /** REDSTONE_ORE */
    public static final Block f_50173_ = new Block("redstone_ore", true);
    /** END_PORTAL */
    public static final Block f_50257_ = new Block("end_portal", false);
    /** PACKED_ICE */
    public static final Block f_50354_ = new Block("packed_ice", true);
    /** END_GATEWAY */
    public static final Block f_50446_ = new Block("end_gateway", false);
    /** BLUE_ICE */
    public static final Block f_50568_ = new Block("blue_ice", true);
    /** DEEPSLATE_REDSTONE_ORE */
    public static final Block f_152472_ = new Block("deepslate_redstone_ore", true);
    /** DEEPSLATE_LAPIS_ORE */
    public static final Block f_152473_ = new Block("deepslate_lapis_ore", true);
    /** COPPER_ORE */
    public static final Block f_152505_ = new Block("copper_ore", true);
    /** DEEPSLATE_COPPER_ORE */
    public static final Block f_152506_ = new Block("deepslate_copper_ore", true);
    /** TUFF */
    public static final Block f_152496_ = new Block("tuff", true);
    /** CALCITE */
    public static final Block f_152497_ = new Block("calcite", true);
    /** POWDER_SNOW */
    public static final Block f_152499_ = new Block("powder_snow", false);
    /** DRIPSTONE_BLOCK */
    public static final Block f_152537_ = new Block("dripstone_block", true);
    /** DEEPSLATE */
    public static final Block f_152550_ = new Block("deepslate", true);
    /** COBBLED_DEEPSLATE */
    public static final Block f_152551_ = new Block("cobbled_deepslate", true);
    /** CRACKED_DEEPSLATE_BRICKS */
    public static final Block f_152559_ = new Block("cracked_deepslate_bricks", true);
    /** DEEPSLATE_BRICKS */
    public static final Block f_152589_ = new Block("deepslate_bricks", true);
    /** CRACKED_DEEPSLATE_TILES */
    public static final Block f_152594_ = new Block("cracked_deepslate_tiles", true);
    /** COBBLED_DEEPSLATE_STAIRS */
    public static final Block f_152590_ = new StairBlock("cobbled_deepslate_stairs");
    /** SMOOTH_BASALT */
    public static final Block f_152597_ = new Block("smooth_basalt", true);
}
