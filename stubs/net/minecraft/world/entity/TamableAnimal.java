// Stand-in for Minecraft's TamableAnimal: tame flag, owner and sitting.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Plain fields, not synced data; isOwnedBy compares UUIDs, where vanilla compares the entity to
 * getOwner().
 */
public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private UUID owner;
    private boolean inSittingPose;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** setTame */
    public void m_7105_(boolean b) { tame = b; }
    /** getOwnerUUID */
    public UUID m_21805_() { return owner; }
    /** setOwnerUUID */
    public void m_21816_(UUID id) { owner = id; }
    /** isOwnedBy */
    public boolean m_21830_(LivingEntity e) { return e.m_20148_().equals(owner); }
    /** setInSittingPose */
    public void m_21837_(boolean b) { inSittingPose = b; }
    /** setOrderedToSit */
    public void m_21839_(boolean b) { orderedToSit = b; }
}
