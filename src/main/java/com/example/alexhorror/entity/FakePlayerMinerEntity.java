package com.example.alexhorror.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The fake player found in caves: it stays at the rock face and keeps swinging its pickaxe. */
public class FakePlayerMinerEntity extends FakePlayerEntity {
    private static final int SWING_INTERVAL_TICKS = 8;

    public FakePlayerMinerEntity(EntityType<? extends FakePlayerMinerEntity> type, Level level) {
        super(type, level);
        // Set in the constructor so every miner starts out in a cave. Loading a save also restores
        // the flag.
        this.setInCave(true);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs on the server only. It swings whenever the counter is a multiple of 8: 0, 8, 16 and
        // so on.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % SWING_INTERVAL_TICKS == 0) this.m_6674_(InteractionHand.MAIN_HAND);
    }
}
