/*
 * On every living tick of a Mob in a server level, while MoonEyesController.isActive holds and the
 * mob is not exempt, it freezes the mob's AI, clears its target and motion, and turns it toward
 * the moon; sounds played at such mobs are cancelled. When the event ends or the mob is exempt,
 * restoreAi returns the mob's original m_21525_ value. The only state is the pair of tags in each
 * mob's persistent data.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.entity.WeepingAngelAlexEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesMobStareController {
    /**
     * FROZEN_TAG shows that ORIGINAL_NO_AI_TAG holds the value from before freezing.
     */
    private static final String FROZEN_TAG = "alexhorror:moon_eyes_frozen";
    private static final String ORIGINAL_NO_AI_TAG = "alexhorror:moon_eyes_original_no_ai";

    private MoonEyesMobStareController() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) {
            return;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // restoreAi does nothing for mobs that were never frozen, so calling it every tick is
        // harmless.
        if (!MoonEyesController.isActive(level) || ignoresMoon(mob, level)) {
            restoreAi(mob);
            return;
        }

        freezeAi(mob);
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_20256_(Vec3.f_82478_);

        // The m_46942_ value is treated as a fraction of a full turn by moonDirection.
        Vec3 direction = moonDirection(level.m_46942_(0.0F));
        applyMoonPose(mob, direction);
        mob.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onMobSound(PlayLevelSoundEvent.AtEntity event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (MoonEyesController.isActive(level) && !ignoresMoon(mob, level)) {
            event.setCanceled(true);
        }
    }

    /**
     * AlexEntity and WeepingAngelAlexEntity are always exempt; DeformedAlexEntity and
     * WhiteEyeCatEntity are exempt only in her city.
     */
    static boolean ignoresMoon(Mob mob, ServerLevel level) {
        return mob instanceof AlexEntity
                || mob instanceof WeepingAngelAlexEntity
                || (CatKillPunishmentController.isHerCity(level) && (mob instanceof DeformedAlexEntity || mob instanceof WhiteEyeCatEntity));
    }

    private static void freezeAi(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        // The original flag is saved only on the first frozen tick; otherwise later ticks would
        // overwrite it with the forced true.
        if (!data.m_128471_(FROZEN_TAG)) {
            data.m_128379_(FROZEN_TAG, true);
            data.m_128379_(ORIGINAL_NO_AI_TAG, mob.m_21525_());
        }
        mob.m_21557_(true);
    }

    private static void restoreAi(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128471_(FROZEN_TAG)) {
            return;
        }
        mob.m_21557_(data.m_128471_(ORIGINAL_NO_AI_TAG));
        data.m_128473_(FROZEN_TAG);
        data.m_128473_(ORIGINAL_NO_AI_TAG);
    }

    private static void applyMoonPose(Mob mob, Vec3 direction) {
        double horizontalDistance = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Example: direction (1, 0, 0) gives yaw -90 and pitch 0, and straight up (0, 1, 0) gives
        // pitch -90.
        float yaw = (float)(Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0D);
        float pitch = (float)-Math.toDegrees(Math.atan2(direction.f_82480_, horizontalDistance));
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        mob.m_5616_(yaw);
        mob.m_146926_(pitch);
    }

    /**
     * Only the x-y plane is used: 0 gives (0, -1, 0), 0.25 gives (1, 0, 0) and 0.5 gives about (0,
     * 1, 0).
     */
    static Vec3 moonDirection(float celestialAngle) {
        double radians = celestialAngle * Math.PI * 2.0D;
        return new Vec3(Math.sin(radians), -Math.cos(radians), 0.0D);
    }
}
