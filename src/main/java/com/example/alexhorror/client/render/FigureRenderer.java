/*
 * Draws a mob with the player model, slim or wide, and a 0.5 shadow radius. Its texture comes from
 * a caller-given function that is asked again on every m_5478_ call, so the texture can change
 * with the entity's state.
 */
package com.example.alexhorror.client.render;

import java.util.function.Function;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** A player-shaped figure, drawn with the texture chosen for each entity. */
public class FigureRenderer<T extends Mob> extends HumanoidMobRenderer<T, PlayerModel<T>> {
    private final Function<T, ResourceLocation> texture;

    public FigureRenderer(EntityRendererProvider.Context context, boolean slim, Function<T, ResourceLocation> texture) {
        // One slim flag picks both the baked model layer and the model's own slim setting, so the
        // two always agree.
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
        this.texture = texture;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture.apply(entity);
    }
}
