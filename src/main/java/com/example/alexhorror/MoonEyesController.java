/*
 * Runs a rare night event in the level whose key equals Level.f_46428_, with its state saved per
 * level in a State record. trigger checks canTrigger, records the current day and a start tick
 * FLICKER_DURATION_TICKS ahead as pending, and sends flicker packets to the level's players.
 * onLevelTick promotes the pending record to activeDay once the start tick is reached and clears
 * it when the day changes or the time of day reaches NIGHT_END_TICK, broadcasting a state packet
 * each time. Login, dimension change and respawn resend isActive to just that player.
 * Long.MIN_VALUE marks every unset State field.
 */
package com.example.alexhorror;

import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.MoonEyesFlickerPacket;
import com.example.alexhorror.network.MoonEyesStatePacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesController {

    /**
     * Night spans time of day [13000, 23000) within a 24000-tick day; the start is inclusive and
     * the end exclusive.
     */
    private static final long NIGHT_START_TICK = 13_000L;
    private static final long NIGHT_END_TICK = 23_000L;
    /**
     * Example: with the last event on day 10, the next trigger is allowed from day 17 onward.
     */
    private static final long MIN_DAYS_BETWEEN_EVENTS = 7L;
    /**
     * Used both as the delay before the event starts and as the length sent in the flicker packet,
     * so the start lines up with the flicker.
     */
    private static final int FLICKER_DURATION_TICKS = 40;

    private MoonEyesController() {
    }

    /**
     * Returns false if the player is null, not in a ServerLevel or in another dimension, if an
     * event is active or pending, if the time is outside night, or if the gap since the last event
     * is too short.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }

        long dayTime = level.m_46468_();
        // floorMod and floorDiv stay correct for negative dayTime; for example 50000 gives day 2
        // and time of day 2000, which is not night.
        long timeOfDay = Math.floorMod(dayTime, 24000L);
        long day = Math.floorDiv(dayTime, 24000L);
        State state = getState(level);
        return state.activeDay == Long.MIN_VALUE
                && state.pendingStartTick == Long.MIN_VALUE
                && timeOfDay >= NIGHT_START_TICK
                && timeOfDay < NIGHT_END_TICK
                && hasMinimumGap(day, state.lastTriggeredDay);
    }

    static boolean hasMinimumGap(long day, long previousEventDay) {
        // The Long.MIN_VALUE check comes first, because day minus Long.MIN_VALUE would overflow.
        return previousEventDay == Long.MIN_VALUE || day - previousEventDay >= MIN_DAYS_BETWEEN_EVENTS;
    }

    /**
     * Lets the tick handler skip all work while nothing is active or pending.
     */
    static boolean shouldProcessLevelTick(long activeDay, long pendingStartTick) {
        return activeDay != Long.MIN_VALUE || pendingStartTick != Long.MIN_VALUE;
    }

    /**
     * isHerCity makes the event count as active regardless of saved state; otherwise it is active
     * only on activeDay and before 23000 of that day.
     */
    static boolean isActive(ServerLevel level) {
        if (level != null && CatKillPunishmentController.isHerCity(level)) {
            return true;
        }
        if (level == null || !level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        State state = getState(level);
        long dayTime = level.m_46468_();
        return state.activeDay != Long.MIN_VALUE
                && Math.floorDiv(dayTime, 24000L) == state.activeDay
                && Math.floorMod(dayTime, 24000L) < NIGHT_END_TICK;
    }

    public static ControllerResult trigger(ServerPlayer player) {
        if (!canTrigger(player)) {
            return ControllerResult.failure("MOON_EYES_NOT_AVAILABLE");
        }

        ServerLevel level = player.m_284548_();
        State state = getState(level);
        // pendingDay is fixed at trigger time. If the day has changed or the time has reached
        // 23000 by the start tick, onLevelTick starts and ends the event in the same tick.
        state.pendingDay = Math.floorDiv(level.m_46468_(), 24000L);
        state.pendingStartTick = level.m_46467_() + FLICKER_DURATION_TICKS;
        state.m_77762_();
        broadcastFlicker(level);
        AlexHorrorMod.LOGGER.info("[MoonEyes] special night prelude started on day {}", state.pendingDay);
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts once per tick, in the END phase, and only for server levels.
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_() || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return;
        }

        State state = getState(level);
        if (!shouldProcessLevelTick(state.activeDay, state.pendingStartTick)) {
            return;
        }

        // Promotes the pending event. lastTriggeredDay is set here, so the seven-day gap counts
        // from the start day. Clearing the pending fields lets canTrigger pass again later.
        if (state.pendingStartTick != Long.MIN_VALUE && level.m_46467_() >= state.pendingStartTick) {
            state.activeDay = state.pendingDay;
            state.lastTriggeredDay = state.activeDay;
            state.pendingStartTick = Long.MIN_VALUE;
            state.pendingDay = Long.MIN_VALUE;
            state.m_77762_();
            broadcast(level, true);
            AlexHorrorMod.LOGGER.info("[MoonEyes] special night started on day {}", state.activeDay);
        }

        // Read after the promotion, so an event that starts too late is ended in this same call.
        long currentDay = Math.floorDiv(level.m_46468_(), 24000L);
        long timeOfDay = Math.floorMod(level.m_46468_(), 24000L);
        if (state.activeDay != Long.MIN_VALUE && (currentDay != state.activeDay || timeOfDay >= NIGHT_END_TICK)) {
            state.activeDay = Long.MIN_VALUE;
            state.m_77762_();
            broadcast(level, false);
            AlexHorrorMod.LOGGER.info("[MoonEyes] special night ended");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends to this player only. The second packet argument is always false here, while
        // broadcast passes the inverse of active.
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, isActive(player.m_284548_()));
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, isActive(player.m_284548_()));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, isActive(player.m_284548_()));
        }
    }

    private static State getState(ServerLevel level) {
        // One State per level, stored under "alexhorror_moon_eyes"; load rebuilds saved data and
        // the constructor supplies a fresh State with every field unset.
        return level.m_8895_().m_164861_(State::load, State::new, "alexhorror_moon_eyes");
    }

    private static void broadcast(ServerLevel level, boolean active) {
        for (ServerPlayer player : level.m_6907_()) {
            // The second argument is true only in the packet that announces the end of the event.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoonEyesStatePacket(active, !active));
        }
    }

    private static void broadcastFlicker(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoonEyesFlickerPacket(FLICKER_DURATION_TICKS));
        }
    }

    private static void send(ServerPlayer player, boolean active) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MoonEyesStatePacket(active, false));
    }

    static final class State extends SavedData {
        long activeDay = Long.MIN_VALUE;
        long lastTriggeredDay = Long.MIN_VALUE;
        long pendingStartTick = Long.MIN_VALUE;
        long pendingDay = Long.MIN_VALUE;

        /**
         * Reads back the four keys that m_7176_ writes, under the same names.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            state.activeDay = tag.m_128454_("activeDay");
            state.lastTriggeredDay = tag.m_128454_("lastTriggeredDay");
            state.pendingStartTick = tag.m_128454_("pendingStartTick");
            state.pendingDay = tag.m_128454_("pendingDay");
            return state;
        }

        @Override
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            tag.m_128356_("activeDay", this.activeDay);
            tag.m_128356_("lastTriggeredDay", this.lastTriggeredDay);
            tag.m_128356_("pendingStartTick", this.pendingStartTick);
            tag.m_128356_("pendingDay", this.pendingDay);
            return tag;
        }
    }
}
