/*
 * Spawns a peeking Alex just outside a window near an indoor player. She is removed once the
 * player has looked at her long enough, after a time limit, or if the player dies. trigger uses
 * findPlan to pick the suitable glass block nearest the player and a standing spot outside beside
 * it. It then spawns Alex there in a PEEK pose gazing at the player and records a Peek per player.
 * The server tick counts each Peek's age, plus a notice score that rises while the player looks
 * toward her head and falls otherwise.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Alex Window Peek - while the player is indoors, Alex leans out from beside one of the windows and
 * watches them; once they look at her she ducks away.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexWindowPeekController {
    /**
     * Persistent-data flag set on every window-peek Alex; it is public, so code outside this class
     * can read it.
     */
    public static final String NBT_WINDOW_PEEK = "alexhorror_window_peek";

    private static final int WINDOW_SEARCH_RADIUS = 8;
    /**
     * NOTICE_ANGLE is the half-angle of the look cone in degrees. NOTICE_TICKS_REQUIRED is the
     * notice score that ends the peek. MAX_TICKS ends it anyway after 400 ticks.
     */
    private static final double NOTICE_ANGLE = 25.0;
    private static final int NOTICE_TICKS_REQUIRED = 6;
    private static final int MAX_TICKS = 400;
    private static final Map<UUID, Peek> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private AlexWindowPeekController() {
    }

    public static boolean canTrigger(ServerPlayer player) {
        // findPlan succeeded if the plan it returns has a non-null spot.
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && findPlan(player).spot() != null;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Plan plan = findPlan(player);
        if (plan.spot() == null) {
            AlexHorrorMod.LOGGER.info("[WindowPeek] scan_failed player={} reason={}", player.m_6302_(), plan.reason());
            return ControllerResult.failure(plan.reason());
        }

        ServerLevel level = player.m_284548_();
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        Vec3 at = Vec3.m_82539_(plan.spot());
        Vec3 toPlayer = player.m_146892_().m_82546_(at);
        // Yaw toward the player's eyes, using the same atan2(-dx, dz) convention as the tunnel
        // scene.
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0F / Math.PI));
        alex.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        alex.setCinematicControlledMode(true);
        alex.setScenePose(AlexEntity.ScenePose.PEEK);
        alex.setForcedGazeTarget(player);
        alex.m_20331_(true);
        alex.getPersistentData().m_128379_(NBT_WINDOW_PEEK, true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);
        ACTIVE.put(player.m_20148_(), new Peek(alex.m_20148_()));
        AlexHorrorMod.LOGGER.info("[WindowPeek] spawned player={} window={} alex={}", player.m_6302_(), plan.window(), plan.spot());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Peek>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Peek> entry = iterator.next();
            Peek peek = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = player == null ? null : player.m_284548_().m_8791_(peek.alexId);
            // If the player is gone, or Alex is not found in the player's level, the entity is
            // discarded by id and the peek is dropped.
            if (!(entity instanceof AlexEntity alex)) {
                OtherModEntities.discard(server, List.of(peek.alexId));
                iterator.remove();
                continue;
            }
            peek.ticks++;
            Vec3 head = alex.m_146892_();
            // The score rises by one on each tick the player looks toward her and falls by one
            // otherwise, never below zero. Example: 4 looking ticks, 1 away, then 3 looking gives
            // 4, 3, 6, and 6 ends the peek.
            peek.noticeTicks = isLookingToward(player, head) ? peek.noticeTicks + 1 : Math.max(0, peek.noticeTicks - 1);
            boolean noticed = peek.noticeTicks >= NOTICE_TICKS_REQUIRED;
            if (noticed || peek.ticks >= MAX_TICKS || !player.m_6084_()) {
                AlexHorrorMod.LOGGER.info("[WindowPeek] ducked_away player={} noticed={} ticks={}", player.m_6302_(), noticed, peek.ticks);
                // Cinematic mode is switched off before the entity is removed.
                alex.setCinematicControlledMode(false);
                alex.m_146870_();
                iterator.remove();
            }
        }
    }

    /**
     * A window near an indoor player: a glass block with open sky on its far side and room on the player's
     * side, and a standing spot outside beside it, behind the wall next to the glass.
     */
    private static Plan findPlan(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return Plan.failure("NOT_OVERWORLD");
        if (!player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_20159_()) return Plan.failure("INVALID_PLAYER_STATE");
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        // Indoors is judged only at the block above the player's feet; if it passes the sky check
        // the plan fails as NOT_INDOORS.
        if (level.m_45527_(feet.m_7494_())) return Plan.failure("NOT_INDOORS");

        Plan best = null;
        // Scans a 17 × 3 × 17 box centred on the player, from feet level up to two blocks above.
        for (BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-WINDOW_SEARCH_RADIUS, 0, -WINDOW_SEARCH_RADIUS),
                feet.m_7918_(WINDOW_SEARCH_RADIUS, 2, WINDOW_SEARCH_RADIUS))) {
            if (!isWindow(level.m_8055_(pos))) continue;
            for (Direction out : Direction.Plane.HORIZONTAL) {
                BlockPos outside = pos.m_121945_(out);
                BlockPos inside = pos.m_121945_(out.m_122424_());
                // For each horizontal direction out, the block past the glass must be empty and
                // pass the sky check, and the block on the opposite side must be empty.
                if (!level.m_46859_(outside) || !level.m_45527_(outside) || !level.m_46859_(inside)) continue;
                Vec3 fromWindow = player.m_20182_().m_82546_(Vec3.m_82512_(pos));
                // The player must be on the inner side: the window-to-player offset dotted with
                // out must be negative. A window whose outer side faces the player is skipped.
                if (fromWindow.f_82479_ * out.m_122429_() + fromWindow.f_82481_ * out.m_122431_() >= 0.0) continue;
                for (Direction side : new Direction[]{out.m_122427_(), out.m_122428_()}) {
                    // The neighbour in that side direction must be neither glass nor empty, so
                    // there is wall to hide behind. The spot is then looked for in the outside
                    // column next to it.
                    if (isWindow(level.m_8055_(pos.m_121945_(side))) || level.m_46859_(pos.m_121945_(side))) continue;
                    BlockPos spot = standableNear(level, outside.m_121945_(side));
                    if (spot == null) continue;
                    // Keeps the window nearest the feet by squared distance; on a tie the first
                    // one found stays. reason is an empty string on success.
                    if (best == null || pos.m_123331_(feet) < best.window().m_123331_(feet)) {
                        best = new Plan(pos.m_7949_(), spot, "");
                    }
                }
            }
        }
        return best != null ? best : Plan.failure("NO_WINDOW");
    }

    private static BlockPos standableNear(ServerLevel level, BlockPos column) {
        // Tries the column's own height, then one and two blocks lower, and returns the first
        // standable position.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos candidate = column.m_6630_(dy);
            if (SpawnValidation.isStandableSpawnPos(level, candidate)) return candidate;
        }
        return null;
    }

    private static boolean isWindow(BlockState state) {
        // Both full glass blocks and panes count as windows, through the common tags.
        return state.m_204336_(Tags.Blocks.GLASS) || state.m_204336_(Tags.Blocks.GLASS_PANES);
    }

    private static boolean isLookingToward(ServerPlayer player, Vec3 point) {
        Vec3 to = point.m_82546_(player.m_146892_());
        if (to.m_82556_() < 1.0E-6) return true;
        // Clamped so acos cannot return NaN. A dot of 0.9 is about 25.8 degrees, just outside the
        // 25-degree cone.
        double dot = Mth.m_14008_(player.m_20154_().m_82541_().m_82526_(to.m_82541_()), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot)) <= NOTICE_ANGLE;
    }

    private record Plan(BlockPos window, BlockPos spot, String reason) {
        private static Plan failure(String reason) {
            return new Plan(null, null, reason);
        }
    }

    /**
     * ticks is the age since spawn; noticeTicks is the notice score, which can fall again.
     */
    private static final class Peek {
        private final UUID alexId;
        private int ticks;
        private int noticeTicks;

        private Peek(UUID alexId) {
            this.alexId = alexId;
        }
    }
}
