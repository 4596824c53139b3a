// Stand-in for Minecraft's MobEffects: the vanilla effects the code names.
package net.minecraft.world.effect;

public final class MobEffects {
    private MobEffects() {
    }

    /** BLINDNESS */
    /** DARKNESS */
    public static final MobEffect f_216964_ = new MobEffect("darkness");
    /** BLINDNESS */
    public static final MobEffect f_19610_ = new MobEffect("blindness");
}
