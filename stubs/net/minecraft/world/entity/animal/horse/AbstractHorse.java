// Stand-in for Minecraft's AbstractHorse: tame flag and owner.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    /**
     * Never assigned, so getOwnerUUID always returns null, unlike vanilla.
     */
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** getOwnerUUID */
    public UUID m_21805_() { return owner; }}
