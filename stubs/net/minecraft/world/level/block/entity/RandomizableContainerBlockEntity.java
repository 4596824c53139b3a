// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity with an optional loot table (no loot tables are rolled here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reading or writing a slot never unpacks the set loot table, unlike Minecraft, which fills the
 * slots from it first.
 */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    /** lootTable */
    protected ResourceLocation f_59605_;
    /** lootTableSeed */
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** getItems */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setLootTable */
    public void m_59626_(ResourceLocation table, long seed) { f_59605_ = table; f_59606_ = seed; }

    @Override
    public int m_6643_() { return m_7086_().size(); }

    @Override
    public ItemStack m_8020_(int slot) { return m_7086_().get(slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) { m_7086_().set(slot, stack); m_6596_(); }
}
