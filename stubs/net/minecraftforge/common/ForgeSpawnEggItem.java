// Stand-in for Forge's ForgeSpawnEggItem: looks up the spawn egg of an entity type (none are registered here).
package net.minecraftforge.common;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
    public ForgeSpawnEggItem(String name) {
        super(name);
    }

    /** The spawn egg of the type, or null when it has none. */
    @Nullable
    public static SpawnEggItem fromEntityType(@Nullable EntityType<?> type) {
        // Always null; Forge finds registered eggs.
        return null;
    }
}
