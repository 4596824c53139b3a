// Stand-in for Minecraft's SoundType: the break, step and hit sounds of a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    private final String group;

    /** The sounds named block.GROUP.break / step / hit. */
    public SoundType(String group) {
        this.group = group;
    }

    private SoundEvent sound(String kind) { return SoundEvent.m_262824_(new ResourceLocation("block." + group + "." + kind)); }

    /** getBreakSound */
    public SoundEvent m_56775_() { return sound("break"); }

    /** getStepSound */
    public SoundEvent m_56776_() { return sound("step"); }

    /** getHitSound */
    public SoundEvent m_56778_() { return sound("hit"); }
}
