// Stand-in for Minecraft's GameRenderer.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** renderLevel */
    public void m_109089_(float partialTick, long finishTimeNano, com.mojang.blaze3d.vertex.PoseStack poseStack) { }
    private final LightTexture lightTexture = new LightTexture();

    /** getPositionTexShader: no shaders here */
    public static ShaderInstance m_172817_() { return null; }
    /** lightTexture */
    public LightTexture m_109154_() { return lightTexture; }
}
