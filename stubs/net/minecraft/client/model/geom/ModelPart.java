// Stand-in for Minecraft's ModelPart: a model part's rotation and visibility.
package net.minecraft.client.model.geom;

public class ModelPart {
    /** xRot */
    public float f_104203_;
    /** yRot */
    public float f_104204_;
    /** zRot */
    public float f_104205_;
    /** visible */
    public boolean f_104207_ = true;

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        // Rotation only; Minecraft's copyFrom also copies position.
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }
}
