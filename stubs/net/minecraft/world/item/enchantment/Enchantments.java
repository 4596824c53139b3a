// Stand-in for Minecraft's Enchantments: the enchantments the code names.
package net.minecraft.world.item.enchantment;

public final class Enchantments {
    private Enchantments() {
    }

    /** BLOCK_EFFICIENCY */
    public static final Enchantment f_44984_ = new Enchantment("efficiency");
    /** UNBREAKING */
    public static final Enchantment f_44986_ = new Enchantment("unbreaking");
}
