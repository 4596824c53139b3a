// Stand-in for Minecraft's AbstractMinecartContainer: chest and hopper minecarts.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecartContainer extends Entity {
    protected AbstractMinecartContainer(EntityType<?> type, Level level) {
        super(type, level);
    }
}
