// Stand-in for Mojang's BufferBuilder: takes no vertices (nothing is drawn).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { }

    /** end */
    public RenderedBuffer m_231175_() { return new RenderedBuffer(); }

    public static class RenderedBuffer {
    }
}
