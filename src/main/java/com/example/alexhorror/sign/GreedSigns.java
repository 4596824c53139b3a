package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ServerScopedState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The disc-loot retaliation layer.
 *
 * Two triggers:
 *   - before a throw: a sign appears in front of the player right away;
 *   - a throw that killed them: {@link #onRespawn} owes them a sign shortly after respawning.
 *
 * The sign always appears in FRONT of the player.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GreedSigns {

    /**
     * The embedded newlines are the line breaks on the sign. The log flattens them to spaces.
     */
    static final String BEFORE_THROW = "your greed\nsickens me";
    static final String AFTER_THROW_DEATH = "that loot\ndoesnt belong\nto you";

    /** A throw-death is claimed if it happened within this many ticks. */
    private static final long CLAIM_TICKS = 12000L;
    /** Respawn sign: a beat after the second life begins. */
    private static final long RESPAWN_DELAY_TICKS = 40L;
    /** Farthest distance in front of the player the sign is tried at. */
    private static final int FRONT_DISTANCE = 3;

    private record Pending(String text, long dueTick) {}

    private static final Map<UUID, Long> KILLED_AT = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Set<UUID> LOOT_SIGN_OWED = ServerScopedState.clearedOnServerStop(new HashSet<>());
    private static final Map<UUID, Pending> PENDING = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private GreedSigns() {}

    // ---- events the caller reports ----------------------------------------

    /** Sign in front of the player before the loot is thrown. */
    public static void beforeThrow(ServerPlayer player) {
        forceInFront(player, BEFORE_THROW);
    }

    /** The throw ended in death — record the claim for Alex. */
    public static void killedByThrow(ServerPlayer player) {
        // The claim is the server tick of the death; claimsDeath() measures the window from it.
        KILLED_AT.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
        LOOT_SIGN_OWED.add(player.m_20148_());
    }

    /** Did this player's death just become Alex's kill? Single source of truth. */
    static boolean claimsDeath(ServerPlayer player) {
        Long at = KILLED_AT.get(player.m_20148_());
        // 12000 ticks is half a Minecraft day. The check only reads the map, so either respawn
        // handler can run first.
        return at != null && player.f_8924_.m_129921_() - at < CLAIM_TICKS;
    }

    // ---- death + respawn ---------------------------------------------------

    public static void showInFrontSoon(ServerPlayer player, String text, long delayTicks) {
        // One pending sign per player: a newer call replaces an unplaced older one.
        PENDING.put(player.m_20148_(),
                new Pending(text, player.f_8924_.m_129921_() + delayTicks));
    }

    /** After a claimed throw-death, the owed sign is scheduled once for the new life. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !claimsDeath(player)) return;
        // Runs only inside the claim window. The owed flag is consumed here, so a second respawn
        // in the window schedules nothing.
        if (!LOOT_SIGN_OWED.remove(player.m_20148_())) return;
        showInFrontSoon(player, AFTER_THROW_DEATH, RESPAWN_DELAY_TICKS);
    }

    // ---- pending placements -------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Checked every END tick, not on an interval, so a short delay such as 40 ticks lands on
        // time.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        long now = event.getServer().m_129921_();
        PENDING.entrySet().removeIf(entry -> {
            if (now < entry.getValue().dueTick()) return false;
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null) return true; // disconnected — nothing to show
            // Keeping the entry retries it every tick until the player is alive again.
            if (!player.m_6084_()) return false; // mid-death; wait for the new body

            boolean placed = forceInFront(player, entry.getValue().text());
            AlexHorrorMod.LOGGER.info("[GreedSigns] player={} text='{}' placed={}",
                    player.m_6302_(), entry.getValue().text().replace('\n', ' '), placed);
            // One attempt only: the entry is dropped whether or not a sign went up.
            return true;
        });
    }

    /**
     * Always "in front": probe a few blocks along the horizontal look direction, farthest first,
     * for a replaceable spot, and force a sign there facing the player's eyes.
     */
    public static boolean forceInFront(ServerPlayer player, String text) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, so the body yaw
        // supplies the direction instead.
        if (flat.m_82556_() < 0.0001) flat = Vec3.m_82498_(0, player.m_146908_());
        flat = flat.m_82541_();

        // Tried at 3, then 2, then 1 block out, with up to two blocks of rise at each.
        for (int distance = FRONT_DISTANCE; distance >= 1; distance--) {
            BlockPos base = BlockPos.m_274446_(player.m_20182_().m_82549_(flat.m_82490_(distance)));
            for (int dy = 0; dy <= 2; dy++) { // a couple of blocks of terrain tolerance
                BlockPos pos = base.m_6630_(dy);
                // Only a replaceable block is overwritten. The forced placement then skips the
                // survival check, so the sign may stand without support.
                if (level.m_8055_(pos).m_247087_()
                        && CaveEntranceSigns.placeStandingSign(level, pos,
                                player.m_146892_(), text, true)) {
                    return true;
                }
            }
        }
        return false;
    }
}
