/*
 * Runs a one-time meeting scene per player in the overworld. An invitation sign gives the player a
 * grove position, which is either a located structure or a spot picked nearby. When the player
 * comes close, the grove is prepared: the structure's bounding box is used, or bare trees are
 * grown. Holding the look on a treetop inside it while MidnightGroveGeometry.isMidnight accepts
 * the time starts a scene of frozen entities, fires and queued lightning. Invitations and finished
 * meetings persist in a SavedData, while treetop caches, look counters, scene entity ids and
 * running scenes live in static collections. The server tick drives the invitation checks and the
 * running scenes.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.ServerScopedState;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.SignController;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MidnightGroveMeetingController {
    private static final String SAVE_DATA_NAME = "alexhorror_midnight_grove";
    private static final String SCENE_TAG = "alexhorror_midnight_grove";

    /**
     * Maximum horizontal distance from the player for a located structure grove; an existing
     * invite farther away than this is replaced when a new sign is left.
     */
    private static final int WALKING_DISTANCE = 1000;
    /**
     * Own grove sites are picked on a ring around the player between this and
     * OWN_GROVE_MAX_DISTANCE, both ends inclusive.
     */
    private static final int OWN_GROVE_MIN_DISTANCE = 300;
    private static final int OWN_GROVE_MAX_DISTANCE = 900;
    /**
     * Radius, spacing and tree cap passed to MidnightGroveGeometry.treeSpots when a grove has to
     * be built.
     */
    private static final int OWN_GROVE_RADIUS = 56;
    private static final int OWN_GROVE_SPACING = 5;
    private static final int OWN_GROVE_MAX_TREES = 170;
    /**
     * A grove is only prepared while the player is within this horizontal distance of the invite
     * position.
     */
    private static final int PREPARE_DISTANCE = 160;
    /**
     * For a structure invite whose structure start can't be found, a grove is built in its place
     * only once the player is this close.
     */
    private static final int FALLBACK_BUILD_DISTANCE = 24;
    /**
     * Extra blocks around the grove box that still count as inside, on both horizontal axes.
     */
    private static final int INSIDE_MARGIN = 6;
    /**
     * Ticks that must pass after the last sign before canTrigger allows another one.
     */
    private static final long RESIGN_TICKS = 72000L;
    private static final int LOOK_REACH = 48;
    private static final double LOOK_TOLERANCE_DEGREES = 6.0;
    /**
     * The look counter grows by CHECK_INTERVAL per check, so 20 means ten checks in a row with a
     * treetop in view.
     */
    private static final int LOOK_HOLD_TICKS = 20;
    /**
     * Treetops closer than this are merged into one per tree by oneTopPerTree.
     */
    private static final int TREE_MERGE_RADIUS = 4;

    /**
     * A scene lasts this many ticks after the meeting starts; then its entities and fires are
     * removed.
     */
    private static final int SCENE_TICKS = 300;
    private static final int MAX_GUESTS = 24;
    /**
     * How many times one seat's entity is spawned again after it disappears mid-scene.
     */
    private static final int MAX_RESPAWNS = 3;
    /**
     * Lightning bolts launched per scene per tick, taken from the front of the strike queue.
     */
    private static final int STRIKES_PER_TICK = 8;

    /**
     * Invitations are checked once every this many server ticks.
     */
    private static final int CHECK_INTERVAL = 2;

    /**
     * Guest entity ids from other mods; ids not present in the entity registry are skipped by
     * installedGuests, so none of them are required.
     */
    private static final List<ResourceLocation> GUESTS = Stream.of(
            "from_the_caves:from_the_caves",
            "from_the_caves:jane",
            "from_the_caves:crossed_jane",
            "from_the_caves:fromthecaveseyeless",
            "from_the_caves:fromthecavesfar",
            "anomaly_rephased:a_spectator",
            "anomaly_rephased:a_hunt_shadow",
            "anomaly_rephased:a_haunt",
            "anomaly_rephased:a_look",
            "anomaly_rephased:a_happy",
            "anomaly_rephased:a_statue",
            "the_knocker:knockerstalklooked",
            "man:manfromthefog",
            "the_one_who_watches:toww_stare",
            "midnightlurker:midnight_lurker_stare",
            "cave_dweller:cave_dweller",
            "goat_man:goat_man"
    ).map(ResourceLocation::new).toList();

    /**
     * Shared random source for site picking, tree shapes, guest shuffling and log choice.
     */
    private static final Random RANDOM = new Random();

    /**
     * Per player treetops cached while the player stays inside the grove at midnight; removed on
     * leaving, on a new invite and on meeting.
     */
    private static final Map<UUID, List<BlockPos>> TOPS = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * Per player count of ticks spent looking at some treetop; any check without a treetop in view
     * removes it.
     */
    private static final Map<UUID, Integer> LOOK_TICKS = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * UUIDs of entities spawned for running scenes; onEntityJoin cancels any entity carrying
     * SCENE_TAG whose UUID is not here.
     */
    private static final Set<UUID> SCENE_ENTITIES = ServerScopedState.clearedOnServerStop(new HashSet<>());
    /**
     * Scenes still running; tickScenes advances them and drops each one once it has ended.
     */
    private static final List<Scene> SCENES = ServerScopedState.clearedOnServerStop(new ArrayList<>());

    /**
     * Counts server ticks up to CHECK_INTERVAL, then resets.
     */
    private static int tickCounter = 0;

    private MidnightGroveMeetingController() {
    }

    /**
     * True for an eligible player who has not met yet and either has no invite or got the last
     * sign at least RESIGN_TICKS earlier. Example: a sign at tick value 1000 blocks a new one at
     * 50000 (49000 < 72000) and allows it at 73000.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (!isEligible(player)) {
            return false;
        }

        State state = getState(player.m_284548_());

        if (state.met.contains(player.m_20148_())) {
            return false;
        }

        Invite invite = state.invites.get(player.m_20148_());

        return invite == null || player.m_284548_().m_46467_() - invite.lastSignTick >= RESIGN_TICKS;
    }

    /**
     * Goes through the normal invite path, including the canTrigger check.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return invite(player, false);
    }

    /**
     * Skips canTrigger and also clears the met flag, so a player who already met can be invited
     * again.
     */
    public static ControllerResult forceInviteDebug(ServerPlayer player) {
        return invite(player, true);
    }

    /**
     * Starts the meeting without the look hold or midnight check, but still needs an invite, a
     * prepared grove and the player inside it.
     */
    public static ControllerResult forceMeetDebug(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }

        State state = getState(level);
        Invite invite = state.invites.get(player.m_20148_());

        if (invite == null) {
            return ControllerResult.failure("NO_INVITATION (run invite first)");
        }

        // The current distance only matters for a structure invite, where the fallback build needs
        // the player within FALLBACK_BUILD_DISTANCE.
        if (invite.box == null
                && !prepareGrove(level, player, invite, horizontalDistance(player, invite.x, invite.z))) {
            return ControllerResult.failure("GROVE_NOT_READY (walk into the grove at " + formatPos(invite) + ")");
        }

        // The grove box is part of the saved invite, so the state is marked for saving before
        // anything else can fail.
        state.m_77762_();

        if (!isInside(player, invite.box)) {
            return ControllerResult.failure("NOT_IN_GROVE (it is at " + formatPos(invite) + ")");
        }

        List<BlockPos> tops = scanTops(level, invite.box);

        if (tops.isEmpty()) {
            return ControllerResult.failure("NO_TREETOPS");
        }

        // Alex's tree is the first entry of byFacing's ordering of the treetops for the player's
        // eye and look vector.
        BlockPos alexTop = MidnightGroveGeometry.byFacing(player.m_146892_(), player.m_20154_(), tops).get(0);

        meet(level, state, player, tops, alexTop);

        return ControllerResult.success();
    }

    /**
     * Human-readable summary; nextSignInTicks is clamped at 0 once the resign wait has passed.
     */
    public static String status(ServerPlayer player) {
        State state = getState(player.m_284548_());

        if (state.met.contains(player.m_20148_())) {
            return "met (never again in this world)";
        }

        Invite invite = state.invites.get(player.m_20148_());

        if (invite == null) {
            return "no invitation";
        }

        // Ticks since the last sign, measured with the same m_46467_ value stored in lastSignTick.
        long sinceSign = player.m_284548_().m_46467_() - invite.lastSignTick;

        return "invited to " + formatPos(invite) + " fromTheFog=" + invite.fromTheFog
                + " groveReady=" + (invite.box != null)
                + " distance=" + (int) horizontalDistance(player, invite.x, invite.z)
                + " nextSignInTicks=" + Math.max(0L, RESIGN_TICKS - sinceSign)
                + " midnight=" + MidnightGroveGeometry.isMidnight(player.m_284548_().m_46468_());
    }

    /**
     * Reads the state through the server's m_129783_ level, whatever level the player is in.
     */
    static boolean hasOpenInvitation(ServerPlayer player) {
        return player.m_20194_() != null
                && getState(player.m_20194_().m_129783_()).invites.containsKey(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();

        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129783_();

        if (level == null) {
            return;
        }

        // Scenes advance on every tick, before the interval gate, so strikes and the holding of
        // entities in place are not throttled.
        tickScenes(level.m_46467_());

        // The invitation checks below run only on every CHECK_INTERVAL-th tick.
        if (++tickCounter < CHECK_INTERVAL) {
            return;
        }

        tickCounter = 0;

        State state = getState(level);

        // No invitations means there are no players to check.
        if (state.invites.isEmpty()) {
            return;
        }

        for (ServerPlayer player : level.m_6907_()) {
            Invite invite = state.invites.get(player.m_20148_());

            if (invite != null) {
                tickInvite(level, state, player, invite);
            }
        }
    }

    /**
     * Prepares the grove when the player is near, then counts look time on treetops and calls meet
     * once the hold reaches LOOK_HOLD_TICKS.
     */
    private static void tickInvite(ServerLevel level, State state, ServerPlayer player, Invite invite) {
        UUID id = player.m_20148_();

        // A player failing the m_5833_ or m_6084_ checks is skipped entirely, leaving the cache
        // and look counter as they were.
        if (player.m_5833_() || !player.m_6084_()) {
            return;
        }

        if (invite.box == null) {
            // Example of the gate below: within 160 blocks and f_19797_ at 41, 41 % 20 = 1 passes;
            // at 43 it is 3 and the pass is skipped.
            double distance = horizontalDistance(player, invite.x, invite.z);

            // The grove is only prepared once per second while the player is close enough.
            if (distance > PREPARE_DISTANCE || player.f_19797_ % 20 >= CHECK_INTERVAL) {
                return;
            }

            // If preparing fails, because chunks aren't loaded or no tree could be grown, box
            // stays null and a later pass retries.
            if (!prepareGrove(level, player, invite, distance)) {
                return;
            }

            state.m_77762_();
        }

        // Leaving the box or leaving midnight resets both the cached treetops and the hold, so the
        // look must be held again from zero.
        if (!isInside(player, invite.box) || !MidnightGroveGeometry.isMidnight(level.m_46468_())) {
            TOPS.remove(id);
            LOOK_TICKS.remove(id);
            return;
        }

        // Treetops are scanned once per stay and then reused from the cache on later checks.
        List<BlockPos> tops = TOPS.computeIfAbsent(id, ignored -> scanTops(level, invite.box));
        BlockPos looked = lookedAtTop(player, tops);

        if (looked == null) {
            LOOK_TICKS.remove(id);
            return;
        }

        // The first merge stores 2 and each check adds 2, so meet runs on the tenth check in a
        // row. The counter is per player, so switching between treetops keeps counting.
        if (LOOK_TICKS.merge(id, CHECK_INTERVAL, Integer::sum) < LOOK_HOLD_TICKS) {
            return;
        }

        // The treetop in view at the last check becomes Alex's tree.
        meet(level, state, player, tops, looked);
    }

    /**
     * Each scene launches up to STRIKES_PER_TICK bolts, holds its entities in place, respawns
     * vanished ones within the limit, and once endTick is reached removes entities and fires and
     * is dropped from SCENES.
     */
    private static void tickScenes(long now) {
        SCENES.removeIf(scene -> {
            // Example: 20 queued treetops are struck 8, 8 and 4 over three ticks; if a bolt can't
            // be created, its treetop stays queued for a later pass.
            for (int i = 0; i < STRIKES_PER_TICK && !scene.strikes.isEmpty(); i++) {
                LightningBolt bolt = EntityType.f_20465_.m_20615_(scene.level);

                if (bolt != null) {
                    BlockPos top = scene.strikes.poll();

                    bolt.m_6027_(top.m_123341_() + 0.5, top.m_123342_() + 1.0, top.m_123343_() + 0.5);
                    bolt.m_20874_(true);
                    scene.level.m_7967_(bolt);
                }
            }

            // The same now value decides for every seat whether this is the cleanup pass.
            boolean over = now >= scene.endTick;

            for (Seat seat : scene.seats) {
                // A seat whose spawn failed has a null id and is treated as missing.
                Entity entity = seat.id == null ? null : scene.level.m_8791_(seat.id);

                // On the cleanup pass each entity is removed and its UUID dropped from
                // SCENE_ENTITIES, so the join handler rejects it if it is loaded again later.
                if (over) {
                    if (entity != null) {
                        entity.m_146870_();
                    }

                    if (seat.id != null) {
                        SCENE_ENTITIES.remove(seat.id);
                    }

                    continue;
                }

                // Live entities are held each tick at their seat with zero motion.
                if (entity != null && !entity.m_213877_()) {
                    entity.m_20256_(Vec3.f_82478_);
                    entity.m_6034_(seat.at.f_82479_, seat.at.f_82480_, seat.at.f_82481_);
                    continue;
                }

                // A guest that removed itself is put back a limited number of times.
                if (seat.respawns >= MAX_RESPAWNS) {
                    continue;
                }

                // The respawn is counted even if the spawn below fails, so a seat makes at most
                // MAX_RESPAWNS extra attempts.
                seat.respawns++;

                if (seat.id != null) {
                    SCENE_ENTITIES.remove(seat.id);
                }

                // If the lookup by playerId returns null, spawnSeated only skips turning the
                // entity toward the player.
                seat.id = spawnSeated(scene.level, seat, scene.level.m_46003_(scene.playerId));
            }

            // Until endTick the scene stays in the list.
            if (!over) {
                return false;
            }

            // Only fire positions still holding Blocks.f_50083_ are cleared, so blocks that
            // changed during the scene are left alone.
            for (BlockPos fire : scene.fires) {
                if (scene.level.m_8055_(fire).m_60713_(Blocks.f_50083_)) {
                    scene.level.m_7731_(fire, Blocks.f_50016_.m_49966_(), 2);
                }
            }

            // Lists each seat that needed respawning, with its entity id and respawn count, for
            // the log.
            List<String> vanished = scene.seats.stream()
                    .filter(seat -> seat.respawns > 0)
                    .map(seat -> BuiltInRegistries.f_256780_.m_7981_(seat.type) + " x" + seat.respawns)
                    .toList();

            if (!vanished.isEmpty()) {
                AlexHorrorMod.LOGGER.info("[MidnightGrove] guests that removed themselves: {}", vanished);
            }

            // Returning true removes the finished scene from SCENES.
            return true;
        });
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only the side where m_5776_ is false is handled.
        if (event.getLevel().m_5776_()) {
            return;
        }

        Entity entity = event.getEntity();

        // Scene entities are only allowed while their scene is running, not when reloaded later.
        if (entity.m_19880_().contains(SCENE_TAG)
                && !SCENE_ENTITIES.contains(entity.m_20148_())) {
            // Cancelling keeps a tagged entity out of the level, for example one that was saved
            // with a chunk during a scene.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStruckByLightning(EntityStruckByLightningEvent event) {
        // Scene entities ignore lightning, so the scene's own strikes don't affect the guests on
        // the struck trees.
        if (SCENE_ENTITIES.contains(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Creates or reuses the invitation, leaves a sign carrying its position, and saves it; debug
     * skips canTrigger and clears the met flag.
     */
    private static ControllerResult invite(ServerPlayer player, boolean debug) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }

        if (!debug && !canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }

        State state = getState(level);
        UUID id = player.m_20148_();
        Invite invite = state.invites.get(id);

        // An existing invite is kept unless the player is more than WALKING_DISTANCE from it; a
        // new one has no box yet, so the old cached treetops are dropped.
        if (invite == null || horizontalDistance(player, invite.x, invite.z) > WALKING_DISTANCE) {
            invite = newInvite(level, player);

            if (invite == null) {
                return ControllerResult.failure("NO_GROVE_SPOT");
            }

            TOPS.remove(id);
        }

        String text = MidnightGroveGeometry.signText(invite.x, invite.y, invite.z);

        // Tries a sign six ahead first, then one behind; if both fail, nothing is stored, not even
        // a newly created invite.
        if (!SignController.spawnEventPayoffSignAhead(level, player, text, 6)
                && !SignController.spawnEventPayoffSignBehind(level, player, text)) {
            return ControllerResult.failure("SIGN_FAILED");
        }

        // Restarts the RESIGN_TICKS wait checked by canTrigger.
        invite.lastSignTick = level.m_46467_();

        if (debug) {
            state.met.remove(id);
        }

        // Stored again even when reused, so a new invite replaces the old one under the same
        // player id.
        state.invites.put(id, invite);
        state.m_77762_();

        AlexHorrorMod.LOGGER.info("[MidnightGrove] sign left for {} -> {} fromTheFog={}",
                player.m_36316_().getName(), formatPos(invite), invite.fromTheFog);

        return ControllerResult.success();
    }

    @Nullable
    private static Invite newInvite(ServerLevel level, ServerPlayer player) {
        BlockPos grove = locateFromTheFogGrove(level, player.m_20183_());

        if (grove != null) {
            return new Invite(grove.m_123341_(), grove.m_123342_(), grove.m_123343_(), true);
        }

        BlockPos site = pickOwnGroveSite(level, player);

        return site == null ? null : new Invite(site.m_123341_(), site.m_123342_(), site.m_123343_(), false);
    }

    @Nullable
    private static BlockPos locateFromTheFogGrove(ServerLevel level, BlockPos from) {
        Optional<Holder.Reference<Structure>> holder = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_203636_(ResourceKey.m_135785_(Registries.f_256944_, LeaflessGroveLightningController.LEAFLESS_GROVE_RL));

        if (holder.isEmpty()) {
            return null;
        }

        // Searches from the player's position with 62 and false as the search arguments.
        Pair<BlockPos, Holder<Structure>> found = level.m_7726_().m_8481_().m_223037_(
                level, HolderSet.m_205809_(holder.get()), from, 62, false);

        if (found == null) {
            return null;
        }

        // The invite targets the found position offset by 8 on x and z.
        int x = found.getFirst().m_123341_() + 8;
        int z = found.getFirst().m_123343_() + 8;
        double dx = x - from.m_123341_();
        double dz = z - from.m_123343_();

        // Compares squared distances. Example: dx 800 and dz 700 give 1,130,000, above 1,000,000,
        // so that grove is rejected.
        if (dx * dx + dz * dz > (double) WALKING_DISTANCE * WALKING_DISTANCE) {
            return null;
        }

        return new BlockPos(x, surfaceY(level, x, z), z);
    }

    @Nullable
    private static BlockPos pickOwnGroveSite(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // nextInt(601) plus 300 gives 300 to 900 inclusive; example: angle 0 and distance 500
            // place the site 500 blocks along +x.
            int distance = OWN_GROVE_MIN_DISTANCE + RANDOM.nextInt(OWN_GROVE_MAX_DISTANCE - OWN_GROVE_MIN_DISTANCE + 1);
            int x = player.m_146903_() + (int) (Math.cos(angle) * distance);
            int z = player.m_146907_() + (int) (Math.sin(angle) * distance);

            if (!level.m_6857_().m_156093_(x, z)) {
                continue;
            }

            // The biome is sampled at height m_5736_, not at the surface.
            Holder<Biome> biome = level.m_204166_(new BlockPos(x, level.m_5736_(), z));

            if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_)
                    || biome.m_203656_(BiomeTags.f_207604_) || biome.m_203656_(BiomeTags.f_207611_)
                    || biome.m_203656_(BiomeTags.f_207610_) || biome.m_203656_(BiomeTags.f_207609_)
                    || biome.m_203656_(BiomeTags.f_207606_)) {
                continue;
            }

            int y = surfaceY(level, x, z);

            // Points whose surface height is not above m_5736_ are rejected, and the next try is
            // made.
            if (y > level.m_5736_()) {
                return new BlockPos(x, y, z);
            }
        }

        return null;
    }

    private static int surfaceY(ServerLevel level, int x, int z) {
        // Height comes from the chunk generator's WORLD_SURFACE_WG heightmap, not from placed
        // blocks.
        return level.m_7726_().m_8481_().m_214096_(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.m_7726_().m_214994_());
    }

    /**
     * Sets invite.box and returns true on success. A structure invite uses the structure start's
     * box when it is found and otherwise builds only within FALLBACK_BUILD_DISTANCE. An own-site
     * invite always tries to build.
     */
    private static boolean prepareGrove(ServerLevel level, ServerPlayer player, Invite invite, double distance) {
        if (invite.fromTheFog) {
            StructureStart start = LeaflessGroveLightningController.findLeaflessGroveStart(player, level);

            if (start != null) {
                invite.box = start.m_73601_();
                return true;
            }

            if (distance > FALLBACK_BUILD_DISTANCE) {
                return false;
            }
        }

        invite.box = buildGrove(level, invite.x, invite.z);
        return invite.box != null;
    }

    @Nullable
    private static BoundingBox buildGrove(ServerLevel level, int centerX, int centerZ) {
        Holder<Biome> biome = level.m_204166_(new BlockPos(centerX, level.m_5736_(), centerZ));
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int trees = 0;
        List<int[]> spots = MidnightGroveGeometry.treeSpots(
                RANDOM, centerX, centerZ, OWN_GROVE_RADIUS, OWN_GROVE_SPACING, OWN_GROVE_MAX_TREES);

        // Only build when every chunk of the grove is loaded.
        for (int[] spot : spots) {
            if (!level.m_7232_(spot[0] >> 4, spot[1] >> 4)) {
                return null;
            }
        }

        for (int[] spot : spots) {
            // The tree base is the surface from MOTION_BLOCKING_NO_LEAVES; spots whose block below
            // fails the m_60783_ check on its UP face are skipped.
            BlockPos base = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(spot[0], 0, spot[1]));
            BlockPos ground = base.m_7495_();

            if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) {
                continue;
            }

            // groveLog is called per tree, so in the default case each tree picks one of two logs
            // at random, but all trees share the biome sampled at the center.
            int height = growBareTree(level, base, groveLog(biome));

            if (height == 0) {
                continue;
            }

            trees++;
            minY = Math.min(minY, base.m_123342_());
            // The +4 above the trunk leaves room for rising branches and their upright end logs.
            maxY = Math.max(maxY, base.m_123342_() + height + 4);
        }

        if (trees == 0) {
            return null;
        }

        AlexHorrorMod.LOGGER.info("[MidnightGrove] built {} bare trees around {} {}", trees, centerX, centerZ);

        // Example: center x 100 gives r = 60 and an x range of 40 to 160; the box reaches 2 blocks
        // below the lowest base.
        int r = OWN_GROVE_RADIUS + 4;

        return new BoundingBox(centerX - r, minY - 2, centerZ - r, centerX + r, maxY, centerZ + r);
    }

    private static BlockState groveLog(Holder<Biome> biome) {
        if (biome.m_203656_(Tags.Biomes.IS_SNOWY)) {
            return Blocks.f_50000_.m_49966_();
        }

        if (biome.m_203656_(BiomeTags.f_215816_)) {
            return Blocks.f_50003_.m_49966_();
        }

        return (RANDOM.nextBoolean() ? Blocks.f_49999_ : Blocks.f_50001_).m_49966_();
    }

    /**
     * Returns the trunk height, or 0 with nothing placed when any trunk block isn't replaceable.
     */
    private static int growBareTree(ServerLevel level, BlockPos base, BlockState log) {
        // 3 in 5 trees are thick: a 2x2 trunk 11 to 16 tall; thin ones are 1x1 and 7 to 11 tall.
        boolean thick = RANDOM.nextInt(5) < 3;
        int width = thick ? 2 : 1;
        int height = thick ? 11 + RANDOM.nextInt(6) : 7 + RANDOM.nextInt(5);

        // This first pass only checks, so a blocked tree aborts before any block is set.
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) {
                for (int i = 0; i < height; i++) {
                    if (!level.m_8055_(base.m_7918_(dx, i, dz)).m_247087_()) {
                        return 0;
                    }
                }
            }
        }

        // 1 in 4 trees get a Blocks.f_50330_ block in the first column at height 2 to height-4.
        // Example: height 7 gives nextInt(2), so level 2 or 3. The smallest height, 7, keeps the
        // bound positive.
        int redstoneAt = RANDOM.nextInt(4) == 0 ? 2 + RANDOM.nextInt(height - 5) : -1;

        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) {
                // The base column gets the full height; the other columns of a thick trunk are 1
                // to 3 blocks shorter.
                int columnHeight = dx + dz == 0 ? height : height - 1 - RANDOM.nextInt(3);
                BlockPos below = base.m_7918_(dx, -1, dz);

                // Roots fill up to three replaceable blocks under the trunk.
                for (int k = 0; k < 3 && level.m_8055_(below).m_247087_(); k++, below = below.m_7495_()) {
                    level.m_7731_(below, log, 2);
                }

                for (int i = 0; i < columnHeight; i++) {
                    // The special block appears only in the base column, at redstoneAt.
                    boolean redstone = i == redstoneAt && dx + dz == 0;

                    level.m_7731_(base.m_7918_(dx, i, dz),
                            redstone ? Blocks.f_50330_.m_49966_() : log,
                            2);
                }
            }
        }

        // Each of the four values passed to m_122407_ has a 1 in 2 chance of a short flat limb at
        // base level on thick trunks.
        if (thick) {
            for (int d = 0; d < 4; d++) {
                Direction dir = Direction.m_122407_(d);

                if (RANDOM.nextBoolean()) {
                    growLimb(level, trunkSide(base, dir, width), dir, log, 1 + RANDOM.nextInt(2), false);
                }
            }
        }

        int branches = thick ? 3 + RANDOM.nextInt(3) : 1 + RANDOM.nextInt(3);

        for (int b = 0; b < branches; b++) {
            Direction dir = Direction.m_122407_(RANDOM.nextInt(4));
            // Branches start 2 to 6 blocks (thick) or 2 to 4 blocks (thin) below the trunk top.
            BlockPos start = trunkSide(base, dir, width).m_6630_(height - 2 - RANDOM.nextInt(thick ? 5 : 3));

            growLimb(level, start, dir, log, thick ? 2 + RANDOM.nextInt(3) : 1 + RANDOM.nextInt(3), true);
        }

        return height;
    }

    /**
     * Picks the trunk column on dir's side: a positive m_122429_ value picks width-1, a negative
     * one picks 0, and zero picks at random; likewise for z with m_122431_.
     */
    private static BlockPos trunkSide(BlockPos base, Direction dir, int width) {
        int x = dir.m_122429_() > 0 ? width - 1 : dir.m_122429_() < 0 ? 0 : RANDOM.nextInt(width);
        int z = dir.m_122431_() > 0 ? width - 1 : dir.m_122431_() < 0 ? 0 : RANDOM.nextInt(width);

        return base.m_7918_(x, 0, z);
    }

    /**
     * Places logs turned to dir's axis, stepping out from the trunk and stopping at the first
     * non-replaceable block. Rising limbs climb one block on every second step and end with an
     * upright log above the last one.
     */
    private static void growLimb(ServerLevel level, BlockPos from, Direction dir, BlockState log, int length, boolean rising) {
        BlockState sideways = log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_());
        BlockPos pos = from;

        for (int i = 0; i < length; i++) {
            pos = pos.m_121945_(dir);

            // Example: a rising limb of length 3 steps out, then out and up, then out, ending one
            // block higher.
            if (rising && i % 2 == 1) {
                pos = pos.m_7494_();
            }

            if (!level.m_8055_(pos).m_247087_()) {
                return;
            }

            level.m_7731_(pos, sideways, 2);
        }

        if (rising && level.m_8055_(pos.m_7494_()).m_247087_()) {
            level.m_7731_(pos.m_7494_(), log, 2);
        }
    }

    /**
     * Treetops found in the box are reduced to one per tree by merging those within
     * TREE_MERGE_RADIUS.
     */
    private static List<BlockPos> scanTops(ServerLevel level, BoundingBox box) {
        return MidnightGroveGeometry.oneTopPerTree(
                LeaflessGroveLightningController.findTreetopsInBounds(level, box), TREE_MERGE_RADIUS);
    }

    /**
     * Horizontal test only; the +1 covers the full width of the box's last block. Example: minX 40
     * and maxX 160 accept x from 34 to 167.
     */
    private static boolean isInside(ServerPlayer player, BoundingBox box) {
        return player.m_20185_() >= box.m_162395_() - INSIDE_MARGIN && player.m_20185_() <= box.m_162399_() + 1 + INSIDE_MARGIN
                && player.m_20189_() >= box.m_162398_() - INSIDE_MARGIN && player.m_20189_() <= box.m_162401_() + 1 + INSIDE_MARGIN;
    }

    @Nullable
    private static BlockPos lookedAtTop(ServerPlayer player, List<BlockPos> tops) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        BlockPos best = null;
        double bestAngle = LOOK_TOLERANCE_DEGREES;

        for (BlockPos top : tops) {
            Vec3 center = Vec3.m_82512_(top);

            if (center.f_82480_ < eye.f_82480_ || center.m_82557_(eye) > (double) LOOK_REACH * LOOK_REACH) {
                continue;
            }

            double angle = MidnightGroveGeometry.angleTo(eye, look, center);

            if (angle <= bestAngle) {
                bestAngle = angle;
                best = top;
            }
        }

        return best;
    }

    private static void meet(ServerLevel level, State state, ServerPlayer player,
                             List<BlockPos> tops, BlockPos alexTop) {
        // The invite and met state are updated first, so this player can't start another meeting.
        UUID playerId = player.m_20148_();
        state.invites.remove(playerId);
        state.met.add(playerId);
        state.m_77762_();
        TOPS.remove(playerId);
        LOOK_TICKS.remove(playerId);

        Vec3 look = player.m_20154_();
        // Strikes follow the same byFacing order, so the trees the player faces are hit first.
        ArrayDeque<BlockPos> strikes = new ArrayDeque<>(MidnightGroveGeometry.byFacing(player.m_146892_(), look, tops));
        LeaflessGroveLightningController.markStruck(level.m_46467_());

        List<Seat> seats = new ArrayList<>();
        List<BlockPos> fires = new ArrayList<>();
        // Alex stands on the block above its treetop, where burn also tries to place fire.
        Vec3 alexSpot = Vec3.m_82539_(alexTop.m_7494_());

        seats.add(new Seat(ModEntities.ALEX.get(), alexSpot));
        burn(level, alexTop.m_7494_(), fires);

        // A horizontal vector perpendicular to the look puts the second entity beside Alex;
        // example: a look of (0,0,1) gives (-1,0,0).
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_();
        seats.add(new Seat(ModEntities.HEROBRINE.get(), alexSpot.m_82549_(right)));

        // The remaining treetops are ordered nearest to the player first, so guests fill the
        // closest trees.
        List<BlockPos> others = new ArrayList<>(tops);

        others.remove(alexTop);
        others = MidnightGroveGeometry.nearestFirst(player.m_20182_(), others);

        List<EntityType<?>> guests = installedGuests();

        Collections.shuffle(guests, RANDOM);

        // Guests fill at most MAX_GUESTS trees and cycle through the shuffled types. Example: 5
        // types and 12 trees give 12 guests, with types repeating.
        int guestCount = guests.isEmpty() ? 0 : Math.min(MAX_GUESTS, others.size());

        for (int i = 0; i < guestCount; i++) {
            seats.add(new Seat(guests.get(i % guests.size()), Vec3.m_82539_(others.get(i).m_7494_())));
            burn(level, others.get(i).m_7494_(), fires);
        }

        int spawned = 0;

        // A seat whose spawn fails keeps a null id; tickScenes later tries it again within the
        // respawn limit.
        for (Seat seat : seats) {
            seat.id = spawnSeated(level, seat, player);

            if (seat.id != null) {
                spawned++;
            }
        }

        level.m_6263_(null, alexSpot.f_82479_, alexSpot.f_82480_, alexSpot.f_82481_,
                ModSounds.ALEX_WATCH_LAUGH.get(), SoundSource.HOSTILE, 4.0F, 1.0F);

        // The scene ends SCENE_TICKS after now; its strikes start on the next tickScenes run.
        SCENES.add(new Scene(level, playerId, seats, strikes, fires, level.m_46467_() + SCENE_TICKS));

        AlexHorrorMod.LOGGER.info("[MidnightGrove] met {}: {} trees struck, {} on the trees ({} guest types installed)",
                player.m_36316_().getName(), tops.size(), spawned, guests.size());
    }

    /**
     * Builds a new mutable list of the registered guest types, which meet then shuffles in place.
     */
    private static List<EntityType<?>> installedGuests() {
        List<EntityType<?>> types = new ArrayList<>();

        for (ResourceLocation id : GUESTS) {
            BuiltInRegistries.f_256780_.m_6612_(id).ifPresent(types::add);
        }

        return types;
    }

    /**
     * Places fire only where the m_60795_ check passes, and records the position so the scene's
     * cleanup can remove it.
     */
    private static void burn(ServerLevel level, BlockPos pos, List<BlockPos> fires) {
        if (!level.m_8055_(pos).m_60795_()) {
            return;
        }

        level.m_7731_(pos, BaseFireBlock.m_49245_(level, pos), 2);
        fires.add(pos);
    }

    @Nullable
    private static UUID spawnSeated(ServerLevel level, Seat seat, @Nullable Player player) {
        Entity entity = seat.type.m_20615_(level);

        if (entity == null) {
            return null;
        }

        Vec3 at = seat.at;
        float yaw = 0.0F;
        float pitch = 0.0F;

        // Face the player's eyes when the player is known.
        if (player != null) {
            Vec3 eye = player.m_146892_();
            double dx = eye.f_82479_ - at.f_82479_;
            double dz = eye.f_82481_ - at.f_82481_;

            // Converts radians to degrees and subtracts 90 for the yaw convention. Example: eyes
            // straight toward +z give atan2 of 90 degrees and yaw 0.
            yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
            // Pitch comes from the eye height relative to the entity's own eye height at the seat,
            // negated, so eyes above give a negative pitch.
            pitch = (float) -(Mth.m_14136_(eye.f_82480_ - (at.f_82480_ + entity.m_20192_()), Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875D);
        }

        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);

        if (entity instanceof LivingEntity living) {
            living.m_5616_(yaw);
            living.m_5618_(yaw);
        }

        if (entity instanceof AlexEntity alex) {
            // Sets the suppress_laugh flag in the entity's persistent data for Alex entities only.
            alex.getPersistentData().m_128379_("suppress_laugh", true);
        }

        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }

        entity.m_20242_(true);
        entity.m_20331_(true);
        entity.m_20225_(true);
        entity.m_7311_(340);
        // The tag lets onEntityJoin recognise scene entities later.
        entity.m_20049_(SCENE_TAG);

        // The UUID is registered before m_7967_ because the join event fires while the entity is
        // added, and without it onEntityJoin would cancel this spawn.
        SCENE_ENTITIES.add(entity.m_20148_());

        if (level.m_7967_(entity)) {
            return entity.m_20148_();
        }

        // A failed add leaves no stale id in SCENE_ENTITIES.
        SCENE_ENTITIES.remove(entity.m_20148_());
        return null;
    }

    /**
     * Requires an overworld player with a server who passes the m_7500_, m_5833_, m_6084_ and
     * m_20096_ checks.
     */
    private static boolean isEligible(ServerPlayer player) {
        return player != null
                && player.m_20194_() != null
                && player.m_9236_().m_46472_().equals(Level.f_46428_)
                && !player.m_7500_()
                && !player.m_5833_()
                && player.m_6084_()
                && player.m_20096_();
    }

    /**
     * Measured from the center of the block column at x, z.
     */
    private static double horizontalDistance(ServerPlayer player, int x, int z) {
        double dx = player.m_20185_() - (x + 0.5);
        double dz = player.m_20189_() - (z + 0.5);

        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String formatPos(Invite invite) {
        return invite.x + " " + invite.y + " " + invite.z;
    }

    /**
     * Always reads the data stored through the server's m_129783_ level, whichever level is
     * passed, and creates an empty State when none is stored.
     */
    private static State getState(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * One running meeting, holding its seats, queued strike treetops, placed fires and end tick.
     */
    private record Scene(ServerLevel level, UUID playerId, List<Seat> seats,
                         ArrayDeque<BlockPos> strikes, List<BlockPos> fires, long endTick) {
    }

    /**
     * One entity slot in a scene; id is null while no spawned entity is tracked, and respawns
     * counts extra spawns.
     */
    private static final class Seat {
        private final EntityType<?> type;
        private final Vec3 at;
        @Nullable
        private UUID id;
        private int respawns = 0;

        private Seat(EntityType<?> type, Vec3 at) {
            this.type = type;
            this.at = at;
        }
    }

    /**
     * A player's invitation: the target position, whether it came from a located structure, when
     * the last sign was left, and the grove box once prepared.
     */
    private static final class Invite {
        private final int x;
        private final int y;
        private final int z;
        private final boolean fromTheFog;
        private long lastSignTick;
        @Nullable
        private BoundingBox box;

        private Invite(int x, int y, int z, boolean fromTheFog) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.fromTheFog = fromTheFog;
        }

        /**
         * The box is written as six ints only once it has been prepared.
         */
        private CompoundTag save(UUID player) {
            CompoundTag tag = new CompoundTag();

            tag.m_128362_("player", player);
            tag.m_128365_("pos", NbtUtils.m_129224_(new BlockPos(x, y, z)));
            tag.m_128379_("fromTheFog", fromTheFog);
            tag.m_128356_("lastSignTick", lastSignTick);

            if (box != null) {
                tag.m_128385_("box", new int[]{
                        box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_()
                });
            }

            return tag;
        }

        /**
         * Any box array whose length isn't 6, including a missing one, leaves box null, so the
         * grove is prepared again.
         */
        private static Invite load(CompoundTag tag) {
            BlockPos pos = NbtUtils.m_129239_(tag.m_128469_("pos"));
            Invite invite = new Invite(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), tag.m_128471_("fromTheFog"));

            invite.lastSignTick = tag.m_128454_("lastSignTick");

            int[] b = tag.m_128465_("box");

            if (b.length == 6) {
                invite.box = new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
            }

            return invite;
        }
    }

    /**
     * Saved per world: open invitations keyed by player UUID, and the players who have already
     * met, who can never be invited again through canTrigger.
     */
    private static final class State extends SavedData {
        private final Map<UUID, Invite> invites = new HashMap<>();
        private final Set<UUID> met = new HashSet<>();

        static State load(CompoundTag tag) {
            State state = new State();
            // Reads list entries of NBT type 10 (compound); entries without a player UUID are
            // skipped.
            ListTag invites = tag.m_128437_("invites", 10);

            for (int i = 0; i < invites.size(); i++) {
                CompoundTag entry = invites.m_128728_(i);

                if (entry.m_128403_("player")) {
                    state.invites.put(entry.m_128342_("player"), Invite.load(entry));
                }
            }

            // Met players are read as type 11 (int array) entries, the form NbtUtils uses for
            // UUIDs.
            ListTag met = tag.m_128437_("met", 11);

            for (int i = 0; i < met.size(); i++) {
                state.met.add(NbtUtils.m_129233_(met.get(i)));
            }

            return state;
        }

        @Override
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag invites = new ListTag();

            this.invites.forEach((playerId, invite) -> invites.add(invite.save(playerId)));
            tag.m_128365_("invites", invites);

            ListTag met = new ListTag();

            for (UUID player : this.met) {
                met.add(NbtUtils.m_129226_(player));
            }

            tag.m_128365_("met", met);
            return tag;
        }
    }
}
