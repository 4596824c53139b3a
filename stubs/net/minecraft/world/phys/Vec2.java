// Stand-in for Minecraft's Vec2: a pair of floats (a rotation).
package net.minecraft.world.phys;

public class Vec2 {
    /** ZERO */
    public static final Vec2 f_82462_ = new Vec2(0f, 0f);
    /** x */
    public final float f_82470_;
    /** y */
    public final float f_82471_;
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        f_82470_ = x;
        f_82471_ = y;
        this.x = x;
        this.y = y;
    }
}
