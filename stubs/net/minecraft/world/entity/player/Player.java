// Stand-in for Minecraft's Player: profile, inventory, game mode.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** inventoryMenu */
    public final net.minecraft.world.inventory.InventoryMenu f_36095_ = new net.minecraft.world.inventory.InventoryMenu();
    /** containerMenu: the inventory menu while nothing else is open */
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;
    /** attack: posts AttackEntityEvent, then hurts the target */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        // Always 1 damage; Minecraft's uses the attack damage attribute, enchantments and
        // cooldown.
        target.m_6469_(f_19853_.m_269111_().m_269075_(this), 1.0f);
    }
    /** drop: the stack lands in the world at the player's feet; null for an empty stack */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // No pickup delay or toss speed is set; Minecraft's gives 40 ticks, so here the dropper
        // may grab it back at once.
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(f_19853_, m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        f_19853_.m_7967_(item);
        return item;
    }
    /** stopSleepInBed: posts PlayerWakeUpEvent, then gets up */
    public void m_6145_(boolean wakeImmediately, boolean updateLevelList) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerWakeUpEvent(this));
        m_5796_();
    }
    public static final EntityType<Player> TYPE = new EntityType<Player>(null, net.minecraft.world.entity.MobCategory.MISC).named("player");
    private final GameProfile profile;
    /** inventory */
    private final Inventory inventory;

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.inventory = new Inventory(this);
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }
    /** getInventory */
    public Inventory m_150109_() { return inventory; }
    /** getItemBySlot: the main hand is the inventory's selected slot; offhand and armour are its own slots */
    @Override
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        if (inventory == null) return super.m_6844_(slot);
        return switch (slot) { case MAINHAND -> inventory.m_36056_(); case OFFHAND -> inventory.f_35976_.get(0); default -> inventory.f_35975_.get(slot.ordinal() - 2); };
    }
    /** setItemSlot */
    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (inventory == null) { super.m_8061_(slot, stack); return; }
        switch (slot) { case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack); case OFFHAND -> inventory.f_35976_.set(0, stack); default -> inventory.f_35975_.set(slot.ordinal() - 2, stack); }
    }
    /** isCreative */
    public abstract boolean m_7500_();
    @Override
    public abstract boolean m_5833_();
    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) { }
    /** sendSystemMessage */
    public void m_213846_(Component message) { m_5661_(message, false); }
    /** getScoreboardName */
    public String m_6302_() { return profile.getName(); }
    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }
}
