// Stand-in for Minecraft's AttributeInstance: one attribute's value on one entity (no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.baseValue = baseValue;
    }

    /** setBaseValue */
    public void m_22100_(double value) { baseValue = value; }
    /** getValue */
    public double m_22135_() { return baseValue; }
}
