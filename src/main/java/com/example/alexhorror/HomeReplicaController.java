/*
 * Copies the non-air blocks of an 11x7x11 box around the player's Overworld home 80 blocks
 * straight up, then teleports the player into the copy. It also sends them a silence packet and
 * spawns Alex beside them in behind-you mode. findPlan decides whether a copy is possible or gives
 * the reason it is not. forceTrigger builds the copy and stores a Replica in ACTIVE under the
 * player's UUID. onServerTick ends each replica once the player leaves the copy's box, dies, logs
 * out or reaches 600 ticks, then clears the placed blocks and Alex, unsilences the client and
 * returns a living player to where they stood. The logout and server-stopping handlers cover cases
 * the tick handler cannot.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.OtherModEntities;
import com.example.alexhorror.network.HomeReplicaSilencePacket;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Home Replica - a copy of the player's house (around their bed) appears high in the sky and the player
 * finds themselves inside it, in dead silence, with Alex somewhere behind them. Then the copy is gone and
 * the player is back where they were.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HomeReplicaController {
    /**
     * houseBox spans home x and z plus or minus 5, 11 blocks. The exit box in onServerTick reaches
     * one block further.
     */
    private static final int HALF_WIDTH = 5;
    /**
     * houseBox runs from one block below home up to HEIGHT-2 above it, 7 layers. findPlan requires
     * home y + 80 + 7 to stay below the level's height limit.
     */
    private static final int HEIGHT = 7;
    /**
     * findPlan counts only blocks at or above home height that pass m_280555_. Fewer than 20 such
     * blocks fails with NO_HOUSE.
     */
    private static final int MIN_HOUSE_BLOCKS = 20;
    private static final int SKY_OFFSET = 80;
    /**
     * Compared squared, so the home may be at most 64 blocks from the player's block (4096).
     */
    private static final double MAX_HOME_DISTANCE = 64.0;
    /**
     * At 20 ticks per second, this is 30 seconds.
     */
    private static final int DURATION_TICKS = 600;
    private static final Map<UUID, Replica> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private HomeReplicaController() {
    }

    /**
     * Makes the same checks as forceTrigger, plus AlexWorldContext's player check, but builds
     * nothing. It still runs findPlan's full block scan.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && findPlan(player).home() != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        Plan plan = findPlan(player);
        if (plan.home() == null) {
            AlexHorrorMod.LOGGER.info("[HomeReplica] scan_failed player={} reason={}", player.m_6302_(), plan.reason());
            return ControllerResult.failure(plan.reason());
        }

        ServerLevel level = player.m_284548_();
        BlockPos home = plan.home();
        List<BlockPos> placed = new ArrayList<>();
        // Non-air blocks are copied with flag 2, and the list records exactly those positions so
        // cleanup removes only what was placed. findPlan has already confirmed that every target
        // position is empty.
        for (BlockPos pos : houseBox(home)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            BlockPos copy = pos.m_6630_(SKY_OFFSET);
            level.m_7731_(copy, state, 2);
            // An immutable position is stored, so the list stays valid after the loop.
            placed.add(copy.m_7949_());
        }
        // If no block beside the copied home can be stood on, the copy is removed again before
        // failing, so no sky blocks are left behind.
        BlockPos stand = standingSpotBeside(level, home.m_6630_(SKY_OFFSET));
        if (stand == null) {
            removeBlocks(level, placed);
            return ControllerResult.failure("NO_STANDING_SPOT");
        }

        // returnTo is the player's exact position before the teleport; both the tick handler and
        // the logout handler send them back there.
        Replica replica = new Replica(placed, home, player.m_20182_());
        // The teleport stays in the same level, keeps the player's yaw and sets pitch to 0.
        player.m_8999_(level, stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        player.m_183634_();
        // Only this player's client receives the silence packet. The matching packet with false is
        // sent when the replica ends.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomeReplicaSilencePacket(true));

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        // Alex is placed beside the player's stand spot and faces opposite the player's yaw. If
        // creation or placement fails, the replica runs without Alex and alexId stays null.
        BlockPos alexSpot = standingSpotBeside(level, stand);
        if (alex != null && alexSpot != null) {
            alex.m_20035_(alexSpot, player.m_146908_() + 180.0F, 0.0F);
            alex.setBehindYouMode(player);
            level.m_7967_(alex);
            replica.alexId = alex.m_20148_();
        }
        ACTIVE.put(player.m_20148_(), replica);
        AlexHorrorMod.LOGGER.info("[HomeReplica] built player={} home={} blocks={} standAt={}", player.m_6302_(), home, placed.size(), stand);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Before logging out, a living player is moved back to returnTo so they don't rejoin in
        // the sky. The entry stays in ACTIVE; on the next tick the handler finds no player, and
        // removes the blocks and Alex.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Replica replica = ACTIVE.get(player.m_20148_());
        if (replica == null || !player.m_6084_()) return;
        player.m_8999_(player.m_284548_(), replica.returnTo.f_82479_, replica.returnTo.f_82480_, replica.returnTo.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_183634_();
    }

    /** The players still log out after this, and are put back then. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Each replica's sky blocks are cleared in the level from m_129783_, and Alex is discarded
        // by UUID through OtherModEntities.
        for (Replica replica : ACTIVE.values()) {
            removeBlocks(event.getServer().m_129783_(), replica.placed);
            OtherModEntities.discard(event.getServer(), Collections.singletonList(replica.alexId));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Replica>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Replica> entry = iterator.next();
            Replica replica = entry.getValue();
            // ticks advances before any check, so it also counts ticks while the player is
            // offline.
            replica.ticks++;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Cleanup uses this level rather than the player's, so it works even when the player
            // is gone.
            ServerLevel level = server.m_129783_();
            // The unit box at the copied home, grown by 6 on every side, is 13 blocks across. For
            // example, home y 64 gives a copy at 144 and an exit box from y 138 to below 151,
            // which covers the copied layers 143 to 149.
            AABB box = new AABB(replica.home.m_6630_(SKY_OFFSET)).m_82400_(HALF_WIDTH + 1);
            boolean inside = player != null && player.m_6084_() && box.m_82390_(player.m_20182_());
            // The replica continues only while the player is online, alive, inside the box and
            // under 600 ticks; anything else ends it on this tick.
            if (inside && replica.ticks < DURATION_TICKS) continue;

            removeBlocks(level, replica.placed);
            if (replica.alexId != null) {
                Entity alex = level.m_8791_(replica.alexId);
                if (alex != null) alex.m_146870_();
            }
            // An offline player gets no packet or teleport here, because the logout handler has
            // already moved them. A dead player receives the unsilence packet but is not
            // teleported.
            if (player != null) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomeReplicaSilencePacket(false));
                if (player.m_6084_()) {
                    player.m_8999_(level, replica.returnTo.f_82479_, replica.returnTo.f_82480_, replica.returnTo.f_82481_,
                            player.m_146908_(), player.m_146909_());
                    player.m_183634_();
                }
            }
            // leftEarly is true whenever the player was not inside, which includes logging out and
            // dying as well as walking out.
            AlexHorrorMod.LOGGER.info("[HomeReplica] ended player={} leftEarly={} ticks={}", entry.getKey(), !inside, replica.ticks);
            iterator.remove();
        }
    }

    /**
     * Checks run in order. Each failure returns a Plan with a null home and the reason code that
     * forceTrigger reports; a successful plan carries an empty reason.
     */
    private static Plan findPlan(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return Plan.failure("NOT_OVERWORLD");
        // The home comes from m_8961_, and it is only accepted when m_8963_ names the Overworld.
        BlockPos home = player.m_8961_();
        if (home == null || !player.m_8963_().equals(Level.f_46428_)) return Plan.failure("NO_HOME");
        if (home.m_123331_(player.m_20183_()) > MAX_HOME_DISTANCE * MAX_HOME_DISTANCE) return Plan.failure("HOME_TOO_FAR");
        ServerLevel level = player.m_284548_();
        // Example: a home at y 64 needs 64 + 80 + 7 = 151 below m_151558_.
        if (home.m_123342_() + SKY_OFFSET + HEIGHT >= level.m_151558_()) return Plan.failure("NO_SKY_ROOM");

        int houseBlocks = 0;
        for (BlockPos pos : houseBox(home)) {
            // The layer below the home is copied but never counted, so a floor alone can't make a
            // house.
            if (pos.m_123342_() >= home.m_123342_() && level.m_8055_(pos).m_280555_()) houseBlocks++;
            // Every target position in the sky must already be empty. The copy therefore never
            // overwrites blocks that removeBlocks would later turn to air.
            if (!level.m_46859_(pos.m_6630_(SKY_OFFSET))) return Plan.failure("NO_SKY_ROOM");
        }
        if (houseBlocks < MIN_HOUSE_BLOCKS) return Plan.failure("NO_HOUSE");
        return new Plan(home, "");
    }

    private static Iterable<BlockPos> houseBox(BlockPos home) {
        // The corners are home + (-5, -1, -5) and home + (5, 5, 5), which gives 847 positions.
        // They are walked once by findPlan and again by forceTrigger.
        return BlockPos.m_121940_(home.m_7918_(-HALF_WIDTH, -1, -HALF_WIDTH), home.m_7918_(HALF_WIDTH, HEIGHT - 2, HALF_WIDTH));
    }

    private static BlockPos standingSpotBeside(ServerLevel level, BlockPos center) {
        // All four horizontal directions are tried at distance 1 before any at distance 2, so the
        // nearest standable block wins. The method returns null after eight failures.
        for (int distance = 1; distance <= 2; distance++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = center.m_5484_(direction, distance);
                if (SpawnValidation.isStandableSpawnPos(level, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Each recorded position is set to air with flag 2, whatever block stands there by then.
     */
    private static void removeBlocks(ServerLevel level, List<BlockPos> placed) {
        for (BlockPos pos : placed) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private record Plan(BlockPos home, String reason) {
        private static Plan failure(String reason) {
            return new Plan(null, reason);
        }
    }

    /**
     * placed is the only record of the copy's blocks, home locates the exit box, and alexId may
     * stay null.
     */
    private static final class Replica {
        private final List<BlockPos> placed;
        private final BlockPos home;
        private final Vec3 returnTo;
        private UUID alexId;
        private int ticks;

        private Replica(List<BlockPos> placed, BlockPos home, Vec3 returnTo) {
            this.placed = placed;
            this.home = home;
            this.returnTo = returnTo;
        }
    }
}
