// Stand-in for Forge's RenderItemInFrameEvent: an item frame's item about to be drawn; canceled, the game does not draw it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderItemInFrameEvent extends Event {
    private final ItemStack itemStack;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    /**
     * Keeps only the frame's item, read once here; Forge's event also takes the renderer and
     * exposes the frame.
     */
    public RenderItemInFrameEvent(ItemFrame itemFrame, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        this.itemStack = itemFrame.m_31822_();
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
    }

    public ItemStack getItemStack() { return itemStack; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }

    public int getPackedLight() { return packedLight; }
}
