// Stand-in for Minecraft's EntityModelSet.
package net.minecraft.client.model.geom;

/**
 * Any layer gives a new part; Minecraft throws for an unknown layer.
 */
public class EntityModelSet {
    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation layer) { return new ModelPart(); }
}
