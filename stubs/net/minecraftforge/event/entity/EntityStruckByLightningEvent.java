// Stand-in for Forge's EntityStruckByLightningEvent: posted when a lightning bolt strikes an entity; canceling spares it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityStruckByLightningEvent extends EntityEvent {
    /**
     * Lightning is ignored here; Forge's event keeps it for getLightning.
     */
    public EntityStruckByLightningEvent(Entity entity, LightningBolt lightning) {
        super(entity);
    }
}
