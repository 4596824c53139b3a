// Stand-in for Mojang's RenderSystem: render state is kept where the code reads it back; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;

public final class RenderSystem {
    public static void clear(int mask, boolean checkError) { }
    private static final PoseStack MODEL_VIEW = new PoseStack();
    private static float fogStart;
    private static float fogEnd = 1.0f;

    private RenderSystem() {
    }

    public static float getShaderFogStart() { return fogStart; }

    public static float getShaderFogEnd() { return fogEnd; }

    /**
     * Any thread may call these here; Minecraft's RenderSystem asserts the render thread first.
     */
    public static void setShaderFogStart(float start) { fogStart = start; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static PoseStack getModelViewStack() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() { }

    public static void depthMask(boolean mask) { }

    public static void enableBlend() { }

    public static void defaultBlendFunc() { }

    public static void setShaderColor(float r, float g, float b, float a) { }

    public static void setShader(java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> shader) { }

    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) { }

    public static void clearColor(float r, float g, float b, float a) { }
}
