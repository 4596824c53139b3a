// Stand-in for Minecraft's Items: the items that the code names.
package net.minecraft.world.item;

/**
 * These are plain Items here; in Minecraft the poppy, egg, name tag and flint and steel use other
 * item classes.
 */
public final class Items {
    /** POPPY */
    public static final Item f_41940_ = new Item("poppy");
    public static final Item FLINT_AND_STEEL = new Item("flint_and_steel");
    /** EGG */
    public static final Item f_42608_ = new Item("egg");
    /** DIAMOND */
    public static final Item f_42415_ = new Item("diamond");
    /** IRON_INGOT */
    public static final Item f_42416_ = new Item("iron_ingot");
    /** GOLD_INGOT */
    public static final Item f_42417_ = new Item("gold_ingot");
    /** EMERALD */
    public static final Item f_42616_ = new Item("emerald");
    /** NETHERITE_INGOT */
    public static final Item f_42418_ = new Item("netherite_ingot");
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = new Item("totem_of_undying");
    private Items() {
    }

    /** NAME_TAG */
    public static final Item f_42656_ = new Item("name_tag");
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = new PickaxeItem("diamond_pickaxe");
    /** IRON_PICKAXE */
    public static final Item f_42385_ = new PickaxeItem("iron_pickaxe");
}
