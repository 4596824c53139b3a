// Stand-in for Mojang's VertexConsumer: vertices go nowhere (nothing is drawn).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    /** color */
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    /** uv */
    default VertexConsumer m_7421_(float u, float v) { return this; }

    /** uv2: the packed light */
    default VertexConsumer m_85969_(int light) { return this; }

    /** endVertex */
    default void m_5752_() { }
}
