// Stand-in for Forge's LivingUseTotemEvent: posted when a totem in hand is about to save a dying entity; canceling lets it die.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingUseTotemEvent extends LivingEvent {
    public LivingUseTotemEvent(LivingEntity entity) {
        super(entity);
    }
}
