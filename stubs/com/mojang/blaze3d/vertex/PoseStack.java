// Stand-in for Mojang's PoseStack: a stack of transforms (nothing is drawn, so none are kept).
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

public class PoseStack {
    /** translate */
    public void m_85837_(double x, double y, double z) { }
    /** translate */
    public void m_252880_(float x, float y, float z) { }
    /** scale */
    public void m_85841_(float x, float y, float z) { }
    /** mulPose */
    public void m_252781_(Quaternionf rotation) { }
    /** pushPose */
    public void m_85836_() { }
    /** popPose */
    public void m_85849_() { }
    /** setIdentity */
    public void m_166856_() { }
    /** last */
    public Pose m_85850_() { return new Pose(); }

    /**
     * This is always an identity matrix here, whatever was pushed.
     */
    public static final class Pose {
        /** pose */
        public org.joml.Matrix4f m_252922_() { return new org.joml.Matrix4f(); }
    }
}
