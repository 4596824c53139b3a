// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) { }
}
