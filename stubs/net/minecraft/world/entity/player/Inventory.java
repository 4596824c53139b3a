// Stand-in for Minecraft's Inventory: a player's 36 main slots, armor and offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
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

    /** getContainerSize */
    public int m_6643_() { return 41; }
    /** getItem */
    public ItemStack m_8020_(int slot) {
        if (slot < 36) return f_35974_.get(slot);
        if (slot < 40) return f_35975_.get(slot - 36);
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
        for (int i = 0; i < 36; i++) if (f_35974_.get(i).m_41619_()) { f_35974_.set(i, stack); return true; }
        return false;
    }
    /** removeItem */
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        ItemStack out = s.m_41777_();
        out.m_41764_(Math.min(count, s.m_41613_()));
        s.m_41774_(out.m_41613_());
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }
}
