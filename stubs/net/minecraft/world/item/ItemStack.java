// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;
    private Component hoverName;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem */
    public Item m_41720_() { return item; }
    /** isEmpty */
    public boolean m_41619_() { return item == null || count <= 0; }
    /** getCount */
    public int m_41613_() { return count; }
    /** setCount */
    public void m_41764_(int c) { count = c; }
    /** shrink */
    public void m_41774_(int c) { count -= c; }
    /** is */
    public boolean m_150930_(Item i) { return item == i; }
    /** copy */
    public ItemStack m_41777_() {
        ItemStack s = new ItemStack(item, count);
        s.tag = tag == null ? null : tag.m_6426_();
        s.hoverName = hoverName;
        return s;
    }
    /** getTag */
    public CompoundTag m_41783_() { return tag; }
    /** getOrCreateTag */
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    /** hasTag */
    public boolean m_41782_() { return tag != null; }
    /** getHoverName */
    public Component m_41786_() { return hoverName != null ? hoverName : item == null ? Component.m_237113_("Air") : item.m_41466_(); }
    /** setHoverName */
    public ItemStack m_41714_(Component c) { hoverName = c; return this; }
    /** hasCustomHoverName */
    public boolean m_41788_() { return hoverName != null; }

    @Override
    public String toString() { return count + " " + (item == null ? "air" : item.name()); }
}
