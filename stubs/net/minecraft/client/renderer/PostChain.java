// Stand-in for Minecraft's PostChain: a post-processing shader chain (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation name) throws IOException {
    }

    /** resize */
    public void m_110025_(int width, int height) { }

    /** process */
    public void m_110023_(float partialTick) { }

    @Override
    public void close() { }
}
