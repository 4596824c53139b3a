// Stand-in for Minecraft's ChickenRenderer (nothing is drawn, so it keeps no model).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;

/**
 * Passes no model, unlike the game, which bakes one.
 */
public class ChickenRenderer extends MobRenderer<Chicken, EntityModel<Chicken>> {
    private static final ResourceLocation CHICKEN_LOCATION = new ResourceLocation("textures/entity/chicken.png");

    public ChickenRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.3F);
    }

    @Override
    public ResourceLocation m_5478_(Chicken entity) { return CHICKEN_LOCATION; }
}
