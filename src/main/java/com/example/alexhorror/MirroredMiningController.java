/*
 * Plays back the player's recent mining as block sounds from a natural solid block 5 to 10 blocks
 * behind them. onBlockBreak keeps LAST_MINED per player: the last broken block state, its game
 * tick and a count of breaks less than 100 ticks apart. canTrigger needs that mining to be recent,
 * no echo within the last 6000 ticks, and a spot from findEchoSpot. forceTrigger checks the player
 * and the spot, queues an Echo in ACTIVE and stamps LAST_ECHO_TICK. Each server tick advances
 * every Echo, playing three hit sounds and one break sound per echoed block until its total is
 * reached.
 */
package com.example.alexhorror;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mirrored Mining - right after the player mines, the sounds of their own mining come back from
 * inside the rock behind them: a few pick hits and a block breaking, for each block they just broke.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MirroredMiningController {
    /**
     * Breaks no more than this many ticks apart extend one mining run, and canTrigger treats older
     * mining as stale.
     */
    private static final long RECENT_MINING_TICKS = 100L;
    private static final long COOLDOWN_TICKS = 6000L;
    private static final int MIN_ECHO_DISTANCE = 5;
    private static final int MAX_ECHO_DISTANCE = 10;
    private static final int ECHO_DELAY_TICKS = 10;
    private static final int HITS_PER_BLOCK = 3;
    private static final int TICKS_BETWEEN_HITS = 5;
    /**
     * Caps how many mined blocks one echo repeats, whatever the run count.
     */
    private static final int MAX_ECHOED_BLOCKS = 3;

    private static final Map<UUID, Mined> LAST_MINED = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Echo> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Game tick at which each player's last echo started; it is kept after the echo ends so the
     * cooldown outlasts it.
     */
    private static final Map<UUID, Long> LAST_ECHO_TICK = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private MirroredMiningController() {
    }

    public static boolean canTrigger(ServerPlayer player, long now) {
        if (player == null || ACTIVE.containsKey(player.m_20148_())) return false;
        Long lastEcho = LAST_ECHO_TICK.get(player.m_20148_());
        // Cooldown: 6000 ticks must pass since the last echo started.
        if (lastEcho != null && now - lastEcho < COOLDOWN_TICKS) return false;
        Mined mined = LAST_MINED.get(player.m_20148_());
        if (mined == null || now - mined.tick > RECENT_MINING_TICKS) return false;
        return findEchoSpot(player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        // Unlike canTrigger, these checks require a living survival player underground in the
        // overworld, but they skip the cooldown and recent-mining tests.
        if (!(player.m_9236_() instanceof ServerLevel level)) return ControllerResult.failure("NOT_SERVER_LEVEL");
        if (!level.m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        if (!AlexWorldContext.isSurvivalPlayer(player) || !player.m_6084_()) return ControllerResult.failure("INVALID_PLAYER_STATE");
        if (!AlexWorldContext.isInCave(player)) return ControllerResult.failure("NOT_UNDERGROUND");
        BlockPos spot = findEchoSpot(player);
        if (spot == null) {
            AlexHorrorMod.LOGGER.info("[MirroredMining] scan_failed player={} reason=NO_ROCK_BEHIND", player.m_6302_());
            return ControllerResult.failure("NO_ROCK_BEHIND");
        }

        Mined mined = LAST_MINED.get(player.m_20148_());
        // With no mining record the echo uses the sound of the block at the spot itself and counts
        // as one block.
        BlockState sound = mined != null ? mined.state : level.m_8055_(spot);
        int blocks = mined != null ? Math.min(MAX_ECHOED_BLOCKS, mined.count) : 1;
        // Each block needs HITS_PER_BLOCK hits plus one break; a run of 5 breaks is capped at 3
        // blocks, giving 3 * 4 = 12 sounds.
        ACTIVE.put(player.m_20148_(), new Echo(spot, sound, blocks * (HITS_PER_BLOCK + 1)));
        LAST_ECHO_TICK.put(player.m_20148_(), level.m_46467_());
        AlexHorrorMod.LOGGER.info("[MirroredMining] echo player={} spot={} block={} blocks={}", player.m_6302_(), spot, sound.m_60734_(), blocks);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        // Breaks made while an echo plays are not recorded, so they don't feed the next run.
        if (ACTIVE.containsKey(player.m_20148_())) return;
        long now = level.m_46467_();
        Mined previous = LAST_MINED.get(player.m_20148_());
        // A break within 100 ticks of the previous one extends the run; otherwise the count
        // restarts at 1.
        int count = previous != null && now - previous.tick <= RECENT_MINING_TICKS ? previous.count + 1 : 1;
        LAST_MINED.put(player.m_20148_(), new Mined(event.getState(), now, count));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Echo>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Echo> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Echo echo = entry.getValue();
            // An echo whose player has left or died is dropped without playing the rest.
            if (player == null || !player.m_6084_()) {
                iterator.remove();
                continue;
            }
            echo.ticks++;
            // The first sound plays on tick 10 and then every 5 ticks (10, 15, 20 and so on), so
            // 12 sounds end on tick 65.
            if (echo.ticks < ECHO_DELAY_TICKS || (echo.ticks - ECHO_DELAY_TICKS) % TICKS_BETWEEN_HITS != 0) continue;

            ServerLevel level = player.m_284548_();
            SoundType type = echo.state.getSoundType(level, echo.spot, player);
            // Every fourth sound, at played counts 3, 7 and 11, is the louder, lower break sound;
            // the rest are hits.
            boolean breakSound = (echo.played + 1) % (HITS_PER_BLOCK + 1) == 0;
            // With a null player the sound goes to everyone nearby, the miner included, from the
            // centre of the echo block.
            level.m_6263_(null, echo.spot.m_123341_() + 0.5, echo.spot.m_123342_() + 0.5, echo.spot.m_123343_() + 0.5,
                    breakSound ? type.m_56775_() : type.m_56778_(), SoundSource.BLOCKS,
                    breakSound ? 0.9F : 0.5F, breakSound ? 0.8F : 0.6F);
            echo.played++;
            if (echo.played >= echo.total) {
                AlexHorrorMod.LOGGER.info("[MirroredMining] finished player={} sounds={}", player.m_6302_(), echo.played);
                iterator.remove();
            }
        }
    }

    /** A solid block inside the rock behind the player, at head height, out of their sight. */
    private static BlockPos findEchoSpot(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // back is the horizontal direction opposite the player's yaw, and head is the block above
        // their feet.
        Direction back = Direction.m_122364_(player.m_146908_()).m_122424_();
        BlockPos head = player.m_20183_().m_7494_();
        // Distances are tried nearest first, and at each one the centre column comes before the
        // spots two blocks to either side, so the first match is the closest.
        for (int i = MIN_ECHO_DISTANCE; i <= MAX_ECHO_DISTANCE; i++) {
            BlockPos center = head.m_5484_(back, i);
            for (BlockPos pos : new BlockPos[]{center, center.m_5484_(back.m_122427_(), 2), center.m_5484_(back.m_122428_(), 2)}) {
                if (!SpawnValidation.isSpawnPosValid(level, pos)) continue;
                BlockState state = level.m_8055_(pos);
                // Only natural ground qualifies, and the first such block found is returned.
                if (AlexWorldContext.isNaturalGround(state)) return pos;
            }
        }
        return null;
    }

    /**
     * One record per player, replaced on each recorded break.
     */
    private record Mined(BlockState state, long tick, int count) {
    }

    /**
     * ticks counts server ticks since the echo was queued and played counts sounds so far; total
     * is fixed at creation.
     */
    private static final class Echo {
        private final BlockPos spot;
        private final BlockState state;
        private final int total;
        private int ticks;
        private int played;

        private Echo(BlockPos spot, BlockState state, int total) {
            this.spot = spot;
            this.state = state;
            this.total = total;
        }
    }
}
