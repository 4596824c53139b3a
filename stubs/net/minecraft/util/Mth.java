// Stand-in for Minecraft's Mth math helpers.
package net.minecraft.util;

/**
 * Sine and cosine call Math directly here, while Minecraft's Mth reads them from a lookup table,
 * so results can differ slightly.
 */
public final class Mth {
    private Mth() {
    }

    /** sin */
    public static float m_14031_(float f) { return (float) Math.sin(f); }
    /** cos */
    public static float m_14089_(float f) { return (float) Math.cos(f); }
    /** atan2 */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** floor */
    public static int m_14107_(double d) { return (int) Math.floor(d); }
    /** floor */
    public static int m_14143_(float f) { return (int) Math.floor(f); }
    /** ceil */
    public static int m_14165_(double d) { return (int) Math.ceil(d); }
    /** clamp int */
    public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    /** clamp float */
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    /** clamp double */
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    /** lerp float */
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** lerp double */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    /** wrapDegrees float */
    public static float m_14177_(float d) { float f = d % 360f; if (f >= 180f) f -= 360f; if (f < -180f) f += 360f; return f; }
    /** square */
    public static float m_14207_(float f) { return f * f; }
    /** rotLerp */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
}
