// Stand-in for Minecraft's ItemTags: the item tags the code names, filled with the stand-in items that belong to them.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    private ItemTags() {
    }

    /** PICKAXES */
    public static final TagKey<Item> f_271360_ = new TagKey<>(new ResourceLocation("pickaxes"), Items.f_42390_, Items.f_42385_);
}
