// Stand-in for Minecraft's DamageSources: the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds sources from bare message ids, while Minecraft's DamageSources looks each damage type up
 * in a registry.
 */
public class DamageSources {
    /** generic */
    public DamageSource m_269264_() { return new DamageSource("generic", null); }
    /** magic */
    public DamageSource m_269425_() { return new DamageSource("magic", null); }
    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource("mob", mob); }
    /** lightningBolt */
    public DamageSource m_269548_() { return new DamageSource("lightningBolt", null); }
    /** genericKill */
    public DamageSource m_287172_() { return new DamageSource("genericKill", null); }
    /** playerAttack */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) { return new DamageSource("player", player); }
    /** sonicBoom */
    public DamageSource m_269564_(Entity attacker) { return new DamageSource("sonic_boom", attacker); }
}
