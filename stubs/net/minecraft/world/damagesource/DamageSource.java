// Stand-in for Minecraft's DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    /**
     * One entity serves as both the causing and the direct entity. Minecraft keeps these apart, as
     * for an arrow and its shooter.
     */
    private final Entity attacker;

    public DamageSource(String type, Entity attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public DamageSource(net.minecraft.core.Holder<DamageType> type, Entity attacker) {
        this(type.m_203334_().f_268677_(), attacker);
    }

    /** type */
    public DamageType m_269415_() { return new DamageType(type); }
    /** is(TagKey) */
    public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) { return tag.contains(m_269415_()); }

    /** getEntity */
    public Entity m_7639_() { return attacker; }
    /** getDirectEntity */
    public Entity m_7640_() { return attacker; }
    /** getMsgId */
    public String m_19385_() { return type; }

    @Override
    public String toString() { return type; }
}
