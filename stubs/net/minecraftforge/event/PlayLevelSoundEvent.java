// Stand-in for Forge's PlayLevelSoundEvent: posted when a level plays a sound; canceling silences it.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class PlayLevelSoundEvent extends Event {
    /** A sound played at an entity. */
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
    }
}
