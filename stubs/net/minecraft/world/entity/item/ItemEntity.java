// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.stack = stack;
    }

    private int age;
    private int pickupDelay;
    /**
     * m_32052_ ignores its id; Minecraft's records the thrower.
     */
    private java.util.UUID target;

    /** setThrower */
    public void m_32052_(java.util.UUID id) { }
    /** setTarget: only this player may pick it up */
    public void m_266426_(java.util.UUID id) { target = id; }
    /** setPickUpDelay */
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    /** setUnlimitedLifetime */
    public void m_149678_() { age = -32768; }

    /** tick: ages (gone after five minutes) and is picked up by a player who touches it */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        if (stack.m_41619_() || age >= 6000) { m_146870_(); return; }
        for (net.minecraft.world.entity.player.Player player : f_19853_.m_6907_()) {
            if (!m_213877_() && !player.m_5833_() && player.m_6084_() && player.m_20191_().m_82377_(1.0, 0.5, 1.0).m_82381_(m_20191_())) m_6123_(player);
        }
    }

    /** playerTouch: posts EntityItemPickupEvent, then the stack goes into the inventory */
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (f_19853_.f_46443_ || pickupDelay > 0) return;
        net.minecraftforge.event.entity.player.EntityItemPickupEvent event = new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, this);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        if ((target == null || target.equals(player.m_20148_()))
                && (event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW || player.m_150109_().m_36054_(stack))) {
            m_146870_();
        }
    }

    @Override
    public String toString() { return "ItemEntity[" + stack.m_41613_() + " " + stack.m_41720_() + " at " + m_20183_() + "]"; }
}
