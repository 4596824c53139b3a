// Stand-in for Minecraft's LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
    /** turnOnLightLayer */
    public void m_109896_() { }
}
