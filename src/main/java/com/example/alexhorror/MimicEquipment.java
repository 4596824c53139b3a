package com.example.alexhorror;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;

/** Dresses a fake copy of a player in that player's gear, which it never drops. */
public final class MimicEquipment {
    private MimicEquipment() {
    }

    /**
     * Copies the gear from the player while they are online, else from their last stored snapshot.
     * A miner always holds a pickaxe: the player's own if they hold one, else an iron one.
     */
    public static void applyFromBestSource(Mob mimic, @Nullable ServerPlayer source, PlayerDataStorage.PlayerData data, boolean miner) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A live player wins over stored data. With neither available, the slot gets the empty
            // stack.
            ItemStack stack = source != null ? source.m_6844_(slot).m_41777_() : data != null ? data.equipment(slot) : ItemStack.f_41583_;
            mimic.m_8061_(slot, stack);
            // A zero chance for every slot keeps the copied gear from being dropped.
            mimic.m_21409_(slot, 0.0F);
        }
        // This check runs after copying, so the player's own pickaxe is kept and anything else in
        // the main hand is replaced.
        if (miner && !(mimic.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof PickaxeItem)) {
            mimic.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
        }
    }
}
