// Stand-in for Minecraft's Inventory: a player's 36 main slots, armor and offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** player */
    public final Player f_35978_;
    /** selected */
    public int f_35977_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** save: each stack with its Slot (armor from 100, offhand 150) */
    public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag out) {
        for (int i = 0; i < m_6643_(); i++) {
            if (m_8020_(i).m_41619_()) continue;
            net.minecraft.nbt.CompoundTag entry = m_8020_(i).m_41739_(new net.minecraft.nbt.CompoundTag());
            entry.m_128405_("Slot", i < 36 ? i : i < 40 ? 100 + i - 36 : 150);
            out.add(entry);
        }
        return out;
    }
    /** load: clears the inventory, then puts back what m_36026_ saved */
    public void m_36035_(net.minecraft.nbt.ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = in.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == 150 ? 40 : -1;
            if (index >= 0) m_6836_(index, net.minecraft.world.item.ItemStack.m_41712_(entry));
        }
    }
    /** getContainerSize */
    public int m_6643_() { return 41; }
    /** getItem */
    public ItemStack m_8020_(int slot) {
        if (slot < 36) return f_35974_.get(slot);
        if (slot < 40) return f_35975_.get(slot - 36);
        // Any slot from 40 up reads the offhand; vanilla gives the empty stack beyond it.
        return f_35976_.get(0);
    }
    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 36) f_35974_.set(slot, stack);
        else if (slot < 40) f_35975_.set(slot - 36, stack);
        else f_35976_.set(0, stack);
    }
    /** getSelected */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    /** add */
    public boolean m_36054_(ItemStack stack) {
        // Only fills the first empty main slot with this very stack; vanilla merges into matching
        // stacks first and shrinks the one passed.
        for (int i = 0; i < 36; i++) if (f_35974_.get(i).m_41619_()) { f_35974_.set(i, stack); return true; }
        return false;
    }
}
