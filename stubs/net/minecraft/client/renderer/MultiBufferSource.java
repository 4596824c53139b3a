// Stand-in for Minecraft's MultiBufferSource: buffers by render type (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Every render type shares the one builder, and ending a batch flushes nothing, unlike the game.
 */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder); }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            net.minecraft.server.dev.ClientFrame.note("drawing " + type, "drew " + type);
            return builder;
        }

        /** endBatch */
        public void m_109911_() { }
    }
}
