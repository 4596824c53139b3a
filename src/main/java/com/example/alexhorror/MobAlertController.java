/*
 * Sets one or two monsters 24 to 64 blocks away on the player. findFarMonsters gathers idle
 * enemies with AI in that range, sorted nearest first. canTrigger only needs that list to be
 * non-empty for an overworld survival player. forceTrigger takes the nearest entries, gives each
 * the player as its target and paths it toward them.
 */
package com.example.alexhorror;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * Mob Alert - one or two far-away monsters notice the player and come for them.
 */
public final class MobAlertController {
    private static final double MIN_DISTANCE = 24.0;
    private static final double MAX_DISTANCE = 64.0;
    private static final double APPROACH_SPEED = 1.2;

    private MobAlertController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        return player != null && AlexWorldContext.isOverworldSurvivalPlayer(player) && !findFarMonsters(player).isEmpty();
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        // Unlike canTrigger, only spectator and creative players are refused here; the dimension
        // is not checked.
        if (player.m_5833_() || player.m_7500_()) return ControllerResult.failure("INVALID_PLAYER_STATE");
        List<Mob> monsters = findFarMonsters(player);
        if (monsters.isEmpty()) {
            AlexHorrorMod.LOGGER.info("[MobAlert] no_far_monsters player={}", player.m_6302_());
            return ControllerResult.failure("NO_FAR_MONSTERS");
        }
        // 1 + nextInt(2) is 1 or 2, capped by how many monsters were found, so a single candidate
        // always gives one.
        int count = Math.min(monsters.size(), 1 + player.m_284548_().f_46441_.m_188503_(2));
        for (Mob monster : monsters.subList(0, count)) {
            monster.m_6710_(player);
            monster.m_21561_(true);
            // Besides setting target and aggression, the navigation call paths the mob toward the
            // player at speed factor 1.2.
            monster.m_21573_().m_5624_(player, APPROACH_SPEED);
            AlexHorrorMod.LOGGER.info("[MobAlert] alerted player={} mob={} dist={}", player.m_6302_(), monster.m_6095_(),
                    String.format("%.1f", Math.sqrt(monster.m_20280_(player))));
        }
        return ControllerResult.success();
    }

    /** Monsters between MIN and MAX distance that are not already after someone, nearest first. */
    private static List<Mob> findFarMonsters(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The box reaches 64 blocks along each axis; the squared-distance tests below trim it to
        // the 24 to 64 block shell.
        AABB box = player.m_20191_().m_82400_(MAX_DISTANCE);
        // Mobs without AI, or already holding a target, are skipped.
        List<Mob> monsters = level.m_6443_(Mob.class, box, mob -> mob instanceof Enemy && mob.m_6084_()
                && !mob.m_21525_() && mob.m_5448_() == null
                && mob.m_20280_(player) >= MIN_DISTANCE * MIN_DISTANCE
                && mob.m_20280_(player) <= MAX_DISTANCE * MAX_DISTANCE);
        monsters.sort(Comparator.comparingDouble(mob -> mob.m_20280_(player)));
        return monsters;
    }
}
