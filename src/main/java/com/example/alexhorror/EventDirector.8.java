package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventDirector {

    private static boolean DEBUG = false;
    private static DirectorState STATE = new DirectorState();

    private static void maybeScheduleCaveLaughAfterTier2Success(ServerPlayer player, EventType type, long now) {
        if (type.tier < 2) {
            return;
        }

        if (type == EventType.CAVE_CRY || type == EventType.HORROR_SUMMON) {
            return;
        }

        if (player == null || player.m_20194_() == null) {
            return;
        }

        if (!isInCave(player)) {
            return;
        }

        if (now < STATE.caveLaughGlobalCooldownUntilTick) {
            return;
        }

        if (STATE.caveLaughScheduledTick > now) {
            return;
        }

        float scheduleChance = Mth.m_14179_(STATE.rng.nextFloat(), 0.50f, 0.60f);
        if (STATE.rng.nextFloat() > scheduleChance) {
            return;
        }

        List<ServerPlayer> candidates = collectCaveLaughCandidates(player.m_20194_());
        if (candidates.isEmpty()) {
            return;
        }

        ServerPlayer chosen = candidates.get(STATE.rng.nextInt(candidates.size()));

        int delayTicks = randomRange(300, 400);
        STATE.caveLaughTargetPlayerId = chosen.m_20148_();
        STATE.caveLaughScheduledTick = now + delayTicks;
        flagStateDirty();

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] {} scheduled cave_echo_laugh for {} in {} ticks (chance={})",
                    player.m_36316_().getName(),
                    chosen.m_36316_().getName(),
                    delayTicks,
                    String.format("%.2f", scheduleChance));
        }
    }

    private static List<ServerPlayer> collectCaveLaughCandidates(MinecraftServer server) {
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (!isValidTarget(candidate) || !isInCave(candidate)) {
                continue;
            }
            candidates.add(candidate);
        }
        return candidates;
    }

    private static void playCaveLaughNearPlayer(ServerPlayer anchor) {
        if (!(anchor.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 soundPos = computeCaveLaughSoundPos(anchor);
        float pitch = Mth.m_14179_(STATE.rng.nextFloat(), 0.95f, 1.05f);

        level.m_6263_(null,
                soundPos.f_82479_,
                soundPos.f_82480_,
                soundPos.f_82481_,
                ModSounds.ALEX_ECHO_LAUGH.get(),
                SoundSource.HOSTILE,
                1.1F,
                pitch);
    }

    // Picks a point a few blocks in front of, behind, or beside the player, at roughly chest height.
    private static Vec3 computeCaveLaughSoundPos(ServerPlayer anchor) {
        Vec3 look = anchor.m_20154_();
        if (look.m_82556_() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();

        Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();

        Vec3 direction;
        switch (STATE.rng.nextInt(4)) {
            case 0 -> direction = look;
            case 1 -> direction = look.m_82490_(-1.0D);
            case 2 -> direction = right;
            default -> direction = right.m_82490_(-1.0D);
        }

        float distance = Mth.m_14179_(STATE.rng.nextFloat(), 2.5F, 4.75F);
        Vec3 base = anchor.m_20182_().m_82520_(0.0D, anchor.m_20192_() * 0.55D, 0.0D);
        return base.m_82549_(direction.m_82490_(distance));
    }

    private static boolean canTriggerAlexBolt(ServerPlayer player, PlayerState state, long now) {
        if (!state.env.inCave || !state.env.lowSkyLight) {
            return false;
        }
        if (!AlexBoltController.hasRecentUndergroundMining(player, now, 60L * 20L)) {
            return false;
        }
        if (!isPlayerIsolated(player, 32.0D)) {
            return false;
        }
        if (isPlayerInCombat(player)) {
            return false;
        }
        if (isSilentActive(state, now)) {
            return false;
        }
        return AlexBoltController.canTrigger(player);
    }

    private static boolean canTriggerMirroredMining(ServerPlayer player, PlayerState state, long now) {
        if (!isInCave(player)) {
            return false;
        }
        if (!isMining(player)) {
            return false;
        }
        if (!isPlayerIsolated(player, 32.0D)) {
            return false;
        }
        if (isPlayerInCombat(player)) {
            return false;
        }
        if (isSilentActive(state, now)) {
            return false;
        }
        return MirroredMiningController.canTrigger(player, now);
    }

    private static boolean canTriggerGhostMining(ServerPlayer player, PlayerState state) {
        return state.env.inCave
            && state.env.lowSkyLight
            && state.env.stoneDense
            && player.m_20186_() < 60.0D;
    }

    private static boolean canTriggerCaveAmbush(ServerPlayer player, PlayerState state) {
        return state.env.inCave && state.env.lowSkyLight;
    }

    public static boolean isInCave(ServerPlayer player) {
        return AlexWorldContext.isInCave(player);
    }

    private static boolean hasLowSkyLight(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int sky = player.m_9236_().m_45517_(LightLayer.SKY, pos);
        return sky <= 3;
    }

    private static boolean isStoneDense(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        BlockPos origin = player.m_20183_();
        int stone = 0;
        int solidTotal = 0;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(pos)) {
                        continue;
                    }

                    BlockState bs = level.m_8055_(pos);
                    if (bs.m_60795_()) {
                        continue;
                    }

                    solidTotal++;
                    if (bs.m_204336_(BlockTags.f_13061_)) {
                        stone++;
                    }
                }
            }
        }

        if (solidTotal <= 10) {
            return false;
        }
        float ratio = stone / (float) solidTotal;
        return ratio >= 0.22f;
    }

    public static boolean isMining(ServerPlayer player) {
        return player.f_20911_ && player.m_21205_().m_204117_(ItemTags.f_271360_);
    }

    public static String getLlmPlayerStateContext(ServerPlayer player) {
        if (player == null) {
            return "state=unknown";
        }

        boolean cave = isInCave(player);
        boolean mining = isMining(player);
        boolean isolated = isPlayerIsolated(player, 32.0D);
        boolean lowSky = hasLowSkyLight(player);
        boolean stoneDense = isStoneDense(player);

        PlayerState ps = STATE.players.get(player.m_20148_());
        if (ps == null) {
            return "state[minimal,cave=" + cave
                    + ",mining=" + mining
                    + ",isolated=" + isolated
                    + ",lowSky=" + lowSky
                    + ",stoneDense=" + stoneDense + "]";
        }

        long now = player.m_9236_().m_46467_();
        long caveTicks = ps.env.caveEnterTick > 0 ? Math.max(0L, now - ps.env.caveEnterTick) : 0L;
        long miningTicks = ps.env.miningStartTick > 0 ? Math.max(0L, now - ps.env.miningStartTick) : 0L;
        long surfaceTicks = ps.env.surfaceSinceTick > 0 ? Math.max(0L, now - ps.env.surfaceSinceTick) : 0L;
        int depthDelta = ps.env.inCave ? Math.max(0, ps.env.caveEntryY - player.m_20183_().m_123342_()) : 0;
        int caveStage = ps.env.inCave ? computeCaveEscalationStage(caveTicks, depthDelta) : 0;

        String focus = "ambient";
        if (ps.env.inCave && ps.env.mining) {
            focus = "cave_mining";
        } else if (ps.env.inCave) {
            focus = "cave";
        } else if (!ps.env.inCave && ps.profile.baseDwellerScore > ps.profile.travelerScore + 1.0F) {
            focus = "base_dwelling";
        } else if (ps.profile.travelerScore > ps.profile.baseDwellerScore + 1.0F) {
            focus = "exploring";
        }

        String dominantProfile = "miner";
        float best = ps.profile.minerScore;
        if (ps.profile.explorerScore > best) {
            best = ps.profile.explorerScore;
            dominantProfile = "explorer";
        }
        if (ps.profile.builderScore > best) {
            best = ps.profile.builderScore;
            dominantProfile = "builder";
        }
        if (ps.profile.travelerScore > best) {
            best = ps.profile.travelerScore;
            dominantProfile = "traveler";
        }
        if (ps.profile.baseDwellerScore > best) {
            dominantProfile = "base_dweller";
        }

        return "state[intent=" + ps.intent
            + ",active=" + ps.activeEvent
            + ",silent=" + (player.m_9236_().m_46467_() < ps.silentUntilTick)
            + ",tierHints=" + ps.narrative.hintCount
            + ",tierPressure=" + ps.narrative.pressureCount
                + ",cave=" + cave
                + ",mining=" + mining
                + ",isolated=" + isolated
                + ",lowSky=" + lowSky
                + ",stoneDense=" + stoneDense
                + ",focus=" + focus
                + ",caveStage=" + caveStage
                + ",caveMinutes=" + (caveTicks / 1200L)
                + ",miningMinutes=" + (miningTicks / 1200L)
                + ",surfaceMinutes=" + (surfaceTicks / 1200L)
                + ",depthDelta=" + depthDelta
            + ",profile=" + dominantProfile + "]";
    }

    public static String getLlmEscalationContext(ServerPlayer player) {
        if (player == null) {
            return "escalation[focus=ambient,stage=0,reason=unknown]";
        }

        PlayerState ps = STATE.players.get(player.m_20148_());
        if (ps == null) {
            return "escalation[focus=ambient,stage=0,reason=no_state]";
        }

        long now = player.m_9236_().m_46467_();
        long caveTicks = ps.env.caveEnterTick > 0 ? Math.max(0L, now - ps.env.caveEnterTick) : 0L;
        long miningTicks = ps.env.miningStartTick > 0 ? Math.max(0L, now - ps.env.miningStartTick) : 0L;
        long houseTicks = ps.env.homeStayStartTick > 0 ? Math.max(0L, now - ps.env.homeStayStartTick) : 0L;
        long exploreTicks = ps.env.exploreStartTick > 0 ? Math.max(0L, now - ps.env.exploreStartTick) : 0L;
        long surfaceTicks = ps.env.surfaceSinceTick > 0 ? Math.max(0L, now - ps.env.surfaceSinceTick) : 0L;
        int depthDelta = ps.env.inCave ? Math.max(0, ps.env.caveEntryY - player.m_20183_().m_123342_()) : 0;

        int caveStage = ps.env.inCave ? computeCaveEscalationStage(caveTicks, depthDelta) : 0;
        int miningStage = computeStageBySeconds(miningTicks / 20L, 2L * 60L, 5L * 60L, 9L * 60L, 14L * 60L);
        int houseStage = computeStageBySeconds(houseTicks / 20L, 5L * 60L, 10L * 60L, 20L * 60L, 30L * 60L);
        int exploreStage = computeStageBySeconds(exploreTicks / 20L, 4L * 60L, 10L * 60L, 18L * 60L, 28L * 60L);
        int socialStage = computeStageBySeconds(ps.narrative.pressureCount * 120L, 2L * 60L, 4L * 60L, 6L * 60L, 8L * 60L);

        String focus = "ambient";
        int stage = 0;
        String reason = "low_signal";

        if (ps.env.inCave && caveStage >= stage) {
            focus = ps.env.mining ? "cave_mining" : "cave";
            stage = caveStage;
            if (depthDelta >= 12) {
                reason = "deepening";
            } else if (caveTicks >= 1200L) {
                reason = "prolonged_cave";
            } else {
                reason = "enter_cave";
            }
        }

        if (miningStage > stage) {
            focus = "mining";
            stage = miningStage;
            reason = "sustained_mining";
        }

        if (houseStage > stage) {
            focus = "house";
            stage = houseStage;
            reason = "long_indoor_stay";
        }

        if (exploreStage > stage) {
            focus = "explore";
            stage = exploreStage;
            reason = "long_exploration";
        }

        if (socialStage > stage) {
            focus = "social";
            stage = socialStage;
            reason = "rising_social_pressure";
        }

        if (!ps.env.inCave && surfaceTicks >= 20L * 60L * 5L) {
            reason = reason + "|surface_stabilized";
        }

        return "escalation[focus=" + focus
            + ",stage=" + stage
            + ",reason=" + reason
            + ",caveMinutes=" + (caveTicks / 1200L)
            + ",miningMinutes=" + (miningTicks / 1200L)
            + ",houseMinutes=" + (houseTicks / 1200L)
            + ",exploreMinutes=" + (exploreTicks / 1200L)
            + ",surfaceMinutes=" + (surfaceTicks / 1200L)
            + ",depthDelta=" + depthDelta + "]";
    }

    // Reads the stage value back out of the escalation summary string.
    public static int getLlmEscalationStage(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        String snapshot = getLlmEscalationContext(player);
        int idx = snapshot.indexOf("stage=");
        if (idx < 0) {
            return 0;
        }
        int start = idx + "stage=".length();
        int end = snapshot.indexOf(',', start);
        if (end < 0) {
            end = snapshot.indexOf(']', start);
        }
        if (end < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(snapshot.substring(start, end));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int computeStageBySeconds(long seconds, long s1, long s2, long s3, long s4) {
        if (seconds >= s4) {
            return 4;
        }
        if (seconds >= s3) {
            return 3;
        }
        if (seconds >= s2) {
            return 2;
        }
        if (seconds >= s1) {
            return 1;
        }
        return 0;
    }

    private static int computeCaveEscalationStage(long caveTicks, int depthDelta) {
        long seconds = caveTicks / 20L;
        int stage = 0;
        if (seconds >= 2L * 60L) {
            stage = 1;
        }
        if (seconds >= 6L * 60L) {
            stage = 2;
        }
        if (seconds >= 10L * 60L) {
            stage = 3;
        }
        if (seconds >= 15L * 60L) {
            stage = 4;
        }

        if (depthDelta >= 12) {
            stage = Math.min(4, stage + 1);
        }
        if (depthDelta >= 20) {
            stage = Math.min(4, stage + 1);
        }
        return stage;
    }

    private static ControllerResult triggerAlexDistantGlimpse(ServerPlayer player) {
        return triggerAlexDistantGlimpse(player, false);
    }

    private static ControllerResult triggerAlexDistantGlimpse(ServerPlayer player, boolean debugPreferVisible) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        if (!canCreateGlimpseFor(player)) {
            logReject(player, EventType.ALEX_DISTANT_GLIMPSE, "glimpse_cap");
            return ControllerResult.failure("GLIMPSE_CAP");
        }

        Vec3 spawnPos = findGlimpseSpawn(level, player, debugPreferVisible);
        if (spawnPos == null) {
            if (DEBUG) {
                AlexHorrorMod.LOGGER.info("[Director] Glimpse spawn failed for {} at pos={} (debugMode={})",
                        player.m_36316_().getName(),
                        player.m_20183_(),
                        debugPreferVisible);
            }
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        alex.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        alex.m_20225_(true);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);

        Vec3 toPlayer = player.m_146892_().m_82546_(alex.m_146892_());
        double horiz = Math.sqrt(toPlayer.f_82479_ * toPlayer.f_82479_ + toPlayer.f_82481_ * toPlayer.f_82481_);
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0D / Math.PI));
        float pitch = (float) -(Mth.m_14136_(toPlayer.f_82480_, horiz) * (180.0D / Math.PI));
        alex.m_146922_(yaw);
        alex.m_5616_(yaw);
        alex.f_20883_ = yaw;
        alex.m_146926_(pitch);

        level.m_7967_(alex);
        STATE.glimpses.put(alex.m_20148_(), new GlimpseState(player.m_20148_(), level.m_46467_()));

        if (DEBUG) {
            AlexHorrorMod.LOGGER.info("[Director] Glimpse spawned for {} at {} (dist={})",
                    player.m_36316_().getName(),
                    String.format("%.2f, %.2f, %.2f", spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
                    String.format("%.2f", spawnPos.m_82554_(player.m_20182_())));
        }

        return ControllerResult.success();
    }

    private static class GlimpseState {
        private final UUID playerId;
        private final long spawnTick;
        private int lookTicks = 0;
        private long pendingVanishTick = 0L;
        private String pendingReason = "";
        private GlimpseMode mode = GlimpseMode.DISTANT;

        private GlimpseState(UUID playerId, long spawnTick) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
        }

        private GlimpseState(UUID playerId, long spawnTick, GlimpseMode mode) {
            this.playerId = playerId;
            this.spawnTick = spawnTick;
            this.mode = mode == null ? GlimpseMode.DISTANT : mode;
        }
    }

}
