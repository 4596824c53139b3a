// Stand-in for Minecraft's PostChain: a post-processing shader chain (nothing is drawn).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dev.Console;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads a chain's JSON from the class path and collects its pass names, but unlike the game it
 * loads no shaders or targets, and resizing, processing and closing draw or free nothing.
 */
public class PostChain implements AutoCloseable {
    /** Reads the chain's JSON from the resources, as the game's resource manager does; throws when it is missing or names no passes. */
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation name) throws IOException {
        String file = "assets/" + name.m_135827_() + "/" + name.m_135815_();
        InputStream in = PostChain.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new FileNotFoundException(name.toString());
        }
        List<String> passes = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement passList = JsonParser.parseReader(reader).getAsJsonObject().get("passes");
            if (passList != null && passList.isJsonArray()) {
                for (JsonElement pass : (JsonArray) passList) {
                    passes.add(pass.getAsJsonObject().get("name").getAsString());
                }
            }
        } catch (RuntimeException bad) {
            throw new IOException("Invalid post chain " + name + ": " + bad.getMessage());
        }
        if (passes.isEmpty()) {
            throw new IOException("Post chain " + name + " names no passes");
        }
        Console.print("post", "chain " + name + " built: " + String.join(" -> ", passes));
    }

    /** resize */
    public void m_110025_(int width, int height) { }

    /** process: nothing is drawn; the frame shows the effect applied */
    public void m_110023_(float partialTick) { net.minecraft.server.dev.ClientFrame.note("post effect", "post effect applied"); }

    @Override
    public void close() { }
}
