// Stand-in for Minecraft's LightningBolt: on its first tick it thunders, sets fire where it lands (unless visual only) and strikes the entities around it; it is gone after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** setVisualOnly */
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (life == 2 && f_19853_ instanceof ServerLevel level) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12090_, SoundSource.WEATHER, 10000.0F, 1.0F);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12089_, SoundSource.WEATHER, 2.0F, 1.0F);
            BlockPos pos = m_20183_();
            // Fire only goes on the landing block here, with no check of the fire-tick game rule
            // or difficulty as Minecraft makes.
            if (!visualOnly && level.m_8055_(pos).m_60795_()) level.m_46597_(pos, net.minecraft.world.level.block.BaseFireBlock.m_49245_(level, pos));
            if (!visualOnly) {
                for (Entity e : level.m_6249_(this, new net.minecraft.world.phys.AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3), Entity::m_6084_)) {
                    if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityStruckByLightningEvent(e, this))) e.m_8038_(level, this);
                }
            }
        }
        if (--life < 0) m_146870_();
    }
}
