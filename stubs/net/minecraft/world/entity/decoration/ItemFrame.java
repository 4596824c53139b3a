// Stand-in for Minecraft's ItemFrame: a frame hung on a block face, holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(Level level, BlockPos pos, Direction facing) {
        super(EntityType.f_20462_, level);
        // Block centre; Minecraft's sits against the face.
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, facing.m_122435_(), 0.0F);
    }

    /** getItem */
    public ItemStack m_31822_() { return item; }

    /** setItem */
    public void m_31805_(ItemStack stack) { item = stack; }
}
