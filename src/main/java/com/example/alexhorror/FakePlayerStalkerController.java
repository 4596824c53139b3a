/*
 * Spawns a copy of a player beside cover near a real player, keeps it there watching, and later
 * removes it. forceTrigger picks a hidden spot and a skin to copy, spawns the fake player frozen
 * and facing the player, and records it in ACTIVE under the player's UUID. onServerTick then moves
 * each entry through two stages. In the watching stage the stalker turns to face the player and
 * counts how many ticks in a row it is looked at. In the slipping stage it walks to its retreat
 * point and is removed once out of sight or out of time.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stalker - a fake copy of a player stands half hidden beside cover (a wall or a trunk), watching.
 * When the player looks at it, it slips away behind the cover and is gone.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FakePlayerStalkerController {
    /**
     * Added to every stalker this class spawns, so the entity carries a marker in its tags.
     */
    public static final String TAG_STALKER = "alexhorror_stalker";

    /**
     * Candidate columns lie in a ring whose distance is compared squared: dx=6, dz=8 gives 100,
     * exactly on the inner edge, and is accepted.
     */
    private static final int MIN_DISTANCE = 10;
    private static final int MAX_DISTANCE = 24;
    /**
     * A spot must be at least 60 degrees off the player's look direction when chosen, but it only
     * counts as seen within 30 degrees, so the player has to turn clearly toward it.
     */
    private static final double OUT_OF_VIEW_ANGLE = 60.0;
    private static final double SEEN_ANGLE = 30.0;
    /**
     * These ticks must be consecutive, because one unseen tick resets the count to zero.
     */
    private static final int SEEN_TICKS_REQUIRED = 4;
    private static final int SLIP_AWAY_TICKS = 20;
    /**
     * Upper bound, in ticks, on the watching stage even if the player never looks.
     */
    private static final int MAX_TICKS = 1200;
    private static final double SLIP_SPEED = 1.3;
    /**
     * One entry per player UUID, so a second trigger for the same player fails with
     * ALREADY_ACTIVE.
     */
    private static final Map<UUID, Stalk> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private FakePlayerStalkerController() {
    }

    /**
     * Checks run from cheapest to costliest, and each failure returns its own reason code; the
     * cover search runs only for a live, non-spectator overworld player.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (!player.m_6084_() || player.m_5833_()) return ControllerResult.failure("INVALID_PLAYER_STATE");

        ServerLevel level = player.m_284548_();
        Hide hide = findHidingSpot(level, player);
        if (hide == null) {
            AlexHorrorMod.LOGGER.info("[Stalker] no_cover player={} pos={}", player.m_6302_(), player.m_20183_());
            return ControllerResult.failure("NO_COVER_SPOT");
        }
        PlayerDataStorage.PlayerData mimic = pickMimic(level, player);
        FakePlayerEntity stalker = ModEntities.FAKE_PLAYER.get().m_20615_(level);
        if (stalker == null) return ControllerResult.failure("CREATE_FAILED");
        stalker.setPlayerData(mimic.name, mimic.uuid, mimic.isSlim, mimic.skinTextureValue, mimic.skinTextureSignature);
        MimicEquipment.applyFromBestSource(stalker, level.m_7654_().m_6846_().m_11259_(mimic.uuid), mimic, false);
        stalker.m_20035_(hide.feet(), 0.0F, 0.0F);
        stalker.m_21391_(player, 360.0F, 360.0F);
        stalker.m_21557_(true);
        stalker.m_21530_();
        stalker.m_20049_(TAG_STALKER);
        level.m_7967_(stalker);
        // Only the stalker's UUID is kept, and the entity is looked up again on each tick, so a
        // removed entity is caught there.
        ACTIVE.put(player.m_20148_(), new Stalk(stalker.m_20148_(), hide.retreat()));
        AlexHorrorMod.LOGGER.info("[Stalker] spawned player={} as={} at={} retreat={}", player.m_6302_(), mimic.name, hide.feet(), hide.retreat());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase makes the loop run once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Stalk>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Stalk> entry = iterator.next();
            Stalk stalk = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = player == null ? null : player.m_284548_().m_8791_(stalk.stalkerId);
            // The player is offline or the entity is no longer in the player's level; the
            // overworld is searched for it so no stalker is left standing, and the entry is
            // dropped.
            if (!(entity instanceof FakePlayerEntity stalker)) {
                Entity orphan = server.m_129783_().m_8791_(stalk.stalkerId);
                if (orphan instanceof FakePlayerEntity) orphan.m_146870_();
                iterator.remove();
                continue;
            }
            stalk.ticks++;
            // A negative slipTicks marks the watching stage.
            if (stalk.slipTicks < 0) {
                stalker.m_21391_(player, 360.0F, 360.0F);
                boolean seen = angleTo(player, stalker.m_146892_()) <= SEEN_ANGLE && hasLineOfSight(player, stalker.m_146892_());
                // Example: three seen ticks followed by one glance away set the count back to 0,
                // and four fresh seen ticks are needed.
                stalk.seenTicks = seen ? stalk.seenTicks + 1 : 0;
                if (stalk.seenTicks >= SEEN_TICKS_REQUIRED || stalk.ticks >= MAX_TICKS || !player.m_6084_()) {
                    stalk.slipTicks = 0;
                    stalker.m_21557_(false);
                    stalker.m_21573_().m_26519_(stalk.retreat.f_82479_, stalk.retreat.f_82480_, stalk.retreat.f_82481_, SLIP_SPEED);
                    AlexHorrorMod.LOGGER.info("[Stalker] slipping_away player={} seen={}", player.m_6302_(), stalk.seenTicks >= SEEN_TICKS_REQUIRED);
                }
                // The stalker starts moving on the next tick, once slipTicks is 0.
                continue;
            }
            stalk.slipTicks++;
            boolean hidden = !hasLineOfSight(player, stalker.m_146892_());
            // Removal waits for more than 5 slip ticks before hiding counts, which gives the
            // stalker time to move, and happens at 20 ticks whatever the sight line.
            if (stalk.slipTicks >= SLIP_AWAY_TICKS || (stalk.slipTicks > 5 && hidden)) {
                AlexHorrorMod.LOGGER.info("[Stalker] gone player={} hidden={}", player.m_6302_(), hidden);
                stalker.m_146870_();
                iterator.remove();
            }
        }
    }

    /** Another known player when there is one, otherwise the player themself. */
    private static PlayerDataStorage.PlayerData pickMimic(ServerLevel level, ServerPlayer player) {
        List<PlayerDataStorage.PlayerData> others = new ArrayList<>();
        // Known players come from the PlayerDataStorage of the server's overworld, and the target
        // player is left out.
        for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level.m_7654_().m_129783_()).getAllPlayers()) {
            if (!data.uuid.equals(player.m_20148_())) others.add(data);
        }
        return others.isEmpty() ? PlayerDataStorage.PlayerData.fromPlayerSnapshot(player)
                : others.get(level.f_46441_.m_188503_(others.size()));
    }

    /**
     * A standing spot out of the player's current view, in their line of sight, with a solid block at head
     * height on one side (the cover) and a spot past the cover to slip away to.
     */
    private static Hide findHidingSpot(ServerLevel level, ServerPlayer player) {
        List<BlockPos> columns = new ArrayList<>();
        BlockPos center = player.m_20183_();
        for (int dx = -MAX_DISTANCE; dx <= MAX_DISTANCE; dx++) {
            for (int dz = -MAX_DISTANCE; dz <= MAX_DISTANCE; dz++) {
                int distanceSqr = dx * dx + dz * dz;
                if (distanceSqr >= MIN_DISTANCE * MIN_DISTANCE && distanceSqr <= MAX_DISTANCE * MAX_DISTANCE) {
                    columns.add(center.m_7918_(dx, 0, dz));
                }
            }
        }
        // The shuffle is seeded from the level's random source, so columns are tried in random
        // order but still draw on the world's random.
        java.util.Collections.shuffle(columns, new java.util.Random(level.f_46441_.m_188505_()));
        for (BlockPos column : columns) {
            // Each column is tried at five foot heights, from 2 below to 2 above the player's
            // block height.
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos feet = column.m_6630_(dy);
                Hide hide = hideAt(level, player, feet);
                if (hide != null) return hide;
            }
        }
        return null;
    }

    private static Hide hideAt(ServerLevel level, ServerPlayer player, BlockPos feet) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // A side qualifies as cover only when the block next to head height passes the
            // solidity check.
            if (!level.m_8055_(feet.m_121945_(side).m_7494_()).m_280555_()) continue;
            // The checks that follow do not depend on the side, so a failure rejects the whole
            // spot and no other side is tried.
            if (!SpawnValidation.isStandableSpawnPos(level, feet)) return null;
            Vec3 eye = Vec3.m_82539_(feet).m_82520_(0.0, 1.62, 0.0);
            // The spot must be out of the current view yet visible, so the player can find it by
            // turning.
            if (angleTo(player, eye) < OUT_OF_VIEW_ANGLE || !hasLineOfSight(player, eye)) return null;
            // The retreat candidates are the two cells diagonally past the cover and the cell two
            // steps beyond it, in that order; the first standable one becomes the retreat point.
            for (BlockPos behind : new BlockPos[]{feet.m_121945_(side.m_122427_()).m_121945_(side),
                    feet.m_121945_(side.m_122428_()).m_121945_(side), feet.m_5484_(side, 2)}) {
                if (SpawnValidation.isStandableSpawnPos(level, behind)) return new Hide(feet, Vec3.m_82539_(behind));
            }
        }
        return null;
    }

    /**
     * Returns the angle in degrees, from 0 to 180, between the player's look and the direction to
     * the point; a point straight behind gives 180, and a point at the eye gives 0.
     */
    private static double angleTo(ServerPlayer player, Vec3 point) {
        Vec3 to = point.m_82546_(player.m_146892_());
        if (to.m_82556_() < 1.0E-6) return 0.0;
        // The clamp keeps rounding after normalising inside acos's domain, which would otherwise
        // yield NaN.
        double dot = Mth.m_14008_(player.m_20154_().m_82541_().m_82526_(to.m_82541_()), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    private static boolean hasLineOfSight(ServerPlayer player, Vec3 point) {
        // Traces from the player's eye against visual block shapes and ignores fluids; a MISS
        // means nothing blocks the view.
        ClipContext context = new ClipContext(player.m_146892_(), point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
        return player.m_284548_().m_45547_(context).m_6662_() == HitResult.Type.MISS;
    }

    private record Hide(BlockPos feet, Vec3 retreat) {
    }

    private static final class Stalk {
        private final UUID stalkerId;
        private final Vec3 retreat;
        private int ticks;
        private int seenTicks;
        /**
         * -1 means the stalker has not started slipping away.
         */
        private int slipTicks = -1;

        private Stalk(UUID stalkerId, Vec3 retreat) {
            this.stalkerId = stalkerId;
            this.retreat = retreat;
        }
    }
}
