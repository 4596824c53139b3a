// Stand-in for Mojang's VertexConsumer: vertices go nowhere (nothing is drawn).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    /** uv */
    default VertexConsumer m_7421_(float u, float v) { return this; }

    /** endVertex */
    default void m_5752_() { }
}
