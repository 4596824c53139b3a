// Stand-in for Minecraft's EntityRendererProvider: makes an entity's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

/**
 * Each Context here builds its own model set, item-in-hand and block renderers, where the game's
 * context shares the client's.
 */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityModelSet models = new EntityModelSet();
        private final ItemInHandRenderer itemInHand = new ItemInHandRenderer();
        private final BlockRenderDispatcher blocks = new BlockRenderDispatcher();

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); }
        /** getItemInHandRenderer */
        public ItemInHandRenderer m_234598_() { return itemInHand; }
        /** getBlockRenderDispatcher */
        public BlockRenderDispatcher m_234597_() { return blocks; }
    }
}
