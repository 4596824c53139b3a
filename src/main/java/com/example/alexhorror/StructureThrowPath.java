/*
 * Pure helpers for moving an object: liftOffset gives an eased rise with sway, as an offset from a
 * base point, and throwPosition gives points along an arc between two positions.
 */
package com.example.alexhorror;

import net.minecraft.world.phys.Vec3;

public final class StructureThrowPath {
    private StructureThrowPath() {
    }

    public static Vec3 liftOffset(double ticks, int liftTicks, float liftHeight) {
        double progress = Math.max(0.0, Math.min(1.0, ticks / (double)liftTicks));
        // smoothstep easing of the lift progress
        double smoothProgress = progress * progress * (3.0 - 2.0 * progress);
        double sway = Math.sin(ticks * 0.12) * 0.8 * smoothProgress;
        // The bob is added only once the lift is complete, so it never disturbs the rise.
        double bob = progress >= 1.0 ? Math.sin(ticks * 0.2) * 0.4 : 0.0;
        return new Vec3(sway, liftHeight * smoothProgress + bob, sway * 0.5);
    }

    public static Vec3 throwPosition(Vec3 from, Vec3 to, double s) {
        double t = Math.max(0.0, Math.min(1.0, s));
        // parabolic arc peaking halfway along the throw
        double envelope = 10.0 * t * (1.0 - t);
        // Horizontal progress uses t squared and so speeds up; at s 0.5 the point is a quarter of
        // the way along and 2.5 above the straight line.
        return from.m_82549_(to.m_82546_(from).m_82490_(t * t))
                .m_82520_(0.0, envelope, 0.0);
    }
}
