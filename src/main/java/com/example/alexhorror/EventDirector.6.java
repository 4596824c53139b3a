package com.example.alexhorror;
import com.example.alexhorror.integration.HerobrineBridge;
import com.example.alexhorror.integration.MidnightGroveMeetingController;
import com.example.alexhorror.integration.TwilightInvitationController;
import com.example.alexhorror.integration.WhisperingSpiritsBridge;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;
import com.example.alexhorror.sign.SignController;
import com.example.alexhorror.skyteleport.SkyTeleportController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    private static boolean DEBUG = false;
    private static DirectorState STATE = new DirectorState();

    private static EventType[] getCaveEscalationPool(int stage) {
        switch (stage) {
            case 1:
                return new EventType[]{
                    EventType.CAVE_AMBIANCE_SOUND,
                    EventType.ALEX_SUDDEN_BREATH,
                    EventType.FOOTSTEPS_BEHIND,
                    EventType.CAVE_CRY,
                    EventType.GHOST_MINING,
                    EventType.SIGN_AMBIENT
                };
            case 2:
                return new EventType[]{
                    EventType.GHOST_MINING,
                    EventType.DOOR_KNOCK,
                    EventType.VOICE_ECHO,
                    EventType.INVISIBLE_PUSH,
                    EventType.CAVE_CRY
                };
            case 3:
                return new EventType[]{
                    EventType.BEHIND_YOU,
                    EventType.RIGHT_BEHIND_YOU,
                    EventType.DEFORMED_ALEX_REACH,
                    EventType.ALEX_BOLT,
                    EventType.CRAWLING_TUNNEL,
                    EventType.THEY_ARE_WATCHING_T2,
                    EventType.STALKER,
                    EventType.FAKE_PLAYER
                };
            default:
                // Stage 4 and above.
                return new EventType[]{
                    EventType.NECK_SNAP,
                    EventType.THEY_ARE_WATCHING_T3,
                    EventType.HORROR_SUMMON
                };
        }
    }

    private static boolean attemptCaveEscalationEventAtStage(ServerPlayer player, PlayerState state, long now, int targetStage, int stageToTry) {
        EventType[] pool = getCaveEscalationPool(stageToTry);
        List<EventType> candidates = new ArrayList<>(List.of(pool));
        Collections.shuffle(candidates, new Random(now + stageToTry * 31L));

        // Higher stages skip the hint/pressure build-up.
        if (stageToTry >= 3) {
            int hintsRequired = getHintsRequiredForPressure();
            if (state.narrative.hintCount < hintsRequired) {
                state.narrative.hintCount = hintsRequired;
                state.narrative.lastHintTick = now;
            }
            if (state.narrative.pressureCount < 1) {
                state.narrative.pressureCount = 1;
                state.narrative.lastPressureTick = now;
            }
        }

        for (EventType type : candidates) {
            if (!isCooldownReady(state, type, now)) {
                continue;
            }
            if (isIncompatibleWithActive(state, type, now)) {
                continue;
            }
            if (!canTrigger(player, type, state, now)) {
                applyEscalationFailureBackoff(state, type, now);
                continue;
            }
            int hintBefore = state.narrative.hintCount;
            int pressureBefore = state.narrative.pressureCount;
            ControllerResult result = executeEvent(player, type);
            if (result.success) {
                postEventSuccess(player, state, type, now, true);
                applyEscalationNarrativeProgress(state, now, stageToTry, hintBefore, pressureBefore);
                if (stageToTry == targetStage) {
                    AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} fired {} for {}", targetStage, type, player.m_36316_().getName());
                } else {
                    AlexHorrorMod.LOGGER.info("[Director] CaveEscalation stage={} fallback_stage={} fired {} for {}", targetStage, stageToTry, type, player.m_36316_().getName());
                }
                return true;
            }
            applyEscalationFailureBackoff(state, type, now);
        }

        return false;
    }

    // Events that failed with an error; cleared when the server stops.
    private static final Set<EventType> BROKEN_EVENTS =
        ServerScopedState.clearedOnServerStop(EnumSet.noneOf(EventType.class));

    /**
     * Runs the event. On an exception or linkage error the event is recorded as broken,
     * logged, and the player is told via chat with a [Click here to send a report] link.
     */
    private static ControllerResult executeEvent(ServerPlayer player, EventType type) {
        try {
            return executeEventUnguarded(player, type);
        } catch (Exception | LinkageError e) {
            BROKEN_EVENTS.add(type);
            AlexHorrorMod.LOGGER.error("[Director] {} failed with an error and is off until restart (player={})",
                    type, player.m_36316_().getName(), e);
            String report = "/alexreport " + type.name() + " stopped working";
            player.m_213846_(
                Component.m_237113_("Something in The Other Alex went wrong (" + type.name() + "), so that event is turned off for now. ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_("[Click here to send a report]")
                        .m_130938_(style -> style
                            .m_131140_(ChatFormatting.AQUA)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, report))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Sends your game log to NightOwlDev, the developer")))))
            );
            return ControllerResult.failure("EVENT_ERROR");
        }
    }

    /** The actual dispatch, wrapped by executeEvent above. */
    private static ControllerResult executeEventUnguarded(ServerPlayer player, EventType type) {
        switch (type) {
            case GHOST_MINING: return GhostMiningController.forceEventForPlayer(player);
            case MIRRORED_MINING: return MirroredMiningController.forceTrigger(player);
            case BEHIND_YOU: return BehindYouController.triggerBehindYou(player);
            case RIGHT_BEHIND_YOU: return RightBehindYouController.forceTrigger(player);
            case DEFORMED_ALEX_REACH: return DeformedAlexController.triggerReach(player);
            case ALEX_BOLT: return AlexBoltController.forceTrigger(player);
            case CRAWLING_TUNNEL: return CrawlingTunnelController.trigger(player);
            case STALKER: return FakePlayerStalkerController.forceTrigger(player);
            case FAKE_PLAYER: return FakePlayerController.forceTrigger(player);
            case CAVE_CRY: return CaveCryingController.forceTrigger(player);
            case ALEX_DISTANT_GLIMPSE: return triggerAlexDistantGlimpse(player);
            case STALKER_TREE_PEEK: return triggerTreePeekStalker(player);
            case HEROBRINE_BRIDGE_GLIMPSE: return HerobrineBridge.tryTriggerNearPlayer(player, 64);
            case HORROR_SUMMON: return HorrorSummonController.trigger(player.m_284548_(), player);
            case SKY_TELEPORT: return SkyTeleportController.teleportToSky(player);
            case MASSIVE_NULL_EVENT: return MassiveNullEventController.trigger(player);
            case NECK_SNAP: return NeckSnapController.trigger(player);
            case INVITATION_TRAIL: return InvitationTrailController.forceTrigger(player);
            case LAVA_PIT: return LavaPitController.forceTrigger(player);
            case THEY_ARE_WATCHING_T2: return TheyAreWatchingController.forceTriggerTier2(player);
            case THEY_ARE_WATCHING_T3: return TheyAreWatchingController.forceTriggerTier3(player);
            case SHES_WATCHING: return ShesWatchingController.forceTrigger(player);
            case HAUNTED_IRON_GOLEM: return HauntedIronGolemController.forceSpawn(player);
            case WHISPERING_SPIRITS: return WhisperingSpiritsBridge.forceTrigger(player);
            case ALEX_WINDOW_PEEK: return AlexWindowPeekController.trigger(player);
            case STAIRWAY_PEEK: return StairwayPeekController.trigger(player);
            case ALEX_THROW: return AlexThrowController.trigger(player);
            case CAVE_SILHOUETTE: return CaveSilhouetteController.trigger(player);
            case DEFORMED_ALEX_SIGHTING: return DeformedAlexController.triggerSighting(player);
            case LEAFLESS_HARD_CUT: return triggerLeaflessHardCut(player);
            case MOON_EYES_NIGHT: return MoonEyesController.trigger(player);
            case SIGN_AMBIENT: return SignController.forceTrigger(player);
            case SIGN_LISTENING: return SignController.forceTrigger(player);
            case TUNNEL_PASS_BY: return TunnelPassByController.trigger(player);
            case STRIP_MINING_TRAP: return StripMiningTrapController.forceTrigger(player);
            case ANOMALY_RUN_WARNING: return AnomalyRunWarningController.forceTrigger(player);
            case ANOMALY_VOID_STAIRWAY: return AnomalyVoidStairwayController.forceTrigger(player);
            case DOOR_KNOCK: return DoorKnockingController.forceTrigger(player);
            case VOICE_ECHO:
                return VoiceChatCompat.isVoiceChatInstalled() ? VoiceEchoController.forceTrigger(player) : ControllerResult.failure("VOICECHAT_NOT_INSTALLED");
            case PHOTO_MEMORY: return PhotoMemoryController.forceTrigger(player);
            case ALEX_THEME_RAIN: return AlexThemeRainController.forceTrigger(player);
            case STARING_ENTITY: return StaringEntitiesController.forceTrigger(player);
            case HORSE_FREEZE: return HorseFreezeController.forceTrigger(player);
            case MOB_ALERT: return MobAlertController.forceTrigger(player);
            case MISSING_FAVORITE_ITEM: return MissingFavoriteItemController.forceTrigger(player, 180);
            case LOG_PLAYER_SIGHTING: return LogPlayerSightingController.forceTrigger(player);
            case MOOG_CITY: return MoogCityController.trigger(player);
            case HEROBREE_COW: return HerobreeCowController.forceTrigger(player);
            case HUMANOID_PET: return HumanoidPetController.trigger(player);
            case LIGHTNING: return LightningStrikeController.forceTrigger(player);
            case INVISIBLE_PUSH: return InvisiblePushController.forceTrigger(player);
            case FOOTSTEPS_BEHIND: return FootstepsBehindController.trigger(player);
            case MIDNIGHT_GROVE: return MidnightGroveMeetingController.forceTrigger(player);
            case STRUCTURE_THROW: return StructureThrowController.trigger(player);
            case TWILIGHT_INVITATION: return TwilightInvitationController.trigger(player);
            case HOME_REPLICA: return HomeReplicaController.forceTrigger(player);

            case THE_ONE_WHO_STAYED: return TheOneWhoStayedController.forceTrigger(player);
            case CAVE_AMBIANCE_SOUND:
                playSoundForPlayer(player, ModSounds.CAVE_AMBIANCE.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                AlexEventObservationService.recordCaveAmbienceAudio(player, System.currentTimeMillis());
                return ControllerResult.success();
            case ALEX_BREATHING_SOUND:
                playSoundForPlayer(player, ModSounds.ALEX_BREATHING.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                AlexEventObservationService.recordAlexBreathingAudio(player, false, System.currentTimeMillis());
                return ControllerResult.success();
            case ALEX_SUDDEN_BREATH: {
                    // breath comes from just behind the player's head
                    Vec3 look = player.m_20154_();
                    double bx = player.m_20185_() - look.f_82479_ * 1.5;
                    double by = player.m_20186_() + 1.0;
                    double bz = player.m_20189_() - look.f_82481_ * 1.5;
                    playSoundAtPos(player, ModSounds.ALEX_SUDDEN_SUPRISE_BREATH.get(), SoundSource.HOSTILE, 1.0F, 1.0F, bx, by, bz);
                    AlexEventObservationService.recordAlexBreathingAudio(player, true, System.currentTimeMillis());
                    return ControllerResult.success();
                }
            default: throw new IncompatibleClassChangeError();
        }
    }


    private static void postEventSuccess(ServerPlayer player, PlayerState state, EventType type, long now, boolean escalationForced) {
        state.lastEventTick = now;
        if (isShowcaseEvent(type)) {
            state.seenShowcaseEvents.add(type);
        }

        if (type.alexInvolved) {
            state.lastAlexTick = now;
        }
        if (!type.ambient && !type.alexPresence) {
            state.sessionEventsCount++;
        }

        // fatigue is not incremented for ambient events
        if (!type.ambient) {
            float tierFatigue = switch (type.tier) {
                case 1 -> 1.0F;
                case 2 -> 2.0F;
                case 3 -> 3.0F;
                default -> 0.5F;
            };
            state.fatigue.total += tierFatigue;
            if (type.alexInvolved) {
                state.fatigue.alexPresence += tierFatigue;
            } else {
                state.fatigue.ambientOnly += tierFatigue * 0.5F;
            }
        }
        // narrative progression: only non-ambient events advance the hint chain.
        if (!type.ambient) {
            updateNarrativeOnSuccess(state, type, now);
        }


        if (type == EventType.WHISPERING_SPIRITS) {
            state.whisperingTriggered = true;
            state.whisperingAttempted = true;
            state.whisperingAttemptTick = now;
        }


        // presence events other than the distant glimpse and tree peek spend presence budget.
        if (type.alexPresence
                && type != EventType.ALEX_DISTANT_GLIMPSE
                && type != EventType.STALKER_TREE_PEEK) {
            state.alexPresence.lastPresenceTick = now;
            state.alexPresence.budget = Math.max(0, state.alexPresence.budget - 0.6F);
        }

        // flag active events (skip ambient and presence events)
        if (!type.ambient && !type.alexPresence) {
            setActiveEvent(state, type, now, getActiveDurationTicks(type));
        }

        if (type == EventType.SIGN_AMBIENT || type == EventType.SIGN_LISTENING) {
            applyDirectorSignCooldown(player, state, now);

            if (STATE.signFocusPlayerId != null && STATE.signFocusPlayerId.equals(player.m_20148_())) {
                STATE.signFocusEvents++;
                if (STATE.signFocusMaxEvents > 0 && STATE.signFocusEvents >= STATE.signFocusMaxEvents) {
                    MinecraftServer server = player.m_20194_();
                    if (server != null) {
                        releaseSignFocus(server, now, "event_quota");
                    }
                }
            }
        }

        boolean isGlimpseType = type == EventType.ALEX_DISTANT_GLIMPSE || type == EventType.STALKER_TREE_PEEK;
        setCooldown(state, type, now, isGlimpseType ? 30 : type.cooldownSeconds, !isGlimpseType);

        if (type == EventType.LEAFLESS_HARD_CUT) {
            long globalDuration = Math.max(20L, (long) type.cooldownSeconds * 20L);
            STATE.leaflessHardCutGlobalCooldownUntilTick = Math.max(STATE.leaflessHardCutGlobalCooldownUntilTick, now + globalDuration);
        }

        pushHistory(state, new EventRecord(type, now, type.tier, type.alexInvolved));
        if (!type.ambient) {
            startSilenceWindow(state, type, now, escalationForced);
        }
        maybePlayWhatWasThat(player, state, type, now);
        maybeScheduleCaveLaughAfterTier2Success(player, type, now);
    }

    static boolean isValidScriptedSignTarget(ServerPlayer player) {
        return isValidTarget(player);
    }

    static boolean canStartScriptedSign(ServerPlayer player, long now) {
        if (!isValidTarget(player)) {
            return false;
        }
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(now));
        return canTriggerSignByPacing(player, state, EventType.SIGN_AMBIENT, now) && isSignCommunicationAllowed(player, now);
    }

    static void reserveScriptedSignLane(long now, long untilTick) {
        STATE.signGlobalCooldownUntilTick = Math.max(STATE.signGlobalCooldownUntilTick, Math.max(now + 1L, untilTick));
        flagStateDirty();
    }

    static void recordScriptedSignSpawn(ServerPlayer player, long now) {
        PlayerState state = STATE.players.computeIfAbsent(player.m_20148_(), id -> new PlayerState(now));
        applyDirectorSignCooldown(player, state, now);
        flagStateDirty();
    }

    private static void applyDirectorSignCooldown(ServerPlayer player, PlayerState state, long now) {
        state.lastSignTick = now;
        pruneSignBudgetHistory(now, state);
        state.recentSignTicks.addLast(now);
        STATE.recentGlobalSignTicks.addLast(now);
        // global cooldown grows with the number of online players
        int online = getOnlinePlayerCount(player);
        int minGlobal = 220 + Math.max(0, online - 1) * 80;
        int maxGlobal = 700 + Math.max(0, online - 1) * 140;
        STATE.signGlobalCooldownUntilTick = Math.max(STATE.signGlobalCooldownUntilTick, now + randomRange(minGlobal, maxGlobal));
    }

    private static void maybePlayWhatWasThat(ServerPlayer player, PlayerState state, EventType type, long now) {
        if (!WHAT_WAS_THAT_TRIGGERS.contains(type)) return;
        if (now - state.lastWhatWasThatTick < 2400L) return; // 2-minute spam protection
        if (STATE.rng.nextFloat() > 0.70F) return; // 70% chance
        float pitch = 0.7F + STATE.rng.nextFloat() * 0.59999996F;
        playSoundForPlayer(player, ModSounds.WHAT_WAS_THAT.get(), SoundSource.AMBIENT, 1.0F, pitch);
        state.lastWhatWasThatTick = now;
        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} what_was_that pitch={}", player.m_36316_().getName(), String.format("%.2f", pitch));
        }
    }

    private static void startSilenceWindow(PlayerState state, EventType type, long now, boolean escalationForced) {
        long sessionTicks = Math.max(1L, now - state.joinTick);
        float sessionMinutes = sessionTicks / 1200.0F;
        float sessionFactor = Mth.m_14036_(sessionMinutes / 90.0F, 1.0F, 2.0F);

        int minTicks;
        int maxTicks;
        if (type == EventType.ALEX_DISTANT_GLIMPSE) {
            minTicks = 90 * 20;
            maxTicks = 210 * 20;
        } else if (type.tier >= 3) {
            minTicks = 30 * 60 * 20;
            maxTicks = 60 * 60 * 20;
        } else if (type.tier == 2) {
            minTicks = 11 * 60 * 20;
            maxTicks = 25 * 60 * 20;
        } else if (type.tier == 1) {
            minTicks = 210 * 20;
            maxTicks = 9 * 60 * 20;
        } else {
            minTicks = 105 * 20;
            maxTicks = 270 * 20;
        }
        int span = Math.max(0, maxTicks - minTicks);
        long duration = minTicks + (long) (STATE.rng.nextInt(span + 1) * sessionFactor);

        if (isIntentActive(state, now)) {
            if (isIntentAligned(state.intent, type)) {
                duration = (long) (duration * 0.8F);
            } else {
                duration = (long) (duration * 1.2F);
            }
        }

        if (escalationForced) {
            float forcedMultiplier = Mth.m_14179_(STATE.rng.nextFloat(), 0.2F, 0.3F);
            duration = Math.max(20L, (long) (duration * forcedMultiplier));
        }
        state.silentUntilTick = Math.max(state.silentUntilTick, now + duration);
    }

    private static void pushHistory(PlayerState state, EventRecord record) {
        state.recentHistory.addLast(record);
        while (state.recentHistory.size() > 12) {
            state.recentHistory.removeFirst();
        }
    }

    private static class EventRecord {
        private final EventType type;
        private final long tick;
        @SuppressWarnings("unused")
        private final int tier;
        @SuppressWarnings("unused")
        private final boolean alexInvolved;

        private EventRecord(EventType type, long tick, int tier, boolean alexInvolved) {
            this.type = type;
            this.tick = tick;
            this.tier = tier;
            this.alexInvolved = alexInvolved;
        }
    }

}
