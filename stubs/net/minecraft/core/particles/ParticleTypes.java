// Stand-in for Minecraft's ParticleTypes: the particles the code names (nothing is drawn here).
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {
    }

    /**
     * Plain objects here, unlike Minecraft's registered particle types.
     */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType();
    /** LARGE_SMOKE */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType();
    /** DRIPPING_LAVA */
    public static final SimpleParticleType f_123800_ = new SimpleParticleType();
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType();
}
