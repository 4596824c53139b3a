// Stand-in for Minecraft's LivingEntityRenderer: a model and its layers; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * getRenderType here ignores its three flags and setupRotations does nothing, unlike the game's
 * versions of both.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    /**
     * The shadow radius is dropped here; the game keeps it.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }

    @Override
    public M m_7200_() { return f_115290_; }

    /** getRenderType */
    protected RenderType m_7225_(T entity, boolean visible, boolean translucent, boolean glowing) { return RenderType.m_110452_(m_5478_(entity)); }

    /** setupRotations */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTicks) { }
}
