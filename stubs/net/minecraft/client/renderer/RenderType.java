// Stand-in for Minecraft's RenderType.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * A render type here is only its name, with no shader or buffer state.
 */
public class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent " + texture); }
    /** eyes */
    public static RenderType m_110488_(ResourceLocation texture) { return new RenderType("eyes " + texture); }
    /** entityCutout */
    public static RenderType m_110452_(ResourceLocation texture) { return new RenderType("entity_cutout " + texture); }

    /** text */
    public static RenderType m_110497_(ResourceLocation texture) { return new RenderType("text " + texture); }

    @Override
    public String toString() { return name; }
}
