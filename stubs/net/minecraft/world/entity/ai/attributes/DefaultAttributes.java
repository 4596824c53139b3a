// Stand-in for Minecraft's DefaultAttributes: each living type's attributes, filled by EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    /**
     * Minecraft's getSupplier gives null for unregistered types instead.
     */
    private static final AttributeSupplier FALLBACK = Mob.m_21552_().m_22265_();

    private DefaultAttributes() {
    }

    public static synchronized void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    /** getSupplier: a plain mob's attributes for a type nobody registered */
    public static synchronized AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.getOrDefault(type, FALLBACK); }
}
