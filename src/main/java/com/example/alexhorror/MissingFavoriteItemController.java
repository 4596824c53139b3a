/*
 * Takes a player's most-used single tool or weapon out of their inventory for a while, then gives
 * it back either as a dropped item placed near them after a sign or straight into their inventory.
 * Play events such as ticks, block breaks and attacks build per-item scores in a per-level State,
 * keyed by player and by a UUID written into each item's tag. canTrigger and the force methods
 * pick a candidate, and startEscrow moves it into an ActiveEvent plus a backup copy in the
 * player's persistent data. Each player tick moves the ActiveEvent through WAITING, SIGN_PLACED,
 * DROPPED and PICKUP_CONFIRMED, and the failure paths lead into restoreToInventory. Login, logout,
 * respawn, dimension changes, death and a server-tick retry loop all push unfinished events toward
 * restoration, and a completed event starts a cooldown.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MissingFavoriteItemController {
    /**
     * Key under which each ServerLevel's State is stored by getState, so every dimension keeps its
     * own active, score and cooldown maps.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_missing_favorite_item";
    /**
     * Item tag key holding the UUID that identifies one tool across slot moves; ensureFavoriteId
     * writes it, while sameFavoriteId and favoriteId only read it.
     */
    private static final String FAVORITE_ID_TAG = "alexhorror_favorite_item_id";
    /**
     * Key inside the player's "PlayerPersisted" compound that holds a second copy of the escrowed
     * stack and its slot, used when the State copy is empty or the event is gone.
     */
    private static final String PLAYER_BACKUP = "alexhorror_missing_favorite_backup";
    /**
     * Boolean marker set on each payoff ItemEntity, so onItemJoin can recognise drops made here
     * and reject those that no event still tracks.
     */
    private static final String ESCROW_DROP_TAG = "alexhorror_missing_favorite_drop";

    private static final int DEFAULT_DELAY_SECONDS = 180;
    private static final int MIN_DELAY_SECONDS = 1;
    private static final int MAX_DELAY_SECONDS = 600;
    /**
     * Floor on the escrow length: startEscrow takes the larger of this and delaySeconds times 20,
     * so a request of 180 seconds or less lands on 3600 ticks, while 600 seconds gives 12000.
     */
    private static final long MIN_PAYOFF_DELAY_TICKS = 3600L;
    /**
     * Ticks tickActive waits after signPlacedTick before trying the drop; with a sign placed at
     * tick 5000, the first drop attempt is at 5060.
     */
    private static final long SIGN_TO_DROP_DELAY_TICKS = 60L;
    /**
     * Window after earliestPayoffTick during which the sign and drop are attempted; once now
     * exceeds earliestPayoffTick by more than this, the item goes back to the inventory with
     * reason NO_SAFE_PAYOFF_POS.
     */
    private static final long PAYOFF_TIMEOUT_TICKS = 6000L;
    /**
     * Added to the current tick by completeEscrow, and canTrigger refuses while the stored value
     * is greater than now: an event completed at tick 100000 blocks new ones until 172000.
     * startEscrow checks it only when bypassCooldown is false, and both force methods pass true.
     */
    private static final long LOCAL_COOLDOWN_TICKS = 72000L;
    /**
     * Lowest FavoriteScore.value a stack needs to become a candidate when allowUntracked is false,
     * as in every call of findFavoriteCandidate here.
     */
    private static final double MIN_FAVORITE_SCORE = 60.0D;

    private MissingFavoriteItemController() {
    }

    /**
     * Acts only on the END phase for server players. It first updates usage scores, then advances
     * this player's ActiveEvent in the State of the player's current level, if there is one.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        State state = getState(level);
        // Sampling on every 20th tick and adding 20 keeps heldTicks close to real holding time
        // while touching the State only once a second.
        if (now % 20L == 0L) {
            ItemStack held = player.m_21205_();
            if (isEligibleTool(held)) {
                // The held stack gets an id on first sight, so later scoring, escrow and carrying
                // checks can find the same item after it moves between slots.
                UUID itemId = ensureFavoriteId(held);
                FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
                score.heldTicks += 20L;
                // The 0 to 8 range matches the slot range that FavoriteScore.value rewards with
                // its hotbar bonus.
                if (player.m_150109_().f_35977_ >= 0 && player.m_150109_().f_35977_ <= 8) {
                    score.hotbarTicks += 20L;
                }
                score.itemDescription = held.m_41786_().getString();
                state.m_77762_();
            }
        }

        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return;
        }
        // Any Throwable from tickActive is logged and answered with restoreToInventory, so a
        // failing payoff step still tries to give the item back.
        try {
            tickActive(level, player, state, active, now);
        } catch (Throwable t) {
            AlexHorrorMod.LOGGER.error("[MissingFavoriteItem] payoff failed, returning item", t);
            restoreToInventory(level, player, state, active, "PAYOFF_FAILED");
        }
    }

    /**
     * Each block broken while an eligible tool is held adds one to blocksMined for that item,
     * worth 8 points in FavoriteScore.value.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return;
        }
        State state = getState(level);
        UUID itemId = ensureFavoriteId(held);
        FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
        score.blocksMined++;
        score.itemDescription = held.m_41786_().getString();
        state.m_77762_();
    }

    /**
     * Each attack made with an eligible tool in hand adds one to attacks, worth 12 points in
     * FavoriteScore.value; like onBlockBreak, this tags the item with an id if it had none.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return;
        }
        State state = getState(level);
        UUID itemId = ensureFavoriteId(held);
        FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
        score.attacks++;
        score.itemDescription = held.m_41786_().getString();
        state.m_77762_();
    }

    /**
     * Login, logout, respawn and dimension change each call recoverBackup with a reason string
     * that reaches the logs and completeEscrow. Each call tries to finish the player's escrow in
     * every level and to return any leftover backup.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recoverBackup(player, "LOGIN");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recoverBackup(player, "LOGOUT");
        }
    }

    /**
     * At respawn the player passes restoreToInventory's m_6084_ check again, so an event marked
     * RESTORE_PENDING at death can now be returned.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recoverBackup(player, "RESPAWN");
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recoverBackup(player, "DIMENSION_CHANGE");
        }
    }

    /**
     * Death does not return the item directly, because restoreToInventory refuses a player who
     * fails m_6084_. The event is flagged RESTORE_PENDING instead, so onServerTick, onPlayerTick
     * or recoverBackup returns it later.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        markRestorePending(level, player.m_20148_(), "PLAYER_DEATH");
    }

    /**
     * Cancels the join of any tagged payoff drop whose entity UUID is not tracked by an
     * ActiveEvent in this level, for example one that returns with its chunk after the event was
     * completed or restored. Without this, the player could hold both the restored copy and the
     * drop. Untagged items and tracked drops pass unchanged.
     */
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!item.getPersistentData().m_128471_(ESCROW_DROP_TAG)) {
            return;
        }
        UUID id = item.m_20148_();
        boolean live = getState(level).active.values().stream()
                .anyMatch(active -> id.equals(active.itemEntityId));
        if (!live) {
            event.setCanceled(true);
            AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] removed a stale payoff drop entity={} pos={}",
                    id, item.m_20183_());
        }
    }

    /**
     * Only the player whose event owns a tracked drop may pick it up, and anyone else's pickup is
     * cancelled. The owner's pickup only switches the phase to PICKUP_CONFIRMED; tickActive
     * finishes the event once the entity is gone and the item is found in the inventory.
     */
    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        State state = getState(level);
        UUID itemEntityId = event.getItem().m_20148_();
        for (Map.Entry<UUID, ActiveEvent> entry : state.active.entrySet()) {
            ActiveEvent active = entry.getValue();
            if (active.itemEntityId == null || !active.itemEntityId.equals(itemEntityId)) {
                continue;
            }
            if (!entry.getKey().equals(player.m_20148_())) {
                event.setCanceled(true);
                return;
            }
            active.phase = Phase.PICKUP_CONFIRMED;
            active.restoreReason = "PICKUP_CONFIRMED";
            state.m_77762_();
            return;
        }
    }

    /**
     * At the end of each server tick, retries every RESTORE_PENDING event in every level, but only
     * for players who are online and pass the same m_6084_ check that restoreToInventory requires.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            State state = getState(level);
            if (state.active.isEmpty()) {
                continue;
            }
            // The keys are copied into an array first, because restoreToInventory removes entries
            // from state.active and would otherwise break iteration over the live key set.
            for (UUID playerId : state.active.keySet().toArray(UUID[]::new)) {
                ActiveEvent active = state.active.get(playerId);
                if (active == null || active.phase != Phase.RESTORE_PENDING) {
                    continue;
                }
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player != null && player.m_6084_()) {
                    restoreToInventory(level, player, state, active, "RESTORE_PENDING");
                }
            }
        }
    }

    /**
     * Returns true only when the player has no event in this level, no running cooldown, passes
     * isSafeForStart, has no active major event according to EventDirector, and owns a stack
     * scoring at least MIN_FAVORITE_SCORE. The candidate search tags every eligible stack with an
     * id and creates score entries as a side effect.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        State state = getState(level);
        long now = level.m_46467_();
        if (state.active.containsKey(player.m_20148_())) {
            return false;
        }
        if (state.cooldowns.getOrDefault(player.m_20148_(), 0L) > now) {
            return false;
        }
        if (!isSafeForStart(player)) {
            return false;
        }
        if (EventDirector.hasActiveMajorEvent(player)) {
            return false;
        }
        return findFavoriteCandidate(state, player, false) != null;
    }

    /**
     * Skips the cooldown and major-event checks but still needs a candidate at or above
     * MIN_FAVORITE_SCORE; startEscrow then repeats the existing-event and safety checks.
     */
    public static ControllerResult forceTrigger(ServerPlayer player, int delaySeconds) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        Candidate candidate = findFavoriteCandidate(state, player, false);
        if (candidate == null) {
            return ControllerResult.failure("NO_ELIGIBLE_FAVORITE_ITEM");
        }
        return startEscrow(level, player, state, candidate, delaySeconds, true);
    }

    /**
     * Escrows the held tool whatever its score; the 10000 value only fills the Candidate record.
     * The slot comes from the inventory's f_35977_ value, and startEscrow checks that this slot
     * still holds the item id.
     */
    public static ControllerResult forceTriggerHeld(ServerPlayer player, int delaySeconds) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return ControllerResult.failure("NO_ELIGIBLE_HELD_ITEM");
        }
        UUID itemId = ensureFavoriteId(held);
        Candidate candidate = new Candidate(player.m_150109_().f_35977_, held, itemId, 10000.0D);
        State state = getState(level);
        return startEscrow(level, player, state, candidate, delaySeconds, true);
    }

    /**
     * Ends the event early. If a payoff position exists, the item is dropped even from WAITING
     * because allowWithoutSign is true. If tryPayoffDrop refuses, for example because a drop
     * already exists, the item goes back into the inventory, which discards that drop.
     */
    public static ControllerResult returnNow(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return ControllerResult.failure("NO_ACTIVE_ESCROW");
        }
        if (isSafeForPayoff(player) && tryPayoffDrop(level, player, state, active, level.m_46467_(), true)) {
            return ControllerResult.success();
        }
        return restoreToInventory(level, player, state, active, "RETURN_COMMAND");
    }

    /**
     * Always takes the inventory route, and restoreToInventory discards any tracked drop first, so
     * the item is not duplicated.
     */
    public static ControllerResult cancel(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return ControllerResult.failure("NO_ACTIVE_ESCROW");
        }
        return restoreToInventory(level, player, state, active, "CANCEL_COMMAND");
    }

    /**
     * Builds a one-line diagnostic. Remaining times are floored at 0, so an expired cooldown or a
     * passed payoff tick shows 0 rather than a negative count; with earliestPayoffTick 12000 at
     * now 9000, it shows payoffRemainingTicks=3000.
     */
    public static String status(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return "INVALID_PLAYER";
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        long now = level.m_46467_();
        long cooldownRemaining = Math.max(0L, state.cooldowns.getOrDefault(player.m_20148_(), 0L) - now);
        if (active == null) {
            Candidate candidate = findFavoriteCandidate(state, player, false);
            return "active=false favorite=" + (candidate == null ? "none" : candidate.stack.m_41786_().getString()) +
                    " cooldownTicksRemaining=" + cooldownRemaining;
        }
        return "active=true item=" + active.itemName + " slot=" + active.originalSlot +
                " phase=" + active.phase + " elapsedTicks=" + Math.max(0L, now - active.startTick) +
                " payoffRemainingTicks=" + Math.max(0L, active.earliestPayoffTick - now) +
                " recovery=" + active.restoreReason;
    }

    /**
     * Re-reads the candidate's slot and fails with ITEM_MOVED unless it still holds a stack with
     * the same favorite id, since a Candidate can be stale. The escrowed stack is saved as a tag
     * in ActiveEvent. earliestPayoffTick is now plus the larger of MIN_PAYOFF_DELAY_TICKS and the
     * bounded delay in ticks, and the dimension key string is recorded for tickActive.
     */
    private static ControllerResult startEscrow(ServerLevel level, ServerPlayer player, State state, Candidate candidate,
                                                int delaySeconds, boolean bypassCooldown) {
        long now = level.m_46467_();
        if (state.active.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ACTIVE_ESCROW_EXISTS");
        }
        if (!bypassCooldown && state.cooldowns.getOrDefault(player.m_20148_(), 0L) > now) {
            return ControllerResult.failure("COOLDOWN");
        }
        if (!isSafeForStart(player)) {
            return ControllerResult.failure("UNSAFE_PLAYER_STATE");
        }
        ItemStack current = player.m_150109_().m_8020_(candidate.slot);
        if (current.m_41619_() || !sameFavoriteId(current, candidate.itemId)) {
            return ControllerResult.failure("ITEM_MOVED");
        }
        ItemStack saved = current.m_41777_();
        ActiveEvent active = new ActiveEvent(
                player.m_20148_(),
                candidate.itemId,
                saved.m_41739_(new CompoundTag()),
                candidate.slot,
                now,
                now + Math.max(MIN_PAYOFF_DELAY_TICKS, Mth.m_14045_(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS) * 20L),
                player.m_9236_().m_46472_().m_135782_().toString(),
                saved.m_41786_().getString()
        );
        // The backup is written and the event stored before the slot is emptied, so once the item
        // leaves the inventory a copy exists in both the State and the player's data.
        writeBackup(player, saved, candidate.slot);
        state.active.put(player.m_20148_(), active);
        state.m_77762_();
        player.m_150109_().m_6836_(candidate.slot, ItemStack.f_41583_);
        broadcast(player);
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow started player={} item='{}' slot={} delayTicks={}",
                player.m_36316_().getName(), active.itemName, candidate.slot, active.earliestPayoffTick - now);
        return ControllerResult.success();
    }

    /**
     * Advances one event by one step per player tick. A dimension mismatch or RESTORE_PENDING
     * restores at once; WAITING places the sign after earliestPayoffTick; SIGN_PLACED tries the
     * drop after SIGN_TO_DROP_DELAY_TICKS; PICKUP_CONFIRMED and DROPPED watch the tracked entity.
     * With earliestPayoffTick 10000, sign and drop attempts run through tick 16000, and from 16001
     * the item is restored instead.
     */
    private static void tickActive(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now) {
        if (!level.m_46472_().m_135782_().toString().equals(active.dimension)) {
            restoreToInventory(level, player, state, active, "DIMENSION_MISMATCH");
            return;
        }
        if (active.phase == Phase.RESTORE_PENDING) {
            restoreToInventory(level, player, state, active, "RESTORE_PENDING");
            return;
        }
        if (active.phase == Phase.WAITING && now >= active.earliestPayoffTick) {
            if (now - active.earliestPayoffTick <= PAYOFF_TIMEOUT_TICKS && isSafeForPayoff(player)) {
                tryPlaceSign(level, player, state, active, now);
                return;
            }
            // Before the timeout, an unsafe moment changes nothing, and the next tick tries again.
            if (now - active.earliestPayoffTick > PAYOFF_TIMEOUT_TICKS) {
                restoreToInventory(level, player, state, active, "NO_SAFE_PAYOFF_POS");
            }
            return;
        }
        if (active.phase == Phase.SIGN_PLACED && now >= active.signPlacedTick + SIGN_TO_DROP_DELAY_TICKS) {
            if (now - active.earliestPayoffTick > PAYOFF_TIMEOUT_TICKS) {
                restoreToInventory(level, player, state, active, "NO_SAFE_PAYOFF_POS");
                return;
            }
            if (!isSafeForPayoff(player)) {
                return;
            }
            // A failed drop before the timeout leaves the phase at SIGN_PLACED, so the drop is
            // retried on the next tick.
            if (!tryPayoffDrop(level, player, state, active, now, false) && now - active.earliestPayoffTick > PAYOFF_TIMEOUT_TICKS) {
                restoreToInventory(level, player, state, active, "NO_SAFE_PAYOFF_POS");
            }
            return;
        }
        // The owner picked the drop up. Once the entity is gone or fails m_6084_, the event
        // completes if the item id is carried; otherwise the escrow copy is restored.
        if (active.phase == Phase.PICKUP_CONFIRMED && active.itemEntityId != null) {
            Entity entity = level.m_8791_(active.itemEntityId);
            if (entity == null || !entity.m_6084_()) {
                active.itemEntityId = null;
                if (carrying(player, active.itemId)) {
                    clearBackup(player);
                    completeEscrow(level, state, player.m_20148_(), active, "PICKED_UP");
                } else {
                    restoreToInventory(level, player, state, active, "PICKUP_MISSING");
                }
            }
            return;
        }
        if (active.phase == Phase.DROPPED && active.itemEntityId != null) {
            Entity entity = level.m_8791_(active.itemEntityId);
            // The drop may only be unloaded with its chunk; wait until its entities are loaded again.
            if (entity == null && active.dropPos != null && !level.m_143319_(ChunkPos.m_151388_(active.dropPos))) {
                return;
            }
            // With the chunk loaded, a missing or dead entity means the drop is gone, so the
            // escrow copy is put back into the inventory.
            if (entity == null || !entity.m_6084_()) {
                restoreToInventory(level, player, state, active, "DROPPED_ITEM_MISSING");
            }
        }
    }

    /**
     * Needs both a payoff position and a successful sign from SignController; if either fails, the
     * phase stays WAITING until the timeout in tickActive. The position found here is only a
     * check, because tryPayoffDrop searches again and can land elsewhere if the surroundings
     * changed.
     */
    private static void tryPlaceSign(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now) {
        BlockPos dropPos = findSafeBehindPosition(level, player);
        if (dropPos == null) {
            return;
        }
        if (!SignController.spawnEventPayoffSignBehind(level, player, "Looking for something?")) {
            return;
        }
        active.phase = Phase.SIGN_PLACED;
        active.signPlacedTick = now;
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] payoff sign placed player={} item='{}'",
                player.m_36316_().getName(), active.itemName);
    }

    /**
     * Refuses while WAITING unless allowWithoutSign is set, and refuses once a drop exists
     * (DROPPED or PICKUP_CONFIRMED). An empty escrow stack marks the event RESTORE_PENDING instead
     * of spawning nothing. The entity holds a copy of the stack at the centre of dropPos raised by
     * 0.15 and carries ESCROW_DROP_TAG; on success the phase becomes DROPPED.
     */
    private static boolean tryPayoffDrop(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now,
                                         boolean allowWithoutSign) {
        BlockPos dropPos = findSafeBehindPosition(level, player);
        if (dropPos == null) {
            return false;
        }
        if (active.phase == Phase.WAITING && !allowWithoutSign) {
            return false;
        }
        if (active.phase == Phase.DROPPED || active.phase == Phase.PICKUP_CONFIRMED) {
            return false;
        }
        ItemStack stack = active.stack();
        if (stack.m_41619_()) {
            markRestorePending(level, active.playerId, "EMPTY_ESCROW_STACK");
            return false;
        }
        try {
            Vec3 center = Vec3.m_82512_(dropPos);
            ItemEntity itemEntity = new ItemEntity(level, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, stack.m_41777_());
            itemEntity.m_266426_(player.m_20148_());
            itemEntity.m_32052_(player.m_20148_());
            itemEntity.m_149678_();
            itemEntity.m_32010_(20);
            itemEntity.getPersistentData().m_128379_(ESCROW_DROP_TAG, true);
            // itemEntityId and dropPos are set before the spawn call, so that onItemJoin finds the
            // id tracked when the entity joins and does not cancel it as stale; both are cleared
            // again if spawning fails.
            active.itemEntityId = itemEntity.m_20148_();
            active.dropPos = dropPos.m_7949_();
            if (!level.m_7967_(itemEntity)) {
                active.itemEntityId = null;
                active.dropPos = null;
                return false;
            }
        } catch (Throwable t) {
            AlexHorrorMod.LOGGER.error("[MissingFavoriteItem] drop failed", t);
            active.itemEntityId = null;
            active.dropPos = null;
            return false;
        }
        active.phase = Phase.DROPPED;
        active.dropTick = now;
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow dropped player={} item='{}' entity={}",
                player.m_36316_().getName(), active.itemName, active.itemEntityId);
        return true;
    }

    /**
     * Never hands out a second copy: if the tagged item is already carried, the event just
     * completes. Otherwise it takes the escrow stack, or the player backup when that is empty,
     * removes any tracked drop, and places the item in its original slot or any free one. A full
     * inventory leaves the event RESTORE_PENDING for retries, and a player failing m_6084_ gets
     * PLAYER_DEAD with the event untouched.
     */
    private static ControllerResult restoreToInventory(ServerLevel level, ServerPlayer player, State state,
                                                       ActiveEvent active, String reason) {
        if (!player.m_6084_()) {
            return ControllerResult.failure("PLAYER_DEAD");
        }
        if (carrying(player, active.itemId)) {
            clearBackup(player);
            completeEscrow(level, state, player.m_20148_(), active, reason);
            return ControllerResult.success();
        }
        ItemStack stack = active.stack();
        if (stack.m_41619_()) {
            stack = readBackup(player);
        }
        // When both copies are empty, the event is removed without starting a cooldown, since
        // completeEscrow is not called.
        if (stack.m_41619_()) {
            AlexHorrorMod.LOGGER.error("[MissingFavoriteItem] escrow empty, backup missing player={} reason={}",
                    player.m_36316_().getName(), reason);
            state.active.remove(player.m_20148_());
            state.m_77762_();
            return ControllerResult.failure("EMPTY_ESCROW_STACK");
        }
        // The drop is removed before the item is placed, so the player cannot end up with both the
        // restored stack and the dropped one.
        discardTrackedDrop(level, active);
        if (!placeInInventory(player, active.originalSlot, stack)) {
            active.phase = Phase.RESTORE_PENDING;
            active.restoreReason = reason;
            state.m_77762_();
            AlexHorrorMod.LOGGER.warn("[MissingFavoriteItem] restore pending player={} item='{}' reason={}",
                    player.m_36316_().getName(), active.itemName, reason);
            return ControllerResult.failure("RESTORE_PENDING");
        }
        clearBackup(player);
        completeEscrow(level, state, player.m_20148_(), active, reason);
        broadcast(player);
        return ControllerResult.success();
    }

    /**
     * Every successful finish, whether by pickup or by restore, passes through here: it removes
     * any tracked drop, forgets the event and sets the cooldown to the current tick plus
     * LOCAL_COOLDOWN_TICKS.
     */
    private static void completeEscrow(ServerLevel level, State state, UUID playerId, ActiveEvent active, String reason) {
        discardTrackedDrop(level, active);
        state.active.remove(playerId);
        state.cooldowns.put(playerId, level.m_46467_() + LOCAL_COOLDOWN_TICKS);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow complete player={} item='{}' reason={}",
                playerId, active.itemName, reason);
    }

    /**
     * First runs restoreToInventory for this player's event in every level, which clears the
     * backup on success. If a backup remains, it is cleared when its item id is already carried;
     * otherwise it is placed in its recorded slot or any free one. If that fails, the stack goes
     * to m_36176_, and the backup is kept only when that call returns null.
     */
    private static void recoverBackup(ServerPlayer player, String reason) {
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                State state = getState(level);
                ActiveEvent active = state.active.get(player.m_20148_());
                if (active != null) {
                    restoreToInventory(level, player, state, active, reason);
                }
            }
        }

        ItemStack saved = readBackup(player);
        if (saved.m_41619_()) {
            return;
        }
        UUID itemId = favoriteId(saved);
        if (itemId != null && carrying(player, itemId)) {
            clearBackup(player);
            return;
        }
        int slot = backupSlot(player);
        if (!placeInInventory(player, slot, saved) && player.m_36176_(saved.m_41777_(), false) == null) {
            return;
        }
        clearBackup(player);
        broadcast(player);
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] backup returned player={} reason={}",
                player.m_36316_().getName(), reason);
    }

    /**
     * Stores the stack as a tag together with its slot under PLAYER_BACKUP, replacing any earlier
     * backup, so each player holds at most one.
     */
    private static void writeBackup(ServerPlayer player, ItemStack stack, int slot) {
        CompoundTag persisted = persisted(player);
        CompoundTag backup = new CompoundTag();
        backup.m_128365_("stack", stack.m_41739_(new CompoundTag()));
        backup.m_128405_("slot", slot);
        persisted.m_128365_(PLAYER_BACKUP, backup);
    }

    /**
     * Returns an empty stack unless PLAYER_BACKUP is present as a compound, NBT type 10.
     */
    private static ItemStack readBackup(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(PLAYER_BACKUP, 10)) {
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(persisted.m_128469_(PLAYER_BACKUP).m_128469_("stack"));
    }

    /**
     * Returns -1 when no backup is stored; placeInInventory treats that as out of range and falls
     * back to any free slot.
     */
    private static int backupSlot(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(PLAYER_BACKUP, 10)) {
            return -1;
        }
        return persisted.m_128469_(PLAYER_BACKUP).m_128451_("slot");
    }

    private static void clearBackup(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(PLAYER_BACKUP)) {
            return;
        }
        persisted.m_128473_(PLAYER_BACKUP);
    }

    /**
     * Puts the fetched compound back under "PlayerPersisted", so writeBackup's changes are kept in
     * the player's persistent data even when that key did not exist yet.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        return persisted;
    }

    /**
     * Uses the requested slot only when it lies within the inventory size and is empty. Otherwise
     * it returns the result of m_36054_ on a copy, so a slot of -1 or an occupied slot goes
     * straight to that fallback.
     */
    private static boolean placeInInventory(ServerPlayer player, int slot, ItemStack stack) {
        Inventory inventory = player.m_150109_();
        if (slot >= 0 && slot < inventory.m_6643_() && inventory.m_8020_(slot).m_41619_()) {
            inventory.m_6836_(slot, stack.m_41777_());
            return true;
        }
        return inventory.m_36054_(stack.m_41777_());
    }

    /**
     * Matches by favorite id, not by item type, so an identical-looking tool without this id does
     * not count; it scans every inventory slot and then the m_21206_ stack.
     */
    private static boolean carrying(ServerPlayer player, UUID itemId) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (sameFavoriteId(inventory.m_8020_(slot), itemId)) {
                return true;
            }
        }
        return sameFavoriteId(player.m_21206_(), itemId);
    }

    /**
     * Unlike ensureFavoriteId, this never writes a tag; it returns null for untagged stacks, and
     * recoverBackup treats null as not carried.
     */
    @Nullable
    private static UUID favoriteId(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128403_(FAVORITE_ID_TAG)) {
            return stack.m_41783_().m_128342_(FAVORITE_ID_TAG);
        }
        return null;
    }

    /**
     * Called after slots are changed directly; it does nothing when f_36096_ is null.
     */
    private static void broadcast(ServerPlayer player) {
        if (player.f_36096_ != null) {
            player.f_36096_.m_38946_();
        }
    }

    /**
     * Only changes the phase and the reason, and does nothing when the player has no event in this
     * level; the actual return happens later in tickActive, onServerTick or recoverBackup.
     */
    private static void markRestorePending(ServerLevel level, UUID playerId, String reason) {
        State state = getState(level);
        ActiveEvent active = state.active.get(playerId);
        if (active == null) {
            return;
        }
        active.phase = Phase.RESTORE_PENDING;
        active.restoreReason = reason;
        state.m_77762_();
        AlexHorrorMod.LOGGER.warn("[MissingFavoriteItem] restore pending player={} item='{}' reason={}",
                playerId, active.itemName, reason);
    }

    /**
     * Removes the tracked entity only if it is still found as an ItemEntity, and clears
     * itemEntityId either way; dropPos is left as it was.
     */
    private static void discardTrackedDrop(ServerLevel level, ActiveEvent active) {
        if (active.itemEntityId == null) {
            return;
        }
        Entity entity = level.m_8791_(active.itemEntityId);
        if (entity instanceof ItemEntity) {
            entity.m_146870_();
        }
        active.itemEntityId = null;
    }

    /**
     * Scans every inventory slot, tagging each eligible stack and creating its score entry along
     * the way, and keeps the highest value. On a tie the earlier slot wins, since only a strictly
     * larger score replaces best. Returns null when no stack reaches MIN_FAVORITE_SCORE.
     */
    @Nullable
    private static Candidate findFavoriteCandidate(State state, ServerPlayer player, boolean allowUntracked) {
        Candidate best = null;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!isEligibleTool(stack)) {
                continue;
            }
            UUID itemId = ensureFavoriteId(stack);
            FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
            double value = score.value(stack, slot);
            if (!allowUntracked && value < MIN_FAVORITE_SCORE) {
                continue;
            }
            Candidate candidate = new Candidate(slot, stack, itemId, value);
            if (best == null || candidate.score > best.score) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Requires a non-null player who passes m_6084_ and fails each of m_5833_, m_21255_ and
     * m_20159_.
     */
    private static boolean isSafeForStart(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        return !player.m_21255_() && !player.m_20159_();
    }

    /**
     * Adds an m_6069_ check and requires a drop position, so it runs the full position scan;
     * callers that go on to tryPlaceSign or tryPayoffDrop scan a second time.
     */
    private static boolean isSafeForPayoff(ServerPlayer player) {
        if (!isSafeForStart(player)) {
            return false;
        }
        if (player.m_6069_()) {
            return false;
        }
        return findSafeBehindPosition(player.m_284548_(), player) != null;
    }

    /**
     * Starts from the player's block position shifted 1, then 2, then 3 blocks along
     * m_6350_().m_122424_(). Around each start it tests a 5 by 3 by 5 box, dx and dz from -2 to 2
     * and dy from -1 to 1: 75 positions per distance, 225 in all. The first position passing
     * isSafeDropPosition wins, so nearer distances, and within a distance lower layers, come
     * first.
     */
    @Nullable
    private static BlockPos findSafeBehindPosition(ServerLevel level, ServerPlayer player) {
        for (int distance = 1; distance <= 3; distance++) {
            BlockPos preferred = player.m_20183_().m_5484_(player.m_6350_().m_122424_(), distance);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = preferred.m_7918_(dx, dy, dz);
                        if (isSafeDropPosition(level, player, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every check must pass. The position satisfies m_46749_. Its y lies from m_141937_ up to two
     * below m_151558_, so the head block stays under that limit. The feet and head blocks pass
     * m_60795_, and the block below passes m_60804_. Neither pos nor the block below has a fluid
     * state failing m_76178_. Finally, the block's box widened by 0.25 horizontally passes
     * m_45756_ for the player.
     */
    private static boolean isSafeDropPosition(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_() - 1) {
            return false;
        }
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        BlockState below = level.m_8055_(pos.m_7495_());
        if (!feet.m_60795_() || !head.m_60795_()) {
            return false;
        }
        if (!below.m_60804_(level, pos.m_7495_())) {
            return false;
        }
        if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) {
            return false;
        }
        AABB box = new AABB(pos).m_82377_(0.25D, 0.0D, 0.25D);
        return level.m_45756_(player, box);
    }

    /**
     * Only a stack with a count of exactly 1 qualifies, and only if it is a pickaxe, sword, axe,
     * bow or crossbow; null and empty stacks are rejected.
     */
    private static boolean isEligibleTool(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41613_() != 1) {
            return false;
        }
        return stack.m_41720_() instanceof PickaxeItem
                || stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem;
    }

    /**
     * Returns the stored id or writes a fresh random UUID, so the first call on a stack changes
     * its tag.
     */
    private static UUID ensureFavoriteId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(FAVORITE_ID_TAG)) {
            return tag.m_128342_(FAVORITE_ID_TAG);
        }
        UUID itemId = UUID.randomUUID();
        tag.m_128362_(FAVORITE_ID_TAG, itemId);
        return itemId;
    }

    private static boolean sameFavoriteId(ItemStack stack, UUID itemId) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(FAVORITE_ID_TAG) && stack.m_41783_().m_128342_(FAVORITE_ID_TAG).equals(itemId);
    }

    /**
     * Loads or creates the State for this level under SAVE_DATA_NAME, using State::load when data
     * is stored and State::new otherwise.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * A normal event runs WAITING until the sign, SIGN_PLACED until the drop, DROPPED until the
     * pickup, and PICKUP_CONFIRMED until the entity is gone. RESTORE_PENDING can be entered from
     * any phase and means the item must go back to the inventory.
     */
    private enum Phase {
        WAITING,
        SIGN_PLACED,
        DROPPED,
        PICKUP_CONFIRMED,
        RESTORE_PENDING
    }

    /**
     * A slot snapshot; startEscrow re-checks slot and itemId against the live inventory before
     * using it.
     */
    private record Candidate(int slot, ItemStack stack, UUID itemId, double score) {
    }

    /**
     * Per-level saved data keyed by player UUID: at most one ActiveEvent per player, per-item
     * scores for each player, and the tick at which each cooldown ends. m_7176_ writes all three
     * maps as lists, and load reads them back.
     */
    private static final class State extends SavedData {
        private final Map<UUID, ActiveEvent> active = new HashMap<>();
        private final Map<UUID, Map<UUID, FavoriteScore>> scores = new HashMap<>();
        private final Map<UUID, Long> cooldowns = new HashMap<>();

        /**
         * Creates the player's map and the item's FavoriteScore on first use, so callers can
         * increment fields directly; entries are never removed here.
         */
        FavoriteScore scoreFor(UUID playerId, UUID itemId) {
            return scores.computeIfAbsent(playerId, ignored -> new HashMap<>())
                    .computeIfAbsent(itemId, ignored -> new FavoriteScore());
        }

        /**
         * Reads compound lists (NBT type 10). Entries missing their UUID keys are skipped, and an
         * event for which ActiveEvent.load returns null is dropped.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            ListTag activeList = tag.m_128437_("active", 10);
            for (int i = 0; i < activeList.size(); i++) {
                ActiveEvent active = ActiveEvent.load(activeList.m_128728_(i));
                if (active != null) {
                    state.active.put(active.playerId, active);
                }
            }

            ListTag scorePlayers = tag.m_128437_("scores", 10);
            for (int i = 0; i < scorePlayers.size(); i++) {
                CompoundTag playerTag = scorePlayers.m_128728_(i);
                if (!playerTag.m_128403_("player")) {
                    continue;
                }
                UUID playerId = playerTag.m_128342_("player");
                Map<UUID, FavoriteScore> playerScores = new HashMap<>();
                ListTag itemScores = playerTag.m_128437_("items", 10);
                for (int j = 0; j < itemScores.size(); j++) {
                    CompoundTag itemTag = itemScores.m_128728_(j);
                    if (itemTag.m_128403_("item")) {
                        playerScores.put(itemTag.m_128342_("item"), FavoriteScore.load(itemTag));
                    }
                }
                state.scores.put(playerId, playerScores);
            }

            ListTag cooldownList = tag.m_128437_("cooldowns", 10);
            for (int i = 0; i < cooldownList.size(); i++) {
                CompoundTag cooldown = cooldownList.m_128728_(i);
                if (cooldown.m_128403_("player")) {
                    state.cooldowns.put(cooldown.m_128342_("player"), cooldown.m_128454_("until"));
                }
            }
            return state;
        }

        /**
         * Writes the layout that load reads: "active" events, "scores" entries each with "player"
         * and an "items" list keyed by "item", and "cooldowns" entries with "player" and "until".
         */
        @NotNull
        @Override
        public CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag activeList = new ListTag();
            for (ActiveEvent activeEvent : active.values()) {
                activeList.add(activeEvent.save());
            }
            tag.m_128365_("active", activeList);

            ListTag scorePlayers = new ListTag();
            for (Map.Entry<UUID, Map<UUID, FavoriteScore>> entry : scores.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("player", entry.getKey());
                ListTag itemScores = new ListTag();
                for (Map.Entry<UUID, FavoriteScore> scoreEntry : entry.getValue().entrySet()) {
                    CompoundTag itemTag = scoreEntry.getValue().save();
                    itemTag.m_128362_("item", scoreEntry.getKey());
                    itemScores.add(itemTag);
                }
                playerTag.m_128365_("items", itemScores);
                scorePlayers.add(playerTag);
            }
            tag.m_128365_("scores", scorePlayers);

            ListTag cooldownList = new ListTag();
            for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
                CompoundTag cooldown = new CompoundTag();
                cooldown.m_128362_("player", entry.getKey());
                cooldown.m_128356_("until", entry.getValue());
                cooldownList.add(cooldown);
            }
            tag.m_128365_("cooldowns", cooldownList);
            return tag;
        }
    }

    /**
     * Raw usage counters for one item of one player; itemDescription is kept for reference only
     * and does not enter value.
     */
    private static final class FavoriteScore {
        long heldTicks = 0L;
        long hotbarTicks = 0L;
        int blocksMined = 0;
        int attacks = 0;
        String itemDescription = "";

        /**
         * Example: 600 held ticks give 30 and 600 hotbar ticks give 15, and a stack in slots 0 to
         * 8 adds 30, making 75, which passes MIN_FAVORITE_SCORE. Each attack adds 12 and each
         * mined block 8. Two flag checks on the stack add 75 and 100, and m_41773_ adds 0.75 per
         * unit.
         */
        double value(ItemStack stack, int slot) {
            double value = heldTicks / 20.0D;
            value += hotbarTicks / 40.0D;
            value += blocksMined * 8.0D;
            value += attacks * 12.0D;
            value += stack.m_41793_() ? 75.0D : 0.0D;
            value += stack.m_41788_() ? 100.0D : 0.0D;
            value += stack.m_41773_() * 0.75D;
            value += (slot >= 0 && slot <= 8) ? 30.0D : 0.0D;
            return value;
        }

        /**
         * A null itemDescription is saved as an empty string, so load always finds a string.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("heldTicks", heldTicks);
            tag.m_128356_("hotbarTicks", hotbarTicks);
            tag.m_128405_("blocksMined", blocksMined);
            tag.m_128405_("attacks", attacks);
            tag.m_128359_("itemDescription", itemDescription == null ? "" : itemDescription);
            return tag;
        }

        /**
         * Reads the keys save writes; the item UUID is not read here but by State.load.
         */
        static FavoriteScore load(CompoundTag tag) {
            FavoriteScore score = new FavoriteScore();
            score.heldTicks = tag.m_128454_("heldTicks");
            score.hotbarTicks = tag.m_128454_("hotbarTicks");
            score.blocksMined = tag.m_128451_("blocksMined");
            score.attacks = tag.m_128451_("attacks");
            score.itemDescription = tag.m_128461_("itemDescription");
            return score;
        }
    }

    /**
     * One escrow: fixed identity, stack tag, slot, timing and dimension, plus mutable fields that
     * tickActive, tryPayoffDrop and the event handlers update. itemEntityId and dropPos stay null
     * until tryPayoffDrop runs.
     */
    private static final class ActiveEvent {
        final UUID playerId;
        final UUID itemId;
        final CompoundTag stackTag;
        final int originalSlot;
        final long startTick;
        final long earliestPayoffTick;
        final String dimension;
        final String itemName;
        Phase phase = Phase.WAITING;
        long signPlacedTick = 0L;
        long dropTick = 0L;
        @Nullable
        UUID itemEntityId = null;
        @Nullable
        BlockPos dropPos = null;
        String restoreReason = "";

        ActiveEvent(UUID playerId, UUID itemId, CompoundTag stackTag, int originalSlot, long startTick,
                    long earliestPayoffTick, String dimension, String itemName) {
            this.playerId = playerId;
            this.itemId = itemId;
            // The stack is kept only as this tag; stack() rebuilds an ItemStack from it on each
            // call instead of holding one.
            this.stackTag = stackTag.m_6426_();
            this.originalSlot = originalSlot;
            this.startTick = startTick;
            this.earliestPayoffTick = earliestPayoffTick;
            this.dimension = dimension;
            this.itemName = itemName;
        }

        ItemStack stack() {
            return ItemStack.m_41712_(stackTag.m_6426_());
        }

        /**
         * itemEntityId and dropPos are written only when present, and dropPos is written as a
         * single long from m_121878_.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("player", playerId);
            tag.m_128362_("itemId", itemId);
            tag.m_128365_("stack", stackTag.m_6426_());
            tag.m_128405_("originalSlot", originalSlot);
            tag.m_128356_("startTick", startTick);
            tag.m_128356_("earliestPayoffTick", earliestPayoffTick);
            tag.m_128359_("dimension", dimension);
            tag.m_128359_("itemName", itemName);
            tag.m_128359_("phase", phase.name());
            tag.m_128356_("signPlacedTick", signPlacedTick);
            tag.m_128356_("dropTick", dropTick);
            if (itemEntityId != null) {
                tag.m_128362_("itemEntityId", itemEntityId);
            }
            if (dropPos != null) {
                tag.m_128356_("dropPos", dropPos.m_121878_());
            }
            tag.m_128359_("restoreReason", restoreReason == null ? "" : restoreReason);
            return tag;
        }

        /**
         * Returns null unless player, itemId and a compound stack are present. An unrecognised
         * phase name becomes RESTORE_PENDING, so such an event ends with the item returned rather
         * than stuck. dropPos is read only when stored as a long, NBT type 4.
         */
        @Nullable
        static ActiveEvent load(CompoundTag tag) {
            if (!tag.m_128403_("player") || !tag.m_128403_("itemId") || !tag.m_128425_("stack", 10)) {
                return null;
            }
            ActiveEvent active = new ActiveEvent(
                    tag.m_128342_("player"),
                    tag.m_128342_("itemId"),
                    tag.m_128469_("stack"),
                    tag.m_128451_("originalSlot"),
                    tag.m_128454_("startTick"),
                    tag.m_128454_("earliestPayoffTick"),
                    tag.m_128461_("dimension"),
                    tag.m_128461_("itemName")
            );
            try {
                active.phase = Phase.valueOf(tag.m_128461_("phase"));
            } catch (IllegalArgumentException ignored) {
                active.phase = Phase.RESTORE_PENDING;
            }
            active.signPlacedTick = tag.m_128454_("signPlacedTick");
            active.dropTick = tag.m_128454_("dropTick");
            if (tag.m_128403_("itemEntityId")) {
                active.itemEntityId = tag.m_128342_("itemEntityId");
            }
            if (tag.m_128425_("dropPos", 4)) {
                active.dropPos = BlockPos.m_122022_(tag.m_128454_("dropPos"));
            }
            active.restoreReason = tag.m_128461_("restoreReason");
            return active;
        }
    }
}
