// Stand-in for Forge's LivingDamageEvent: posted after LivingHurtEvent, just before the damage comes off the health; canceling stops it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDamageEvent extends LivingEvent {
    /**
     * Final, with no setter here; Forge's event lets setAmount change the damage.
     */
    private final float amount;

    public LivingDamageEvent(LivingEntity entity, float amount) {
        super(entity);
        this.amount = amount;
    }

    public float getAmount() { return amount; }
}
