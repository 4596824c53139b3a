// Stand-in for Minecraft's TextureManager.
package net.minecraft.client.renderer.texture;

public class TextureManager {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, AbstractTexture> textures = new java.util.HashMap<>();

    /** register */
    public void m_118495_(net.minecraft.resources.ResourceLocation id, AbstractTexture texture) { textures.put(id, texture); }

    /** getTexture: a registered texture, or an empty one for a file texture */
    public AbstractTexture m_118506_(net.minecraft.resources.ResourceLocation id) { return textures.computeIfAbsent(id, k -> new AbstractTexture() { }); }
}
