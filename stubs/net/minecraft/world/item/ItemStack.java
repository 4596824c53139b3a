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
    /** shrink */
    public void m_41774_(int c) { count -= c; }
    /** is */
    public boolean m_150930_(Item i) { return !m_41619_() && item == i; }
    /** is(TagKey) */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tag) { return !m_41619_() && tag.contains(item); }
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
    /** enchant: adds {id, lvl} to the tag's Enchantments list */
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        net.minecraft.nbt.ListTag list = m_41784_().m_128437_("Enchantments", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.toString());
        entry.m_128405_("lvl", level);
        list.add(entry);
        tag.m_128365_("Enchantments", list);
    }
    /** getAllEnchantments (Forge): the tag's Enchantments list */
    public java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> getAllEnchantments() {
        java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> out = new java.util.LinkedHashMap<>();
        net.minecraft.nbt.ListTag list = tag == null ? new net.minecraft.nbt.ListTag() : tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            String id = list.m_128728_(i).m_128461_("id");
            net.minecraft.world.item.enchantment.Enchantment found = null;
            for (java.lang.reflect.Field f : net.minecraft.world.item.enchantment.Enchantments.class.getFields()) {
                try {
                    if (f.get(null) instanceof net.minecraft.world.item.enchantment.Enchantment e && e.toString().equals(id)) found = e;
                } catch (IllegalAccessException ignored) { }
            }
            // An id not found among the Enchantments fields still gives a new Enchantment named
            // after its path; Minecraft's lookup skips ids missing from the registry.
            out.put(found != null ? found : new net.minecraft.world.item.enchantment.Enchantment(id.substring(id.indexOf(':') + 1)), list.m_128728_(i).m_128451_("lvl"));
        }
        return out;
    }
    /** getDamageValue */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    /** getRarity: common, rare once enchanted */
    public Rarity m_41791_() { return m_41793_() ? Rarity.RARE : Rarity.COMMON; }
    /** isEnchanted */
    public boolean m_41793_() { return tag != null && tag.m_128441_("Enchantments"); }
    /** getMaxStackSize */
    public int m_41741_() { return item == null ? 64 : item.m_41459_(); }
    /** save: id, Count, tag (the custom name as tag.display.Name) */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item)));
        // Count is saved as an int here; Minecraft saves it as a byte.
        out.m_128405_("Count", count);
        CompoundTag t = tag == null ? new CompoundTag() : tag.m_6426_();
        // The custom name is written as plain text; Minecraft keeps it in display.Name as JSON
        // text.
        if (hoverName != null) { CompoundTag d = t.m_128469_("display"); d.m_128359_("Name", hoverName.getString()); t.m_128365_("display", d); }
        if (!t.m_128431_().isEmpty()) out.m_128365_("tag", t);
        return out;
    }
    /** of: the stack saved by m_41739_; empty when the item is unknown */
    public static ItemStack m_41712_(CompoundTag in) {
        net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation(in.m_128461_("id"));
        Item found = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        for (java.lang.reflect.Field f : Items.class.getFields()) {
            try {
                if (found == null && f.get(null) instanceof Item i && id.equals(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(i))) found = i;
            } catch (IllegalAccessException ignored) { }
        }
        if (found == null) return f_41583_;
        ItemStack s = new ItemStack(found, in.m_128451_("Count"));
        if (in.m_128441_("tag")) {
            s.tag = in.m_128469_("tag").m_6426_();
            if (s.tag.m_128469_("display").m_128441_("Name")) s.hoverName = Component.m_237113_(s.tag.m_128469_("display").m_128461_("Name"));
            // The whole display compound is dropped once the name is taken, lore and colour
            // included; Minecraft keeps display in the stack's tag and reads the name from there.
            s.tag.m_128473_("display");
            if (s.tag.m_128431_().isEmpty()) s.tag = null;
        }
        return s;
    }
    /** hasCustomHoverName */
    public boolean m_41788_() { return hoverName != null; }

    @Override
    public String toString() { return count + " " + (item == null ? "air" : item.name()); }
}
