/*
 * Stages a scene for a player: a walled lava pit is dug 70 to 110 blocks behind them, and two
 * figures stand in it until they are looked at. They then vanish while a hole opens over a shaft
 * into a seeded cave, tunnel and maze, and the first maze chest opened starts a hunt. Forge
 * handlers drive it all: the server tick moves each Site through WAITING, REVEALED and DESCENDED,
 * while chest, hurt and spawn handlers react to players nearby. One State saved with the level
 * holds sites by player, finished players, cooldowns, basins and undergrounds. Layouts are not
 * saved; Site.plan regenerates them from the seed.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.entity.HerobrineEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.SignTextWriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LavaPitController {

    /**
     * Name passed to the level's data storage in getState; a different name would look up a
     * different saved State, so worlds saved under this one would start empty.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_lava_pit";
    /**
     * findSite picks a distance in 70..110 inclusive: 70 + nextInt(110 - 70 + 1) gives 41 possible
     * values.
     */
    private static final int SITE_MIN_DISTANCE = 70;
    private static final int SITE_MAX_DISTANCE = 110;
    /**
     * Number of random position tries in findSite; each try that passes the ground test also tries
     * each of the four horizontal axes, so up to 160 plans can be computed before the search gives
     * up.
     */
    private static final int SITE_ATTEMPTS = 40;
    /**
     * Half width of the pit: its interior spans -20..20 on both axes, 41 by 41 columns, and
     * buildPit walls the ring at distance 21.
     */
    private static final int PIT_HALF = 20;
    /**
     * Depth of the glass floor below the median ground height; lava lies one block below the glass
     * and a stone floor two below.
     */
    private static final int PIT_DEPTH = 18;
    /**
     * pitGround limits: the 90th-percentile column may stand at most 8 above the median and the
     * 10th-percentile column at most 3 below it, so strongly sloped or rough ground is refused.
     */
    private static final int MAX_CUT_ABOVE = 8;
    private static final int MAX_DIP_BELOW = 3;
    /**
     * The median ground height must lie in 50..110 inclusive.
     */
    private static final int MIN_GROUND_Y = 50;
    private static final int MAX_GROUND_Y = 110;
    /**
     * buildPit empties each interior column from 40 above the center height down to just above the
     * glass.
     */
    private static final int CLEAR_HEIGHT = 40;

    /**
     * These are (along axis, lateral) pairs fed to offset() from the pit center, so the whole
     * scene turns with the chosen axis; the hole lies 4 back and 2 to the side.
     */
    private static final int HOLE_ALONG = -4;
    private static final int HOLE_LATERAL = 2;
    private static final int HEROBRINE_LATERAL = 4;
    private static final int RED_SPHERE_ALONG = 8;
    private static final int RED_SPHERE_LATERAL = -12;
    private static final int ORANGE_SPHERE_ALONG = 4;
    private static final int ORANGE_SPHERE_LATERAL = -4;
    /**
     * Used for the orange ellipsoid in both directions; the red one's 3.5 across and 2.2 high are
     * given inline in buildPit.
     */
    private static final double ORANGE_SPHERE_RADIUS = 3.5;
    /**
     * The lure ball sits 14 along, 10 lateral and 8 above the ground center; Alex is turned toward
     * its middle while waiting.
     */
    private static final int LURE_ALONG = 14;
    private static final int LURE_LATERAL = 10;
    private static final int LURE_HEIGHT = 8;
    private static final double LURE_RADIUS = 4.5;

    // Standing signs around the hole, each showing one symbol.
    private static final int[][] SIGN_OFFSETS = {{-5, -2}, {-2, -6}, {3, -5}, {6, 0}, {2, 5}, {-4, 5}};
    /**
     * Symbols are handed out by index modulo 3, so the six sign offsets get them in order and each
     * symbol stands on two signs.
     */
    private static final String[] SIGN_SYMBOLS = {"O", "ω", "∩"};

    // Reach of the basin around the hole.
    static final int BASIN_RADIUS = 4;
    /**
     * Alex and Herobrine exist only while the target is within 96 blocks horizontally of the hole;
     * beyond that tickWaiting discards them.
     */
    private static final int FIGURE_SPAWN_RADIUS = 96;
    /**
     * A figure counts as seen within 80 blocks and inside a 25-degree cone of the view; looking
     * only ends beyond 50 degrees, so small head movements do not count as new looks.
     */
    private static final double SEEN_DEGREES = 25.0;
    private static final double SEEN_MAX_DISTANCE = 80.0;
    private static final double LOOK_AWAY_DEGREES = 50.0;
    /**
     * The scene breaks up after the third separate look or after 200 consecutive ticks of looking,
     * and also when any counted player gets within 10 blocks of a figure.
     */
    private static final int LOOKS_BEFORE_LEAVING = 3;
    private static final int STARE_TOO_LONG_TICKS = 200;
    private static final double TOO_CLOSE = 10.0;
    /**
     * isWatched only considers players within 128 blocks of Alex; nobody farther away can hold the
     * figures in place.
     */
    private static final double WATCHER_RANGE = 128.0;

    /**
     * The trap ball has radius 3.5 and is tried 14, 18, then 22 blocks above the target; it forms
     * 120 ticks after the first sighting, warns for 80 ticks, then each column pours one block
     * every 3 ticks.
     */
    private static final double TRAP_RADIUS = 3.5;
    private static final int[] TRAP_HEIGHTS = {14, 18, 22};
    private static final int TRAP_FORM_DELAY_TICKS = 120;
    private static final int TRAP_WARNING_TICKS = 80;
    private static final int TRAP_POUR_TICKS_PER_BLOCK = 3;

    // Underground geometry, measured down from the hole sign.
    static final int WEB_DEPTH = 15;
    /**
     * With the 15-block web depth, the shaft bottom (base) lies 23 blocks below the hole sign.
     */
    static final int DROP_BELOW_WEB = 8;      // free-fall depth below the web
    static final int ALCOVE_HEIGHT = 4;       // cave height carved above the ledge
    static final int TUNNEL_START = 4;        // first tunnel block along the axis
    static final int HALL_START = 20;         // last tunnel block along the axis
    /**
     * The maze is 11 rows by 11 columns (5 each side of the entrance column plus that column), 121
     * junctions in all.
     */
    static final int MAZE_ROWS = 11;
    static final int MAZE_HALF_WIDTH = 5;     // columns to each side of the entrance
    static final int NODE_SPACING = 10;       // blocks between maze junctions
    /**
     * With HALL_START at 20, the first junction row sits 22 along the axis, so its 5-block hall
     * spans 20..24 and overlaps the tunnel's last block.
     */
    private static final int MAZE_START = HALL_START + 2;  // distance along the axis to the first junction row
    private static final float MAZE_WINDING = 0.3f;        // growing-tree pick: newest vs random cell
    private static final float MAZE_LOOP_CHANCE = 0.2f;    // chance a dead-end gains a second way out
    private static final float PASSAGE_PIT_CHANCE = 0.3f;  // chance a passage hides a pit
    /**
     * Indexed by the absolute lateral offset in addCorridor: a 5-wide corridor is 6 high in its
     * middle lane, 5 beside it and 4 at its edges.
     */
    static final int[] HALL_HEIGHTS = {6, 5, 4};           // hall height by distance from the corridor's middle
    static final int STAIR_HEADROOM = 4;
    /**
     * Each stair step rises one block, so an exit can climb at most 89 blocks above its first step
     * before stairsUp gives up.
     */
    static final int STAIR_MAX_STEPS = 90;
    private static final float CHEST_SHARE = 0.5f;         // fraction of the dead ends that get a chest
    /**
     * The chest count is at least 6 but never more than the number of eligible dead ends.
     */
    static final int MIN_CHESTS = 6;
    /**
     * Loot table given to each maze chest when runOps places it, with its own seed drawn from the
     * level random.
     */
    private static final ResourceLocation CHEST_LOOT =
            ResourceLocation.fromNamespaceAndPath("alexhorror", "chests/lava_pit/notes");
    /**
     * huntSpawn picks a crossing 2 to 4 maze steps away from the crossing nearest the target.
     */
    private static final int HUNT_MIN_STEPS = 2;
    private static final int HUNT_MAX_STEPS = 4;

    /**
     * Cave sounds in the shaft repeat after 60 to 119 ticks.
     */
    private static final int CAVE_SOUND_MIN_TICKS = 60;
    private static final int CAVE_SOUND_MAX_TICKS = 120;
    /**
     * Build queues are drained at most 4000 ops per server tick per site, spreading a large dig
     * over several ticks.
     */
    private static final int BUILD_OPS_PER_TICK = 4000;
    /**
     * Fire damage inside the basin around a hole is capped at this amount by onPlayerHurt.
     */
    private static final float BASIN_FIRE_DAMAGE = 1.0f;

    /**
     * A player counts as standing at an exit within 3 blocks horizontally of its top.
     */
    private static final double EXIT_REACH = 3.0;
    /**
     * 20 ticks times 60 times 100 gives 120000 ticks; the natural trigger waits until the level's
     * game time has reached this.
     */
    private static final long MIN_WORLD_AGE_TICKS = 20L * 60L * 100L;
    /**
     * 168000 ticks: an unseen WAITING site is abandoned after this long from its start.
     */
    private static final long WAIT_EXPIRY_TICKS = 20L * 60L * 140L;
    /**
     * 168000 ticks: a revealed or descended site is completed when its lastProgressTick is this
     * old.
     */
    private static final long PROGRESS_EXPIRY_TICKS = 20L * 60L * 140L;
    /**
     * 72000 ticks of cooldown after an unseen site expires, before canTrigger lets the player in
     * again.
     */
    private static final long RETRY_COOLDOWN_TICKS = 20L * 60L * 60L;

    private LavaPitController() {
    }

    /**
     * Gate for the natural trigger. Returns true only when every check passes: a server, a
     * ServerLevel in the Level.f_46428_ dimension, none of the four player checks disqualifying
     * and m_45527_ holding at the player's block, neither m_20072_ nor m_20077_ holding, enough
     * game time, no active or finished scene, and any cooldown over.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_() || !level.m_45527_(player.m_20183_())) {
            return false;
        }
        if (player.m_20072_() || player.m_20077_()) {
            return false;
        }
        if (level.m_46467_() < MIN_WORLD_AGE_TICKS) {
            return false;
        }
        State state = getState(level);
        UUID id = player.m_20148_();
        // A player with a live site or a finished scene never passes here; cancel leaves neither
        // mark, so a cancelled player can pass again.
        if (state.sites.containsKey(id) || state.completed.contains(id)) {
            return false;
        }
        Long cooldownUntil = state.cooldowns.get(id);
        // The stored value is the game time at which the cooldown ends; an absent entry means no
        // cooldown.
        return cooldownUntil == null || level.m_46467_() >= cooldownUntil;
    }

    /**
     * The non-debug path still runs canTrigger inside start, so all natural conditions apply.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        return start(player, false);
    }

    /**
     * The debug path skips canTrigger, bypassing world age, cooldown, completion and the player
     * checks; the overworld rule and the one-active-site rule still hold.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        return start(player, true);
    }

    /**
     * Order: validate, find a site whose plan reaches the surface, build the surface pit at once,
     * then store the site; the underground is only queued later, on reveal. Each failure returns
     * its code before any block is placed.
     */
    private static ControllerResult start(ServerPlayer player, boolean debug) {
        if (player == null || player.m_20194_() == null) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }
        if (!debug && !canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }
        State state = getState(level);
        if (state.sites.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        Site site = findSite(player, level);
        if (site == null) {
            return ControllerResult.failure("NO_SITE");
        }
        // buildPit places every pit block in this tick, before the site is stored; the site from
        // findSite already holds its cachedPlan, so no second plan is computed.
        buildPit(level, site);
        state.sites.put(site.targetId, site);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[LavaPit] started target={} center={} axis={}", player.m_36316_().getName(),
                site.center.m_123344_(), site.axis);
        return ControllerResult.success();
    }

    /**
     * Jumps a WAITING site straight to the reveal. seenTick stays -1 and no Trap is created, so a
     * forced reveal never forms the lava ball.
     */
    public static ControllerResult forceReveal(ServerPlayer player) {
        Site site = siteOf(player);
        if (site == null) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        if (site.phase != Phase.WAITING) {
            return ControllerResult.failure("ALREADY_REVEALED");
        }
        ServerLevel level = player.m_20194_().m_129783_();
        vanishAndReveal(level, site, level.m_46467_());
        getState(level).m_77762_();
        return ControllerResult.success();
    }

    /**
     * Removes the site without marking it completed or setting a cooldown. Pit blocks, basins and
     * any registered underground are left as they are.
     */
    public static ControllerResult cancel(ServerPlayer player) {
        Site site = siteOf(player);
        if (site == null) {
            return ControllerResult.failure("NO_ACTIVE_SCENE");
        }
        ServerLevel level = player.m_20194_().m_129783_();
        discardActors(level, site);
        State state = getState(level);
        state.sites.remove(site.targetId);
        state.m_77762_();
        return ControllerResult.success();
    }

    /**
     * Reads cachedPlan without computing it, so chests shows "?" until something has called
     * Site.plan since the site was loaded.
     */
    public static String status(ServerPlayer player) {
        Site site = siteOf(player);
        if (site == null) {
            State state = player.m_20194_() == null ? null : getState(player.m_20194_().m_129783_());
            boolean done = state != null && state.completed.contains(player.m_20148_());
            return done ? "no active scene (already experienced)" : "no active scene";
        }
        return "phase=" + site.phase + " center=" + site.center.m_123344_() + " hole=" + site.hole().m_123344_()
                + " axis=" + site.axis + " chests=" + (site.cachedPlan == null ? "?" : site.cachedPlan.chests().size())
                + " foundChest=" + (site.foundChest == null ? "none" : site.foundChest.m_123344_())
                + " seen=" + (site.seenTick >= 0) + " trap=" + (site.trap != null);
    }

    /**
     * Null for a missing player or server and for players without an active site.
     */
    @Nullable
    private static Site siteOf(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return null;
        }
        return getState(player.m_20194_().m_129783_()).sites.get(player.m_20148_());
    }

    /**
     * Runs at the END phase of each server tick on the level from server.m_129783_(), which is the
     * level whose State holds every site.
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
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return;
        }
        State state = getState(level);
        long now = level.m_46467_();
        // The && short-circuit runs sealUnusedExits only on ticks divisible by 20, once a second
        // at 20 ticks per second.
        boolean dirty = now % 20L == 0L && sealUnusedExits(level, state);
        // Iterates over a copy because tickSite can remove the site from state.sites on expiry or
        // completion, which would break iteration over the live map.
        for (Site site : state.sites.values().toArray(Site[]::new)) {
            // Results are ORed so the state is flagged once when any site or the exit check
            // changed something.
            dirty |= tickSite(server, level, state, site, now);
        }
        if (dirty) {
            state.m_77762_();
        }
    }

    /**
     * Cancels NATURAL spawns whose block position lies inside any recorded underground box, sealed
     * or not; other spawn types and other dimensions pass untouched.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return;
        }
        BlockPos at = BlockPos.m_274561_(event.getX(), event.getY(), event.getZ());
        for (Underground underground : getState(level).undergrounds) {
            if (underground.box.m_71051_(at)) {
                event.setSpawnCancelled(true);
                return;
            }
        }
    }

    // Once a player has come out at one exit and nobody is left inside, the other
    // exits are filled in. Checked once a second.
    private static boolean sealUnusedExits(ServerLevel level, State state) {
        boolean changed = false;
        for (Underground underground : state.undergrounds) {
            if (underground.sealed) {
                continue;
            }
            boolean inside = false;
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_()) {
                    continue;
                }
                // Standing at an exit top records that exit as used; if players stand at different
                // exits in one pass, the last one in the player list wins. A player at an exit is
                // not counted as inside, even within the box.
                int out = underground.exitAt(player.m_20182_());
                if (out >= 0) {
                    if (underground.usedExit != out) {
                        changed = true;
                    }
                    underground.usedExit = out;
                } else if (underground.box.m_71051_(player.m_20183_())) {
                    inside = true;
                }
            }
            // Seals once usedExit is set and no counted player is in the box; sealed then stays
            // true, so each underground is sealed at most once and later exit use is ignored.
            if (underground.usedExit >= 0 && !inside) {
                for (int i = 0; i < underground.exits.size(); i++) {
                    if (i != underground.usedExit) {
                        // Every exit except the used one is filled; the used stair stays open.
                        fillIn(level, underground.exits.get(i));
                    }
                }
                underground.sealed = true;
                changed = true;
                AlexHorrorMod.LOGGER.info("[LavaPit] ways out of {} filled in but the one at {}",
                        underground.hole.m_123344_(), underground.exits.get(underground.usedExit).top().m_123344_());
            }
        }
        return changed;
    }

    // Refill an exit below its top: grass on the surface layer, dirt just under it,
    // rock further down, and hall wall wherever a cell borders the maze's air.
    private static void fillIn(ServerLevel level, Exit exit) {
        // Steps and headroom are joined so the neighbour test below can tell the exit's own cells
        // from the maze around it.
        Set<BlockPos> cells = new HashSet<>(exit.steps());
        cells.addAll(exit.headroom());
        int top = exit.top().m_123342_();
        for (BlockPos cell : cells) {
            // Cells at or above top are left alone, so the surface cell and anything over it keep
            // what is there.
            if (cell.m_123342_() >= top) {
                continue;
            }
            boolean ontoMaze = false;
            for (Direction dir : Direction.values()) {
                BlockPos next = cell.m_121945_(dir);
                // Only neighbours more than 4 below top count, so grass and dirt layers are never
                // swapped for hall wall. Example with top at 70: a cell at 66 whose neighbour at
                // 65 passes m_60795_ and is not an exit cell becomes hall wall; otherwise 69 is
                // grass, 66..68 dirt, 65 and below rock.
                if (!cells.contains(next) && next.m_123342_() < top - 4 && level.m_8055_(next).m_60795_()) {
                    ontoMaze = true;
                }
            }
            BlockState fill = ontoMaze ? hallWall(level.f_46441_)
                    : cell.m_123342_() == top - 1 ? Blocks.f_50440_.m_49966_()
                    : cell.m_123342_() >= top - 4 ? Blocks.f_50493_.m_49966_()
                    : rock(cell);
            level.m_7731_(cell, fill, 2);
        }
    }

    /**
     * Advances one site for one tick and returns whether saved data changed. The trap runs first,
     * whatever the phase; then any pending build, then underground registration, then the two
     * expiry timers, and only then the per-phase logic, which needs the target player in this
     * level.
     */
    private static boolean tickSite(MinecraftServer server, ServerLevel level, State state, Site site, long now) {
        if (site.trap != null && tickTrap(level, site.trap,
                server.m_6846_().m_11259_(site.targetId), now)) {
            site.trap = null;
        }
        // A tick that finishes the build returns here, so phase logic resumes on the next tick.
        if (tickBuild(level, state, site)) {
            return true;
        }
        // Only REVEALED or DESCENDED sites can still be unbuilt here, and they wait for their
        // queue; WAITING sites are never built and carry on.
        if (site.phase != Phase.WAITING && !site.built) {
            return false; // still building
        }
        // Registers a built site's underground when no record exists for its hole, as for a site
        // loaded with built set but no stored underground.
        if (site.built && keepUnderground(level, state, site)) {
            return true;
        }

        // An unseen WAITING site older than 168000 ticks is dropped with a 72000-tick cooldown and
        // not marked completed, so the player can get a new scene later.
        if (site.phase == Phase.WAITING && site.seenTick < 0L && now - site.startedTick > WAIT_EXPIRY_TICKS) {
            discardActors(level, site);
            state.sites.remove(site.targetId);
            state.cooldowns.put(site.targetId, now + RETRY_COOLDOWN_TICKS);
            AlexHorrorMod.LOGGER.info("[LavaPit] expired unseen target={}", site.targetId);
            return true;
        }
        // Revealed or descended sites are completed once 168000 ticks pass without progress;
        // lastProgressTick moves only on reveal and on descent.
        if (site.phase != Phase.WAITING && now - site.lastProgressTick > PROGRESS_EXPIRY_TICKS) {
            complete(level, state, site, "expired");
            return true;
        }

        ServerPlayer target = server.m_6846_().m_11259_(site.targetId);
        // The figures are removed while the target is missing, elsewhere or fails m_6084_, but the
        // site and its timers stay; tickWaiting respawns the figures once the target is back.
        if (target == null || target.m_9236_() != level || !target.m_6084_()) {
            discardActors(level, site);
            return false;
        }
        return switch (site.phase) {
            case WAITING -> tickWaiting(level, site, target, now);
            case REVEALED -> tickRevealed(level, site, target, now);
            case DESCENDED -> false; // the maze has the player now; only time or the chest ends the site
        };
    }

    /**
     * Runs the staring game while the figures stand in the pit. It keeps both present and aimed,
     * counts separate looks and stare length for the target, sets leaving on too many looks, a
     * long stare or anyone coming close, and vanishes the figures only when no player is looking.
     * Returns true only on reveal.
     */
    private static boolean tickWaiting(ServerLevel level, Site site, ServerPlayer target, long now) {
        BlockPos hole = site.hole();
        // Beyond 96 blocks, or with m_46749_ false at the hole, the figures are removed; they come
        // back through the respawn branch below.
        if (horizontalDistance(target.m_20182_(), hole) > FIGURE_SPAWN_RADIUS || !level.m_46749_(hole)) {
            discardActors(level, site);
            return false;
        }
        AlexEntity alex = entity(level, site.alexId, AlexEntity.class);
        HerobrineEntity herobrine = entity(level, site.herobrineId, HerobrineEntity.class);
        // If either figure is gone, both are cleared and spawned anew; this tick ends there and
        // the new pair is tested on the next one.
        if (alex == null || herobrine == null) {
            discardActors(level, site);
            spawnFigures(level, site);
            return false;
        }
        holdFigures(site, alex, herobrine);
        // seen needs distance within 80 plus the 25-degree cone with line of sight; away needs
        // both figures beyond 50 degrees. Example: a glance at 20 degrees counts look 1; turning
        // to 40 degrees keeps looking set; past 50 clears it; another 20-degree glance counts look
        // 2.
        boolean seen = (target.m_20270_(alex) <= SEEN_MAX_DISTANCE && isLookingAt(target, alex, SEEN_DEGREES))
                || (target.m_20270_(herobrine) <= SEEN_MAX_DISTANCE && isLookingAt(target, herobrine, SEEN_DEGREES));
        boolean away = !isLookingAt(target, alex, LOOK_AWAY_DEGREES) && !isLookingAt(target, herobrine, LOOK_AWAY_DEGREES);
        if (seen && !site.looking) {
            site.looking = true;
            site.looks++;
            // The first sighting records seenTick, which also stops the unseen expiry, and
            // schedules the lava trap 120 ticks ahead.
            if (site.seenTick < 0L) {
                site.seenTick = now;
                site.trap = new Trap(now + TRAP_FORM_DELAY_TICKS);
                AlexHorrorMod.LOGGER.info("[LavaPit] seen by {}", target.m_36316_().getName());
            }
        } else if (away) {
            site.looking = false;
        }
        // stareTicks counts consecutive ticks with looking set and drops to 0 as soon as looking
        // clears.
        site.stareTicks = site.looking ? site.stareTicks + 1 : 0;
        // Any player not skipped by m_5833_, not only the target, coming within 10 blocks of
        // either figure makes them leave; leaving is never reset.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            if (player.m_20270_(alex) < TOO_CLOSE || player.m_20270_(herobrine) < TOO_CLOSE) {
                site.leaving = true;
            }
        }
        if (site.looks >= LOOKS_BEFORE_LEAVING || site.stareTicks >= STARE_TOO_LONG_TICKS) {
            site.leaving = true;
        }
        // The figures only vanish when nobody counts as watching, so they do not disappear in
        // view; until then leaving stays set and is retested every tick.
        if (site.leaving && !isWatched(level, alex, herobrine)) {
            vanishAndReveal(level, site, now);
            return true;
        }
        return false;
    }

    /**
     * Distance is measured to Alex only, but the 50-degree look test covers either figure, and
     * isLookingAt also requires line of sight.
     */
    private static boolean isWatched(ServerLevel level, AlexEntity alex, HerobrineEntity herobrine) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_20270_(alex) > WATCHER_RANGE) {
                continue;
            }
            if (isLookingAt(player, alex, LOOK_AWAY_DEGREES) || isLookingAt(player, herobrine, LOOK_AWAY_DEGREES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The figures go first, then the underground queue is created and the phase set; the hole
     * itself opens only when tickBuild has run the whole queue.
     */
    private static void vanishAndReveal(ServerLevel level, Site site, long now) {
        discardActors(level, site);
        startBuild(level, site);
        site.phase = Phase.REVEALED;
        site.lastProgressTick = now;
        AlexHorrorMod.LOGGER.info("[LavaPit] revealed hole at {}", site.hole().m_123344_());
    }

    /**
     * A missing plan gives an empty queue, so tickBuild finishes at its next call and opens a hole
     * with nothing dug beneath; otherwise the queue comes from the cached plan.
     */
    private static void startBuild(ServerLevel level, Site site) {
        Plan plan = site.plan(level);
        if (plan == null) {
            // No exit reaches the surface any more, so nothing is dug below the hole.
            AlexHorrorMod.LOGGER.warn("[LavaPit] no route to the surface any more at {}; the hole leads nowhere",
                    site.center.m_123344_());
        }
        site.build = plan == null ? new ArrayDeque<>() : undergroundOps(level, plan);
    }

    // The hole only opens once every queued build op has run.
    private static boolean tickBuild(ServerLevel level, State state, Site site) {
        if (site.phase == Phase.WAITING || site.built) {
            return false;
        }
        if (site.build == null) {
            startBuild(level, site); // saved mid-build: re-plan deterministically from the seed
        }
        // runOps drains up to 4000 ops; returning false keeps the site unbuilt until a later tick
        // empties the queue.
        if (!runOps(level, site.build)) {
            return false;
        }
        site.build = null;
        site.built = true;
        // Hole, signs and basin record come after the last op, so the hole opens only once the
        // tunnels exist; the basin entry turns on fire handling for this hole in onPlayerHurt.
        openHole(level, site);
        placeSigns(level, site);
        state.basins.add(site.hole());
        // Registers the underground at once so spawn blocking starts with the build; its result is
        // not needed because this path already returns true.
        keepUnderground(level, state, site);
        return true;
    }

    // Register the site's underground: where it is, and which exits it leads to. Each
    // second the server checks who is where; once somebody has used the pit and nobody
    // is left below, the other exits are sealed off again.
    private static boolean keepUnderground(ServerLevel level, State state, Site site) {
        BlockPos hole = site.hole();
        for (Underground underground : state.undergrounds) {
            // One Underground per hole position; a match returns false without change.
            if (underground.hole.equals(hole)) {
                return false;
            }
        }
        Plan plan = site.plan(level);
        // A site without a plan records no underground, so no spawn blocking or exit sealing
        // happens for it.
        if (plan == null) {
            return false;
        }
        // The box starts from the natural cells, or the hole alone if there are none, and takes in
        // the hall and stair boxes; an empty set falls back to the box itself, leaving it
        // unchanged. The stored box is the one m_191961_(1) returns.
        BoundingBox box = BoundingBox.m_162378_(plan.natural()).orElse(new BoundingBox(hole));
        box.m_162386_(BoundingBox.m_162378_(plan.hall()).orElse(box));
        box.m_162386_(BoundingBox.m_162378_(plan.stairs()).orElse(box));
        state.undergrounds.add(new Underground(hole, box.m_191961_(1), plan.exits()));
        return true;
    }

    /**
     * Turns the pit floor into a drop. The eight cells around the sign position get stone where
     * they fail m_60804_, a wall sign facing the axis goes at the hole with lava in the floor cell
     * above it, and the glass and lava layers are removed in a 7 by 7 square so a basin forms over
     * the hole.
     */
    private static void openHole(ServerLevel level, Site site) {
        BlockPos sign = site.hole();
        BlockState lava = Blocks.f_49991_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos under = sign.m_7918_(dx, 0, dz);
                if (dx == 0 && dz == 0) {
                    continue;
                }
                if (!level.m_8055_(under).m_60804_(level, under)) {
                    level.m_7731_(under, Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
        // When the ecologics block is not registered, ecologicsBlock returns the f_50016_ block,
        // which is not a WallSignBlock, so f_50158_ is used instead; either takes the axis as its
        // facing.
        Block wallSign = ecologicsBlock(level, "flowering_azalea_wall_sign");
        level.m_7731_(sign, (wallSign instanceof WallSignBlock ? wallSign : Blocks.f_50158_)
                .m_49966_().m_61124_(WallSignBlock.f_58064_, site.axis), 3);
        level.m_7731_(sign.m_7494_(), lava, 3);
        // The loop spans 9 by 9, but only cells at Chebyshev distance below 4 are cleared, a 7 by
        // 7 square centred on the hole.
        for (int dx = -BASIN_RADIUS; dx <= BASIN_RADIUS; dx++) {
            for (int dz = -BASIN_RADIUS; dz <= BASIN_RADIUS; dz++) {
                int x = sign.m_123341_() + dx;
                int z = sign.m_123343_() + dz;
                if (Math.max(Math.abs(dx), Math.abs(dz)) < BASIN_RADIUS) {
                    level.m_7731_(new BlockPos(x, site.glassY(), z), air, 3);
                    level.m_7731_(new BlockPos(x, site.lavaY(), z), air, 3);
                }
            }
        }
    }

    /**
     * Follows the target from the basin down the shaft. While they are in the shaft column it
     * keeps a shaft Alex facing them, plays cave sounds and puts out fire; once they land at the
     * base Alex is removed, and standing near the shaft bottom switches the site to DESCENDED.
     */
    private static boolean tickRevealed(ServerLevel level, Site site, ServerPlayer target, long now) {
        BlockPos hole = site.hole();
        double fromShaft = horizontalDistance(target.m_20182_(), hole);
        AlexEntity alex = entity(level, site.alexId, AlexEntity.class);
        // In the shaft means within 1 block horizontally of the hole column's middle and between
        // half a block below the web and half a block above the hole sign. Example with the hole
        // at 43 and the web at 28: y from 27.5 up to 43.5.
        boolean inShaft = fromShaft <= 1.0 && target.m_20186_() < hole.m_123342_() + 0.5
                && target.m_20186_() >= site.webY() - 0.5;
        if (inShaft) {
            if (alex == null) {
                // Alex is spawned on the ledge the first time the target is in the shaft with no
                // live Alex.
                alex = spawnShaftAlex(level, site);
            }
            if (alex != null) {
                face(alex, target.m_146892_());
            }
            if (now >= site.nextCaveSoundTick) {
                target.m_6330_(SoundEvents.f_11689_.m_203334_(), SoundSource.AMBIENT, 1.0f, 1.0f);
                // nextInt(60) yields 0..59, so the next sound comes 60 to 119 ticks later.
                site.nextCaveSoundTick = now + CAVE_SOUND_MIN_TICKS
                        + level.f_46441_.m_188503_(CAVE_SOUND_MAX_TICKS - CAVE_SOUND_MIN_TICKS);
            }
            if (target.m_6060_()) {
                extinguish(target);
            }
            // Time in the shaft is not progress; lastProgressTick keeps the value set at reveal.
            return false;
        }
        // Landed means below base + 1; with base at 20 that is any y below 21.
        boolean landed = target.m_20186_() < site.base() + 1.0;
        if (alex != null && !landed) {
            face(alex, target.m_146892_());
        }
        if (alex != null && landed) {
            // If the player climbs back into the shaft after this, the shaft branch above spawns a
            // new Alex.
            alex.m_146870_(); // Alex is gone once the target reaches the bottom
            site.alexId = null;
        }
        // Descent needs being within 4 blocks horizontally of the shaft and higher than base - 3
        // while landed.
        if (fromShaft <= TUNNEL_START && landed && target.m_20186_() > site.base() - 3.0) {
            // Standing at the bottom of the shaft: the target is now underground.
            site.phase = Phase.DESCENDED;
            site.lastProgressTick = now;
            return true;
        }
        return false;
    }

    // ---- chests -------------------------------------------------------------------------

    // The first maze chest opened becomes the found one; every other chest of that maze
    // is emptied and removed.
    @SubscribeEvent
    public static void onChestOpened(PlayerContainerEvent.Open event) {
        ChestBlockEntity chest = mazeChest(event);
        if (chest == null || !(chest.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        State state = getState(level);
        Site site = siteWithChest(level, state, chest.m_58899_());
        // Once foundChest is set, later opens of any chest do nothing here, including reopening
        // the found one.
        if (site == null || site.foundChest != null) {
            return;
        }
        site.foundChest = chest.m_58899_();
        // plan is not null here, since siteWithChest only returns a site whose plan lists this
        // chest.
        for (BlockPos other : site.plan(level).chests().keySet()) {
            if (other.equals(site.foundChest)) {
                continue;
            }
            // Only positions still holding a ChestBlockEntity are handled; each gets the
            // loot-table call runOps made, now with null, then m_6211_, then its block is set to
            // the f_50016_ state.
            if (level.m_7702_(other) instanceof ChestBlockEntity gone) {
                gone.m_59626_(null, 0L);
                gone.m_6211_();
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[LavaPit] chest found at {} by {}",
                site.foundChest.m_123344_(), event.getEntity().m_36316_().getName());
    }

    // Closing the found chest once it is empty starts the hunt.
    @SubscribeEvent
    public static void onChestClosed(PlayerContainerEvent.Close event) {
        ChestBlockEntity chest = mazeChest(event);
        // Each close is tested again, so the hunt starts on the first close that finds the found
        // chest passing m_7983_.
        if (chest == null || !(chest.m_58904_() instanceof ServerLevel level) || !chest.m_7983_()) {
            return;
        }
        State state = getState(level);
        Site site = siteWithChest(level, state, chest.m_58899_());
        if (site == null || !chest.m_58899_().equals(site.foundChest)) {
            return;
        }
        // The cast holds because mazeChest only returns chests for ServerPlayer events; startHunt
        // completes the site, so a later close finds no site.
        startHunt(level, state, site, (ServerPlayer) event.getEntity());
        state.m_77762_();
    }

    /**
     * Any chest menu backed by a ChestBlockEntity qualifies; whether it belongs to a maze is
     * decided by siteWithChest.
     */
    @Nullable
    private static ChestBlockEntity mazeChest(PlayerContainerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !(event.getContainer() instanceof ChestMenu menu)) {
            return null;
        }
        return menu.m_39261_() instanceof ChestBlockEntity chest ? chest : null;
    }

    /**
     * Searches only revealed or descended sites that are built, regenerating their plans from the
     * seed if needed; the first site whose plan lists the position wins.
     */
    @Nullable
    private static Site siteWithChest(ServerLevel level, State state, BlockPos pos) {
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return null;
        }
        for (Site site : state.sites.values()) {
            if (site.phase == Phase.WAITING || !site.built) {
                continue;
            }
            Plan plan = site.plan(level);
            if (plan != null && plan.chests().containsKey(pos)) {
                return site;
            }
        }
        return null;
    }

    // The hunt: Deformed Alex appears at a maze crossing and goes after a random player
    // inside the maze, or the opener if nobody is in there.
    private static void startHunt(ServerLevel level, State state, Site site, ServerPlayer opener) {
        // plan is not null because this site was returned by siteWithChest.
        Plan plan = site.plan(level);
        List<ServerPlayer> inMaze = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            // inMaze tests the box around the junction grid, not the passages themselves.
            if (!player.m_5833_() && player.m_6084_() && plan.inMaze(player.m_20182_())) {
                inMaze.add(player);
            }
        }
        // A random in-maze player is chosen with the level random; with nobody inside, the opener
        // is hunted wherever they are.
        ServerPlayer target = inMaze.isEmpty() ? opener : inMaze.get(level.f_46441_.m_188503_(inMaze.size()));

        BlockPos spawn = huntSpawn(plan, target.m_20182_(), level.f_46441_);
        DeformedAlexEntity deformed = ModEntities.DEFORMED_ALEX.get().m_20615_(level);
        // Entity creation can give null; the site is completed either way, with the reason
        // recording which case happened.
        if (deformed != null) {
            deformed.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0f, 0f);
            level.m_7967_(deformed);
            deformed.hunt(target);
        }
        // complete ends the site: the target joins completed and the site is removed.
        complete(level, state, site, deformed != null ? "hunt " + target.m_36316_().getName() : "no_deformed_alex");
    }

    // A crossing two to four steps from the one nearest the player; the farthest
    // reachable crossing if there is none.
    private static BlockPos huntSpawn(Plan plan, Vec3 player, RandomSource random) {
        Maze maze = plan.maze();
        int nodeAtPlayer = 0;
        // Linear scan over all crossings starting from node 0, keeping the one nearest the player
        // by the m_203193_ measure.
        for (int node = 1; node < maze.rows * maze.cols; node++) {
            if (plan.crossing(node).m_203193_(player) < plan.crossing(nodeAtPlayer).m_203193_(player)) {
                nodeAtPlayer = node;
            }
        }
        // Node numbers encode row and column as row * cols + col; with 11 columns node 27 is row
        // 2, column 5.
        int[] steps = maze.distances(nodeAtPlayer / maze.cols, nodeAtPlayer % maze.cols, null);
        List<Integer> candidates = new ArrayList<>();
        int farthest = nodeAtPlayer;
        for (int node = 0; node < steps.length; node++) {
            // If nodes 2, 3 or 4 steps away exist, one is chosen uniformly; only when none exist
            // is the farthest node used. generate links every junction, so every distance here is
            // non-negative.
            if (steps[node] >= HUNT_MIN_STEPS && steps[node] <= HUNT_MAX_STEPS) {
                candidates.add(node);
            }
            if (steps[node] > steps[farthest]) {
                farthest = node;
            }
        }
        int node = candidates.isEmpty() ? farthest : candidates.get(random.m_188503_(candidates.size()));
        return plan.crossing(node);
    }

    /**
     * Acts only on damage in the f_268745_ damage-type tag dealt to server players in the
     * overworld. Each basin hole is checked in turn and the first match decides: in the shaft
     * column the damage is cancelled and fire put out; in the box over the basin the damage is
     * capped at 1.0.
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            return;
        }
        if (player.m_20194_() == null || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        BlockPos at = player.m_20183_();
        for (BlockPos hole : getState(player.m_20194_().m_129783_()).basins) {
            int dx = Math.abs(at.m_123341_() - hole.m_123341_());
            int dz = Math.abs(at.m_123343_() - hole.m_123343_());
            // Shaft test: same x and z as the hole and y from hole - 24 up to the hole. Example: a
            // hole at 43 covers 19..43, one block below the base at 20.
            if (dx == 0 && dz == 0 && at.m_123342_() <= hole.m_123342_()
                    && at.m_123342_() > hole.m_123342_() - WEB_DEPTH - DROP_BELOW_WEB - 2) {
                // In the shaft below the hole: no fire damage, and the fire is put out.
                event.setCanceled(true);
                extinguish(player);
                return;
            }
            // Basin test: Chebyshev distance up to 4 and y from the hole to 4 above it, a 9 by 9
            // by 5 box.
            if (Math.max(dx, dz) <= BASIN_RADIUS && at.m_123342_() >= hole.m_123342_()
                    && at.m_123342_() <= hole.m_123342_() + BASIN_RADIUS) {
                event.setAmount(Math.min(event.getAmount(), BASIN_FIRE_DAMAGE));
                return;
            }
        }
    }

    /**
     * Does nothing unless m_6060_ holds; otherwise calls m_20095_ and plays the hiss sound at the
     * player's position.
     */
    private static void extinguish(ServerPlayer player) {
        if (!player.m_6060_()) {
            return;
        }
        player.m_20095_();
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11914_,
                SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    /**
     * Ends a site for good: the target joins completed, so canTrigger never passes for them again.
     * Basins and the underground record stay, so shaft fire handling, spawn blocking and exit
     * sealing go on. Callers request the save themselves.
     */
    private static void complete(ServerLevel level, State state, Site site, String reason) {
        discardActors(level, site);
        state.sites.remove(site.targetId);
        state.completed.add(site.targetId);
        AlexHorrorMod.LOGGER.info("[LavaPit] completed target={} reason={}", site.targetId, reason);
    }

    /**
     * If either entity cannot be created, neither is added. Alex stands in the hole column one
     * above the glass with raised arms; Herobrine stands 4 blocks to the side with m_20242_ set.
     * Both are aimed before being added to the level.
     */
    private static void spawnFigures(ServerLevel level, Site site) {
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        HerobrineEntity herobrine = ModEntities.HEROBRINE.get().m_20615_(level);
        if (alex == null || herobrine == null) {
            return;
        }
        BlockPos hole = site.hole();
        BlockPos herobrineSpot = offset(hole, site.axis, 0, HEROBRINE_LATERAL);
        double y = site.glassY() + 1.0;
        stage(alex);
        alex.setScenePose(AlexEntity.ScenePose.ARMS_RAISED);
        alex.m_7678_(hole.m_123341_() + 0.5, y, hole.m_123343_() + 0.5, 0f, 0f);
        herobrine.m_20242_(true);
        herobrine.m_7678_(herobrineSpot.m_123341_() + 0.5, y, herobrineSpot.m_123343_() + 0.5, 0f, 0f);
        holdFigures(site, alex, herobrine);
        level.m_7967_(alex);
        level.m_7967_(herobrine);
        site.alexId = alex.m_20148_();
        site.herobrineId = herobrine.m_20148_();
    }

    /**
     * Alex is aimed at the middle of the lure ball and Herobrine at Alex; tickWaiting reapplies
     * this every tick.
     */
    private static void holdFigures(Site site, AlexEntity alex, HerobrineEntity herobrine) {
        face(alex, Vec3.m_82512_(site.lureCenter()));
        face(herobrine, alex.m_146892_());
    }

    /**
     * Alex stands on top of the ledge block beside the web in the COBWEB_REACH pose; the stored id
     * lets tickRevealed and discardActors find it again.
     */
    @Nullable
    private static AlexEntity spawnShaftAlex(ServerLevel level, Site site) {
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return null;
        }
        BlockPos stand = site.ledge().m_7494_();
        stage(alex);
        alex.setScenePose(AlexEntity.ScenePose.COBWEB_REACH);
        alex.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 0f, 0f);
        level.m_7967_(alex);
        site.alexId = alex.m_20148_();
        return alex;
    }

    /**
     * Puts Alex under scene control: cinematic mode on, three m_ flags set to true, and
     * suppress_laugh written into its persistent data.
     */
    private static void stage(AlexEntity alex) {
        alex.setCinematicControlledMode(true);
        alex.m_21557_(true);
        alex.m_20242_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
    }

    /**
     * Looks both figures up by stored id and removes any found; the ids are cleared even when no
     * entity was found.
     */
    private static void discardActors(ServerLevel level, Site site) {
        Entity alex = site.alexId == null ? null : level.m_8791_(site.alexId);
        Entity herobrine = site.herobrineId == null ? null : level.m_8791_(site.herobrineId);
        if (alex != null) {
            alex.m_146870_();
        }
        if (herobrine != null) {
            herobrine.m_146870_();
        }
        site.alexId = null;
        site.herobrineId = null;
    }

    /**
     * Null for a null id, a missing entity, one of another type, or one failing m_6084_.
     */
    @Nullable
    private static <T extends Entity> T entity(ServerLevel level, @Nullable UUID id, Class<T> type) {
        if (id == null) {
            return null;
        }
        Entity entity = level.m_8791_(id);
        return type.isInstance(entity) && entity.m_6084_() ? type.cast(entity) : null;
    }

    /**
     * Measures the angle between the player's view vector and the line to a point 60% up the
     * entity's height. Clamping the dot product to [-1, 1] keeps acos defined when rounding pushes
     * it past 1. Example: a dot of 0.9 gives about 25.8 degrees, just outside the 25-degree seen
     * cone. Line of sight is tested only after the angle passes.
     */
    private static boolean isLookingAt(ServerPlayer player, Entity entity, double maxDegrees) {
        Vec3 toIt = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.6, 0.0).m_82546_(player.m_146892_());
        // A near-zero vector means the eye is at the target point; it counts as looking rather
        // than normalizing a zero vector.
        if (toIt.m_82556_() < 0.0001) {
            return true;
        }
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(player.m_20154_().m_82526_(toIt.m_82541_()), -1.0, 1.0)));
        return angle <= maxDegrees && player.m_142582_(entity);
    }

    /**
     * Sets yaw, head yaw, body yaw and pitch from the offset to the target; 57.29577951308232 is
     * 180 divided by pi, turning radians into degrees.
     */
    private static void face(LivingEntity entity, Vec3 target) {
        Vec3 delta = target.m_82546_(entity.m_146892_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 57.29577951308232);
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.29577951308232);
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
        entity.m_146926_(pitch);
    }

    /**
     * Tries the three heights in order and stops at the first where the ball fits in open air. The
     * lowest lava cell of each x, z column gets a pour column starting one block below it, so
     * pouring starts under the ball. Returns false when no height fits.
     */
    private static boolean formBall(ServerLevel level, Trap trap, ServerPlayer target, long now) {
        for (int height : TRAP_HEIGHTS) {
            BlockPos center = BlockPos.m_274561_(target.m_20185_(), target.m_20188_() + height, target.m_20189_());
            if (!ballFits(level, center, TRAP_RADIUS)) {
                continue;
            }
            Set<BlockPos> lava = placeBall(level, center, TRAP_RADIUS);
            Map<Long, BlockPos> lowest = new HashMap<>();
            for (BlockPos pos : lava) {
                // The key packs x, 0 and z into one long, so all cells of a column share a key and
                // merge keeps the cell with the smaller y.
                lowest.merge(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()), pos,
                        (a, b) -> a.m_123342_() <= b.m_123342_() ? a : b);
            }
            trap.columns = new ArrayList<>();
            for (BlockPos bottom : lowest.values()) {
                trap.columns.add(new PourColumn(bottom.m_7495_()));
            }
            trap.center = center;
            // pourAt lies 80 ticks after forming; that gap is the warning window for drips and
            // sounds.
            trap.pourAt = now + TRAP_WARNING_TICKS;
            AlexHorrorMod.LOGGER.info("[LavaPit] trap ball over {} at {}",
                    target.m_36316_().getName(), center.m_123344_());
            return true;
        }
        return false;
    }

    // Returns true once the trap is finished (poured or abandoned).
    private static boolean tickTrap(ServerLevel level, Trap trap, @Nullable ServerPlayer target, long now) {
        if (trap.columns == null) {
            if (now < trap.formAt) {
                return false;
            }
            // The ball is attempted once, at formAt; a missing target, another level or no fitting
            // height ends the trap with nothing built.
            return target == null || target.m_9236_() != level || !formBall(level, trap, target, now);
        }
        if (now < trap.pourAt) {
            // During the warning, every third tick a random column shows drip particles, and every
            // 15 ticks two sounds play at the ball's centre.
            if (now % TRAP_POUR_TICKS_PER_BLOCK == 0L) {
                PourColumn drip = trap.columns.get(level.f_46441_.m_188503_(trap.columns.size()));
                level.m_8767_(ParticleTypes.f_123800_, drip.top.m_123341_() + 0.5, drip.top.m_123342_() + 0.9,
                        drip.top.m_123343_() + 0.5, 2, 0.3, 0.0, 0.3, 0.0);
            }
            if (now % 15L == 0L) {
                level.m_5594_(null, trap.center, SoundEvents.f_12030_, SoundSource.BLOCKS,
                        4.0f, 0.7f + level.f_46441_.m_188501_() * 0.3f);
                level.m_5594_(null, trap.center, SoundEvents.f_12032_, SoundSource.BLOCKS, 4.0f, 0.8f);
            }
            return false;
        }
        // After pourAt, pouring advances only on every third tick counted from pourAt.
        if ((now - trap.pourAt) % TRAP_POUR_TICKS_PER_BLOCK != 0L) {
            return false;
        }
        boolean falling = false;
        for (PourColumn column : trap.columns) {
            if (column.stopped) {
                continue;
            }
            BlockPos pos = column.next;
            BlockState state = level.m_8055_(pos);
            // Each column pours one block lower per step until it meets something
            // that is neither replaceable nor dry.
            boolean open = pos.equals(column.top)
                    || state.m_247087_() && state.m_60819_().m_76178_();
            // The first cell of a column is always filled; later cells must also pass m_46749_ and
            // lie above m_141937_. The lava state is set with f_54688_ at 8.
            if (open && level.m_46749_(pos) && pos.m_123342_() > level.m_141937_()) {
                level.m_7731_(pos, Blocks.f_49991_.m_49966_().m_61124_(LiquidBlock.f_54688_, 8), 3);
                column.next = pos.m_7495_();
                falling = true;
            } else {
                column.stopped = true;
            }
        }
        // The trap ends on the first step where no column could pour.
        return !falling;
    }

    /**
     * Checks a cube one layer larger than placeBall loops over, leaving room for the shell placed
     * around the ball; every cell must pass m_46749_ and m_60795_, and the cube's top must stay
     * below m_151558_.
     */
    private static boolean ballFits(ServerLevel level, BlockPos center, double radius) {
        int r = Mth.m_14165_(radius) + 1;
        if (center.m_123342_() + r >= level.m_151558_()) {
            return false;
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(pos) || !level.m_8055_(pos).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills every cell whose squared offset is within radius squared with lava, then puts an
     * f_50375_ block beside each lava cell on every side but up where that neighbour passes
     * m_60795_. Example at radius 3.5: offset (3, 1, 1) gives 11, within 12.25, and is lava; (3,
     * 2, 1) gives 14 and is not. Returns the lava cells for formBall's columns.
     */
    private static Set<BlockPos> placeBall(ServerLevel level, BlockPos center, double radius) {
        Set<BlockPos> lava = new HashSet<>();
        int r = Mth.m_14165_(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                        lava.add(center.m_7918_(dx, dy, dz));
                    }
                }
            }
        }
        for (BlockPos pos : lava) {
            level.m_7731_(pos, Blocks.f_49991_.m_49966_(), 2);
        }
        for (BlockPos pos : lava) {
            for (Direction dir : Direction.values()) {
                if (dir == Direction.UP) {
                    continue;
                }
                BlockPos side = pos.m_121945_(dir);
                if (!lava.contains(side) && level.m_8055_(side).m_60795_()) {
                    level.m_7731_(side, Blocks.f_50375_.m_49966_(), 2);
                }
            }
        }
        return lava;
    }

    // ---- site finding and geometry ------------------------------------------------------

    @Nullable
    private static Site findSite(ServerPlayer player, ServerLevel level) {
        // Searches a 140-degree arc centred 180 degrees from the player's m_146908_ facing, at
        // distance 70..110. A spot needs pitGround's approval and must not be near a known base;
        // then one seed is drawn and each horizontal axis is tried with it. The first Site whose
        // plan exists and whose exit tops are all dry and away from bases wins, with its plan
        // cached.
        RandomSource random = level.f_46441_;
        float behind = player.m_146908_() + 180.0f;
        for (int attempt = 0; attempt < SITE_ATTEMPTS; attempt++) {
            // The angle is the behind direction plus a uniform offset in -70..70 degrees.
            double angle = Math.toRadians(behind + random.m_188500_() * 140.0 - 70.0);
            int distance = SITE_MIN_DISTANCE + random.m_188503_(SITE_MAX_DISTANCE - SITE_MIN_DISTANCE + 1);
            // x and z come from -sin and cos of that angle times the distance, floored to whole
            // blocks.
            int x = player.m_146903_() + Mth.m_14107_(-Math.sin(angle) * distance);
            int z = player.m_146907_() + Mth.m_14107_(Math.cos(angle) * distance);
            Integer groundTop = pitGround(level, x, z);
            if (groundTop == null) {
                continue;
            }
            BlockPos center = new BlockPos(x, groundTop, z);
            if (InvitationTrailController.isNearKnownBase(level, center)) {
                continue;
            }
            long seed = random.m_188505_();
            for (Direction axis : Direction.Plane.HORIZONTAL.m_235694_(random)) {
                Site site = new Site(player.m_20148_(), center, axis, seed, level.m_46467_());
                Plan plan = site.plan(level);
                if (plan != null && plan.exits().stream().allMatch(exit ->
                        isDryLand(level, exit.top()) && !InvitationTrailController.isNearKnownBase(level, exit.top()))) {
                    return site;
                }
            }
        }
        return null;
    }

    /**
     * Reads surfaceHeight - 1 for all 1681 columns of the 41 by 41 square and rejects the spot at
     * the first column whose top block holds fluid, by the same test isDryLand uses. After
     * sorting, indices 840, 1512 and 168 give the median, 90th and 10th percentiles. Example:
     * median 64, high 70, low 62 passes; high 73 fails the 8-block limit.
     */
    @Nullable
    private static Integer pitGround(ServerLevel level, int centerX, int centerZ) {
        int[] heights = new int[(2 * PIT_HALF + 1) * (2 * PIT_HALF + 1)];
        int i = 0;
        for (int dx = -PIT_HALF; dx <= PIT_HALF; dx++) {
            for (int dz = -PIT_HALF; dz <= PIT_HALF; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;
                int top = surfaceHeight(level, x, z) - 1;
                if (!level.m_6425_(new BlockPos(x, top, z)).m_76178_()) {
                    return null;
                }
                heights[i++] = top;
            }
        }
        Arrays.sort(heights);
        int median = heights[heights.length / 2];
        int high = heights[heights.length * 9 / 10];
        int low = heights[heights.length / 10];
        if (median < MIN_GROUND_Y || median > MAX_GROUND_Y || high - median > MAX_CUT_ABOVE || median - low > MAX_DIP_BELOW) {
            return null;
        }
        return median;
    }

    /**
     * Digs the pit in one tick with flag 2. Each column of the 41 by 41 interior is emptied from
     * 40 above the centre down to glassY + 1, then stone, lava and glass are set at floorY, lavaY
     * and glassY. On the ring at distance 21, cells from floorY to the centre height get stone
     * where they hold fluid, or, on the lava and floor layers, where they fail m_280555_. The two
     * ellipsoids and the lure ball follow.
     */
    private static void buildPit(ServerLevel level, Site site) {
        BlockPos center = site.center;
        int glassY = site.glassY();
        int lavaY = site.lavaY();
        int floorY = site.floorY();
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState lava = Blocks.f_49991_.m_49966_();
        BlockState glass = Blocks.f_50058_.m_49966_();
        for (int dx = -(PIT_HALF + 1); dx <= PIT_HALF + 1; dx++) {
            for (int dz = -(PIT_HALF + 1); dz <= PIT_HALF + 1; dz++) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                if (Math.abs(dx) <= PIT_HALF && Math.abs(dz) <= PIT_HALF) {
                    for (int y = center.m_123342_() + CLEAR_HEIGHT; y > glassY; y--) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!level.m_8055_(pos).m_60795_()) {
                            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                    level.m_7731_(new BlockPos(x, floorY, z), stone, 2);
                    level.m_7731_(new BlockPos(x, lavaY, z), lava, 2);
                    level.m_7731_(new BlockPos(x, glassY, z), glass, 2);
                } else {
                    for (int y = floorY; y <= center.m_123342_(); y++) {
                        BlockPos wall = new BlockPos(x, y, z);
                        BlockState here = level.m_8055_(wall);
                        boolean wet = !here.m_60819_().m_76178_();
                        boolean beside = (y == lavaY || y == floorY) && !here.m_280555_();
                        if (wet || beside) {
                            level.m_7731_(wall, stone, 2);
                        }
                    }
                }
            }
        }

        // The red ellipsoid is centred 8 along and 12 to the negative side, 3 above the glass;
        // cells below glassY + 1 are skipped, cutting off its lower part, and its inside is lava.
        BlockPos red = offset(center, site.axis, RED_SPHERE_ALONG, RED_SPHERE_LATERAL).m_175288_(glassY + 3);
        placeEllipsoid(level, red, 3.5, 2.2, Blocks.f_50214_.m_49966_(), lava, glassY + 1);

        BlockPos orange = offset(center, site.axis, ORANGE_SPHERE_ALONG, ORANGE_SPHERE_LATERAL).m_175288_(glassY + 4);
        placeEllipsoid(level, orange, 3.5, 3.5, Blocks.f_50148_.m_49966_(),
                Blocks.f_50016_.m_49966_(), glassY + 1);

        placeBall(level, site.lureCenter(), LURE_RADIUS);
    }

    // Shell with a fill inside; cells below minY are left alone, and at minY itself only
    // the shell is placed.
    private static void placeEllipsoid(ServerLevel level, BlockPos center, double horizontal, double vertical,
                                       BlockState shell, BlockState fill, int minY) {
        int rh = Mth.m_14165_(horizontal);
        int rv = Mth.m_14165_(vertical);
        for (int dx = -rh; dx <= rh; dx++) {
            for (int dy = -rv; dy <= rv; dy++) {
                for (int dz = -rh; dz <= rh; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (pos.m_123342_() < minY) {
                        continue;
                    }
                    // outer uses the full radii and inner the radii minus one, so cells inside
                    // inner become fill (above minY) and cells only inside outer become shell.
                    // Example for horizontal 3.5 at dy = 0, dz = 0: dx = 2 gives 0.64 for inner
                    // and is fill; dx = 3 gives 1.44 for inner but 0.73 for outer and is shell.
                    double outer = (dx * dx + dz * dz) / (horizontal * horizontal) + (dy * dy) / (vertical * vertical);
                    double inner = (dx * dx + dz * dz) / ((horizontal - 1.0) * (horizontal - 1.0))
                            + (dy * dy) / ((vertical - 1.0) * (vertical - 1.0));
                    if (inner <= 1.0 && pos.m_123342_() > minY) {
                        level.m_7731_(pos, fill, 2);
                    } else if (outer <= 1.0) {
                        level.m_7731_(pos, shell, 2);
                    }
                }
            }
        }
    }

    /**
     * Places a standing sign at each of the six offsets, one above the glass, rotated toward the
     * hole, and writes its symbol on the first line a tick later through SignTextWriter. Rotation
     * divides the yaw by 22.5 into 16 steps, wrapped with floorMod. Example: a sign straight on
     * the hole's negative-z side gives atan2(0, positive) = 0, rotation 0.
     */
    private static void placeSigns(ServerLevel level, Site site) {
        BlockPos hole = site.hole();
        Block standingSign = ecologicsBlock(level, "flowering_azalea_sign");
        BlockState sign = (standingSign instanceof StandingSignBlock ? standingSign : Blocks.f_50095_).m_49966_();
        for (int i = 0; i < SIGN_OFFSETS.length; i++) {
            // Every offset lies at Chebyshev distance 5 or 6 from the hole, outside the 7 by 7
            // square openHole clears, so each sign stands on glass that stays.
            BlockPos pos = offset(hole, site.axis, SIGN_OFFSETS[i][0], SIGN_OFFSETS[i][1]).m_175288_(site.glassY() + 1);
            float yaw = (float) Math.toDegrees(Math.atan2(-(hole.m_123341_() - pos.m_123341_()),
                    hole.m_123343_() - pos.m_123343_()));
            BlockState state = sign.m_61124_(StandingSignBlock.f_56987_, Math.floorMod(Math.round(yaw / 22.5f), 16));
            level.m_7731_(pos, state, 3);
            String symbol = SIGN_SYMBOLS[i % SIGN_SYMBOLS.length];
            // The text is written by a task queued with tick m_129921_() + 1; if the block entity
            // at pos is not a SignBlockEntity by then, the sign stays blank.
            level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 1, () -> {
                BlockEntity found = level.m_7702_(pos);
                if (found instanceof SignBlockEntity blockEntity) {
                    SignTextWriter.setLinesAndSync(level, pos, state, blockEntity,
                            Component.m_237113_(symbol), Component.m_237119_(), Component.m_237119_(),
                            Component.m_237119_());
                }
            }));
        }
    }

    /**
     * Looks up an ecologics block by path in the block registry and returns the f_50016_ block
     * when it is absent; the sign callers then use their fallback, since that block is no sign
     * block.
     */
    static Block ecologicsBlock(ServerLevel level, String path) {
        return level.m_9598_().m_175515_(Registries.f_256747_)
                .m_6612_(ResourceLocation.fromNamespaceAndPath("ecologics", path)).orElse(Blocks.f_50016_);
    }

    // ---- the route underground: one plan, shared by building and simulation -------------

    // Everything generated from a Site's seed; recomputed the same way wherever it is
    // needed, so building, chest lookups and the hunt all agree.
    record Plan(Set<BlockPos> natural, Set<BlockPos> hall, Set<BlockPos> stairs,
                Map<BlockPos, Direction> torches, Map<BlockPos, Direction> chests,
                BlockPos web, BlockPos ledge, BlockPos fire, Maze maze, BlockPos[] crossings,
                List<Exit> exits) {

        /**
         * crossings is indexed by node number row * cols + col, the same numbering as
         * Maze.distances.
         */
        BlockPos crossing(int node) {
            return crossings[node];
        }

        /**
         * Tests a box around all crossings: x and z from 3 below the smallest to 4 above the
         * largest crossing coordinate, y from 3 below to 7 above the crossing level. Any point in
         * that box counts, whether in a passage or inside rock.
         */
        boolean inMaze(Vec3 pos) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos crossing : crossings) {
                minX = Math.min(minX, crossing.m_123341_());
                maxX = Math.max(maxX, crossing.m_123341_());
                minZ = Math.min(minZ, crossing.m_123343_());
                maxZ = Math.max(maxZ, crossing.m_123343_());
            }
            int y = crossings[0].m_123342_();
            return pos.f_82479_ >= minX - 3 && pos.f_82479_ <= maxX + 4
                    && pos.f_82481_ >= minZ - 3 && pos.f_82481_ <= maxZ + 4
                    && pos.f_82480_ >= y - 3 && pos.f_82480_ <= y + 7;
        }
    }

    /**
     * facing is the direction the stair climbs, steps its stair cells, headroom the four cells
     * above each step, and top the cell just above the last step, where exit use is measured.
     */
    record Exit(Direction facing, Set<BlockPos> steps, Set<BlockPos> headroom, BlockPos top) {
    }

    /**
     * Index order matters: 0 is +row (along the axis), 1 is -row, 2 is +column (the side
     * direction), 3 is -column; planUnderground uses indices 0 and 2 to add each passage once.
     */
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // A grid of junctions. Rows run away from the pit along the axis; columns run
    // across it. down[r][c]: open between (r,c) and (r+1,c).
    static final class Maze {
        final int rows;
        final int cols;
        /**
         * Each link is stored once, at its upper or left cell, so down and right together hold
         * every opening of the grid.
         */
        private final boolean[][] down;
        private final boolean[][] right; // right[r][c]: open between (r,c) and (r,c+1)

        private Maze(int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
            this.down = new boolean[rows][cols];
            this.right = new boolean[rows][cols];
        }

        // Growing-tree generation: the newest cell is extended with chance MAZE_WINDING,
        // otherwise a random growing cell.
        static Maze generate(int rows, int cols, int startCol, Random random) {
            Maze maze = new Maze(rows, cols);
            boolean[][] visited = new boolean[rows][cols];
            List<int[]> growing = new ArrayList<>();
            growing.add(new int[]{0, startCol});
            visited[0][startCol] = true;
            // Every junction gets visited: a cell leaves growing only when it has no unvisited
            // neighbour, so before the loop pass the openings form a spanning tree over all rows *
            // cols junctions.
            while (!growing.isEmpty()) {
                // With MAZE_WINDING at 0.3, 30% of picks extend the newest cell and 70% a random
                // growing cell.
                int index = random.nextFloat() < MAZE_WINDING ? growing.size() - 1
                        : random.nextInt(growing.size());
                int[] at = growing.get(index);
                List<int[]> next = new ArrayList<>();
                for (int[] step : STEPS) {
                    int r = at[0] + step[0];
                    int c = at[1] + step[1];
                    if (maze.inside(r, c) && !visited[r][c]) {
                        next.add(step);
                    }
                }
                if (next.isEmpty()) {
                    growing.remove(index);
                    continue;
                }
                int[] step = next.get(random.nextInt(next.size()));
                maze.connect(at[0], at[1], step);
                visited[at[0] + step[0]][at[1] + step[1]] = true;
                growing.add(new int[]{at[0] + step[0], at[1] + step[1]});
            }
            // Some dead ends get a second opening, adding loops.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Degree is read as this pass goes, so a neighbour that just gained a link
                    // from an earlier dead end no longer counts as one; each remaining dead end
                    // opens toward a random closed neighbour with 20% chance.
                    if (maze.degree(r, c) != 1 || random.nextFloat() >= MAZE_LOOP_CHANCE) {
                        continue;
                    }
                    List<int[]> closed = new ArrayList<>();
                    for (int[] step : STEPS) {
                        if (maze.inside(r + step[0], c + step[1]) && !maze.open(r, c, step)) {
                            closed.add(step);
                        }
                    }
                    if (!closed.isEmpty()) {
                        maze.connect(r, c, closed.get(random.nextInt(closed.size())));
                    }
                }
            }
            return maze;
        }

        boolean inside(int r, int c) {
            return r >= 0 && r < rows && c >= 0 && c < cols;
        }

        /**
         * Bounds are checked first, so a step off the grid reads as closed.
         */
        boolean open(int r, int c, int[] step) {
            if (step[0] == 1) {
                return r + 1 < rows && down[r][c];
            }
            if (step[0] == -1) {
                return r > 0 && down[r - 1][c];
            }
            if (step[1] == 1) {
                return c + 1 < cols && right[r][c];
            }
            return c > 0 && right[r][c - 1];
        }

        /**
         * No bounds check here; callers only pass steps toward cells that inside() accepted.
         */
        private void connect(int r, int c, int[] step) {
            if (step[0] == 1) {
                down[r][c] = true;
            } else if (step[0] == -1) {
                down[r - 1][c] = true;
            } else if (step[1] == 1) {
                right[r][c] = true;
            } else {
                right[r][c - 1] = true;
            }
        }

        int degree(int r, int c) {
            int open = 0;
            for (int[] step : STEPS) {
                if (open(r, c, step)) {
                    open++;
                }
            }
            return open;
        }

        // BFS shortest distances (in junctions) from one junction; fills parent with each
        // junction's predecessor when an array is supplied.
        int[] distances(int r, int c, @Nullable int[] parent) {
            // Unreached junctions keep -1 and the start gets 0; parent, when given, must have rows
            // * cols entries.
            int[] dist = new int[rows * cols];
            Arrays.fill(dist, -1);
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            dist[r * cols + c] = 0;
            queue.add(r * cols + c);
            while (!queue.isEmpty()) {
                int at = queue.poll();
                for (int[] step : STEPS) {
                    if (open(at / cols, at % cols, step)) {
                        int next = (at / cols + step[0]) * cols + (at % cols + step[1]);
                        if (dist[next] < 0) {
                            dist[next] = dist[at] + 1;
                            if (parent != null) {
                                parent[next] = at;
                            }
                            queue.add(next);
                        }
                    }
                }
            }
            return dist;
        }
    }

    /**
     * Turns a hole position, axis, web and base heights, a seeded Random and a surface-height
     * function into the full layout. The order of random calls fixes the layout, so reordering
     * them changes the underground of every saved site. Cells are only collected here;
     * undergroundOps turns them into blocks. Returns null when no exit stair reaches the surface.
     */
    @Nullable
    static Plan planUnderground(BlockPos holeSign, Direction axis, int webY, int base,
                                Random random, IntBinaryOperator surface) {
        Set<BlockPos> natural = new HashSet<>();
        Set<BlockPos> hall = new HashSet<>();
        Set<BlockPos> stairs = new HashSet<>();
        Map<BlockPos, Direction> torches = new HashMap<>();
        // side is the same lateral direction offset() uses, so maze columns and lateral offsets
        // run the same way.
        Direction side = axis.m_122427_();
        // origin is the shaft's bottom cell; cave, tunnel and maze positions are offsets from it.
        BlockPos origin = new BlockPos(holeSign.m_123341_(), base, holeSign.m_123343_());

        // The shaft: the column below the hole sign down to the base.
        for (int y = holeSign.m_123342_() - 1; y >= base; y--) {
            natural.add(new BlockPos(holeSign.m_123341_(), y, holeSign.m_123343_()));
        }

        BlockPos web = new BlockPos(holeSign.m_123341_(), webY, holeSign.m_123343_());
        // The ledge is the cell beside the web along the axis; the four cells above it are cleared
        // so spawnShaftAlex can stand Alex on it, and the fire cell lies one further along and one
        // up.
        BlockPos ledge = web.m_121945_(axis);
        for (int y = 1; y <= ALCOVE_HEIGHT; y++) {
            natural.add(ledge.m_6630_(y));
        }
        BlockPos fire = ledge.m_121945_(axis).m_7494_();
        natural.add(fire);        // standing: cave air over the netherrack
        natural.add(fire.m_7494_());

        // A natural cavern spreads out from the bottom of the shaft.
        carveBlob(natural, offset(origin, axis, 1, 0).m_7494_(), 3.5, 2.5, 3.0, base);
        // Three more blobs with centres 1..4 along, -2..2 lateral and 1..2 up, and radii in [2.5,
        // 4.5), [2, 3) and [2.5, 4.5); all are clipped at base.
        for (int i = 0; i < 3; i++) {
            BlockPos center = offset(origin, axis, 1 + random.nextInt(4), random.nextInt(5) - 2)
                    .m_6630_(1 + random.nextInt(2));
            carveBlob(natural, center, 2.5 + random.nextDouble() * 2, 2.0 + random.nextDouble(),
                    2.5 + random.nextDouble() * 2, base);
        }

        // The tunnel towards the maze wanders sideways and straightens out before it.
        int lateral = 0;
        // Up to along 16 the lateral offset drifts by -1, 0 or +1 per block within -2..2; from 17
        // on it moves one step toward 0 per block. Example: lateral 2 at along 16 becomes 1 at 17
        // and 0 at 18, so the tunnel meets the first hall centred. Each slice is 3 wide and 3
        // high, with a 1-in-3 side nook and a 1-in-3 ceiling bump.
        for (int along = TUNNEL_START; along <= HALL_START; along++) {
            lateral = along < HALL_START - 3 ? Math.max(-2, Math.min(2, lateral + random.nextInt(3) - 1))
                    : lateral - Integer.signum(lateral);
            for (int w = -1; w <= 1; w++) {
                for (int y = 0; y < 3; y++) {
                    natural.add(offset(origin, axis, along, lateral + w).m_6630_(y));
                }
            }
            if (random.nextInt(3) == 0) {
                natural.add(offset(origin, axis, along, lateral + (random.nextBoolean() ? 2 : -2))
                        .m_6630_(random.nextInt(2)));
            }
            if (random.nextInt(3) == 0) {
                natural.add(offset(origin, axis, along, lateral).m_6630_(3));
            }
        }

        // 11 columns with the entrance at column 5 of row 0, in line with the tunnel.
        Maze maze = Maze.generate(MAZE_ROWS, MAZE_HALF_WIDTH * 2 + 1, MAZE_HALF_WIDTH, random);
        BlockPos[][] centers = new BlockPos[MAZE_ROWS][maze.cols];
        for (int r = 0; r < MAZE_ROWS; r++) {
            for (int c = 0; c < maze.cols; c++) {
                // Row r lies 22 + 10r blocks along the axis and column c lies (c - 5) * 10 to the
                // side; the far row is 122 along and the outer columns 50 to either side.
                centers[r][c] = offset(origin, axis, MAZE_START + r * NODE_SPACING,
                        (c - MAZE_HALF_WIDTH) * NODE_SPACING);
            }
        }

        // Exit candidates: junctions at least half as far from the entrance as the
        // farthest one, on the far row or on either side column.
        int[] parent = new int[MAZE_ROWS * maze.cols];
        // fromEntrance holds BFS steps from the entrance, and farthest is the largest of them.
        int[] fromEntrance = maze.distances(0, MAZE_HALF_WIDTH, parent);
        int farthest = Arrays.stream(fromEntrance).max().orElse(0);
        List<List<Integer>> edges = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (int r = 1; r < MAZE_ROWS; r++) {
            for (int c = 0; c < maze.cols; c++) {
                // Junctions under half the greatest distance are skipped; with farthest at 40,
                // distances of 20 or more qualify. The far row is tested first, so its corner
                // junctions count as far-row candidates.
                if (fromEntrance[r * maze.cols + c] * 2 < farthest) {
                    continue;
                }
                if (r == MAZE_ROWS - 1) {
                    edges.get(0).add(r * maze.cols + c);
                } else if (c == 0) {
                    edges.get(1).add(r * maze.cols + c);
                } else if (c == maze.cols - 1) {
                    edges.get(2).add(r * maze.cols + c);
                }
            }
        }
        // LinkedHashMap keeps far-row, left, right order, so exits come out in the same order for
        // a seed. One random candidate per non-empty edge gives up to three exits: far-row exits
        // climb along the axis, column 0 ones opposite side, last-column ones along side.
        Map<Integer, Direction> ways = new LinkedHashMap<>();
        for (List<Integer> edge : edges) {
            if (edge.isEmpty()) {
                continue;
            }
            int node = edge.get(random.nextInt(edge.size()));
            ways.put(node, node / maze.cols == MAZE_ROWS - 1 ? axis
                    : node % maze.cols == 0 ? side.m_122424_() : side);
        }

        for (int r = 0; r < MAZE_ROWS; r++) {
            for (int c = 0; c < maze.cols; c++) {
                BlockPos center = centers[r][c];
                // A small square hall at every junction.
                addCorridor(hall, center.m_5484_(axis, -2), axis, 5);
                addCorridor(hall, center.m_5484_(side, -2), side, 5);

                // Only +row and +column openings are built here, so each passage is added once, by
                // the junction on its lower side; the torch side alternates with the parity of r +
                // c.
                if (maze.open(r, c, STEPS[0])) {
                    addPassage(hall, torches, center, axis, (r + c) % 2 == 0, random);
                }
                if (maze.open(r, c, STEPS[2])) {
                    addPassage(hall, torches, center, side, (r + c) % 2 != 0, random);
                }
                // A torch on one closed wall of each junction, never on the tunnel side
                // or an exit side.
                boolean entrance = r == 0 && c == MAZE_HALF_WIDTH;
                List<Direction> walls = new ArrayList<>();
                for (int[] step : STEPS) {
                    Direction dir = step[0] == 1 ? axis : step[0] == -1 ? axis.m_122424_()
                            : step[1] == 1 ? side : side.m_122424_();
                    boolean tunnel = entrance && dir == axis.m_122424_();
                    boolean out = dir == ways.get(r * maze.cols + c);
                    if (!maze.open(r, c, step) && !tunnel && !out) {
                        walls.add(dir);
                    }
                }
                if (!walls.isEmpty()) {
                    Direction wall = walls.get(random.nextInt(walls.size()));
                    // The torch sits 2 from the centre on the chosen wall side, 3 above the floor,
                    // facing back into the hall.
                    torches.put(center.m_5484_(wall, 2).m_6630_(ALCOVE_HEIGHT - 1), wall.m_122424_());
                }
            }
        }

        // Chests go into a share of the dead ends, never the entrance or an exit junction.
        List<Integer> deadEnds = new ArrayList<>();
        for (int node = 0; node < MAZE_ROWS * maze.cols; node++) {
            // Node MAZE_HALF_WIDTH is the entrance, row 0 column 5; degree here already includes
            // the loops generate added.
            if (node != MAZE_HALF_WIDTH && !ways.containsKey(node)
                    && maze.degree(node / maze.cols, node % maze.cols) == 1) {
                deadEnds.add(node);
            }
        }
        Collections.shuffle(deadEnds, random);
        // Example: 30 dead ends give max(6, 15) = 15 chests, 8 give 6, and 4 give all 4.
        int chestCount = Math.min(deadEnds.size(), Math.max(MIN_CHESTS,
                Math.round(deadEnds.size() * CHEST_SHARE)));
        Map<BlockPos, Direction> chests = new HashMap<>();
        for (int node : deadEnds.subList(0, chestCount)) {
            int r = node / maze.cols;
            int c = node % maze.cols;
            // A dead end has one opening, so one chest goes 2 cells from the centre on the side
            // opposite that opening, facing it.
            for (int[] step : STEPS) {
                if (maze.open(r, c, step)) {
                    Direction in = step[0] == 1 ? axis : step[0] == -1 ? axis.m_122424_()
                            : step[1] == 1 ? side : side.m_122424_();
                    chests.put(centers[r][c].m_5484_(in.m_122424_(), 2), in);
                }
            }
        }

        BlockPos[] crossings = new BlockPos[MAZE_ROWS * maze.cols];
        for (int node = 0; node < crossings.length; node++) {
            crossings[node] = centers[node / maze.cols][node % maze.cols];
        }

        List<Exit> exits = new ArrayList<>();
        for (var entry : ways.entrySet()) {
            BlockPos center = centers[entry.getKey() / maze.cols][entry.getKey() % maze.cols];
            // surface is only used by stairsUp, so exits are the only part of the plan that
            // depends on terrain; stair cells join stairs and headroom joins hall, where
            // undergroundOps walls and clears it.
            Exit exit = stairsUp(center, entry.getValue(), surface);
            if (exit == null) {
                continue; // no surface within reach here
            }
            exits.add(exit);
            stairs.addAll(exit.steps());
            hall.addAll(exit.headroom());
        }
        if (exits.isEmpty()) {
            return null;
        }
        return new Plan(natural, hall, stairs, torches, chests, web, ledge, fire,
                maze, crossings, exits);
    }

    // Three-wide stairs rising one block per step until they reach the surface; null if
    // that takes more than STAIR_MAX_STEPS steps.
    @Nullable
    private static Exit stairsUp(BlockPos crossing, Direction dir, IntBinaryOperator surface) {
        // The stair starts 3 from the crossing, just past the hall edge at 2, and step k lies k
        // further along and k higher, three wide. It stops once the block above a step reaches the
        // highest surface among its three columns. Example: first step at 30, surface 64
        // everywhere: k = 33 puts the step at 63, 63 + 1 >= 64, so top is 64 after 34 steps.
        BlockPos start = crossing.m_5484_(dir, 3);
        Direction across = dir.m_122427_();
        Set<BlockPos> steps = new HashSet<>();
        Set<BlockPos> headroom = new HashSet<>();
        for (int k = 0; k < STAIR_MAX_STEPS; k++) {
            BlockPos step = start.m_5484_(dir, k).m_6630_(k);
            int top = Integer.MIN_VALUE;
            for (int w = -1; w <= 1; w++) {
                BlockPos stair = step.m_5484_(across, w);
                steps.add(stair);
                for (int y = 1; y <= STAIR_HEADROOM; y++) {
                    headroom.add(stair.m_6630_(y));
                }
                top = Math.max(top, surface.applyAsInt(stair.m_123341_(), stair.m_123343_()));
            }
            if (step.m_123342_() + 1 >= top) {
                return new Exit(dir, steps, headroom, step.m_7494_());
            }
        }
        return null;
    }

    // Ellipsoidal lump of cave air, clipped to the dig floor.
    private static void carveBlob(Set<BlockPos> cells, BlockPos center, double rx, double ry, double rz, int minY) {
        int bx = Mth.m_14165_(rx);
        int by = Mth.m_14165_(ry);
        int bz = Mth.m_14165_(rz);
        for (int dx = -bx; dx <= bx; dx++) {
            for (int dy = -by; dy <= by; dy++) {
                for (int dz = -bz; dz <= bz; dz++) {
                    // Ellipsoid test summed over the three axes; with radii 3.5, 2.5 and 3.0,
                    // offset (2, 1, 2) gives 4/12.25 + 1/6.25 + 4/9, about 0.93, and is carved,
                    // while (3, 1, 2) gives about 1.34 and is not.
                    double d = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry) + (dz * dz) / (rz * rz);
                    if (d <= 1.0 && center.m_123342_() + dy >= minY) {
                        cells.add(center.m_7918_(dx, dy, dz));
                    }
                }
            }
        }
    }

    /**
     * Adds the 5-long corridor from 3 to 7 past the junction centre, joining this hall (ending at
     * 2) to the next one (starting at 8 with 10-block spacing). A torch goes 2 to one side at
     * height 3 in the middle block, facing inward; with 30% chance the opposite lane of that block
     * gets a pit two cells deep.
     */
    private static void addPassage(Set<BlockPos> hall, Map<BlockPos, Direction> torches, BlockPos from,
                                   Direction dir, boolean torchRight, Random random) {
        int length = 5;
        Direction side = dir.m_122427_();
        addCorridor(hall, from.m_5484_(dir, 3), dir, length);
        BlockPos middle = from.m_5484_(dir, 3 + length / 2);
        int torchLane = torchRight ? 2 : -2;
        torches.put(middle.m_5484_(side, torchLane).m_6630_(3), torchRight ? side.m_122424_() : side);

        if (random.nextFloat() < PASSAGE_PIT_CHANCE) {
            BlockPos pit = middle.m_5484_(side, -torchLane);
            hall.add(pit.m_7495_());
            hall.add(pit.m_6625_(2));  // two blocks deep
        }
    }

    /**
     * Marks a 5-wide corridor of the given length as hall air; lanes run -2..2 across dir, with
     * heights 6, 5 and 4 from the middle lane out.
     */
    private static void addCorridor(Set<BlockPos> hall, BlockPos start, Direction dir, int length) {
        Direction side = dir.m_122427_();
        for (int i = 0; i < length; i++) {
            BlockPos step = start.m_5484_(dir, i);
            for (int lateral = -2; lateral <= 2; lateral++) {
                BlockPos column = step.m_5484_(side, lateral);
                for (int y = 0; y < HALL_HEIGHTS[Math.abs(lateral)]; y++) {
                    hall.add(column.m_6630_(y));
                }
            }
        }
    }

    // ---- instant construction ------------------------------------------------------------

    private enum OpKind { SET, LINE, BURIED, CLEAR, CHEST }

    /**
     * Kind decides what runOps does: SET always places, LINE only where needsLining holds, BURIED
     * only below the column's surface, CLEAR only where m_60795_ fails, CHEST places and sets
     * loot; state is null for CLEAR.
     */
    private record BuildOp(BlockPos pos, @Nullable BlockState state, OpKind kind) {
    }

    // One list, executed in order, BUILD_OPS_PER_TICK ops per tick.
    private static ArrayDeque<BuildOp> undergroundOps(ServerLevel level, Plan plan) {
        // open is every cell meant to become air; walls are only queued on neighbours outside it
        // and outside the stairs, so one region never walls over another.
        Set<BlockPos> open = new HashSet<>(plan.natural());
        open.addAll(plan.hall());
        RandomSource random = level.f_46441_;
        ArrayDeque<BuildOp> ops = new ArrayDeque<>();
        // Natural cave: line its walls where needed, then clear it.
        for (BlockPos pos : plan.natural()) {
            for (Direction dir : Direction.values()) {
                BlockPos wall = pos.m_121945_(dir);
                if (!open.contains(wall) && !plan.stairs().contains(wall)) {
                    // All LINE ops come before the CLEAR ops, so wet, weak or falling neighbours
                    // are replaced before the cells next to them are opened.
                    ops.add(new BuildOp(wall, rock(wall), OpKind.LINE));
                }
            }
        }
        for (BlockPos pos : plan.natural()) {
            ops.add(new BuildOp(pos, null, OpKind.CLEAR));
        }
        // After the clear pass, so it is not swept away.
        ops.add(new BuildOp(plan.ledge(), rock(plan.ledge()), OpKind.SET));
        ops.add(new BuildOp(plan.web(), Blocks.f_50033_.m_49966_(), OpKind.SET));
        // The fire's support is set before the fire itself.
        ops.add(new BuildOp(plan.fire().m_7495_(), Blocks.f_50134_.m_49966_(), OpKind.SET));
        ops.add(new BuildOp(plan.fire(), Blocks.f_50083_.m_49966_(), OpKind.SET));

        // Hall walls and floors, placed only where they lie below the surface.
        for (BlockPos pos : plan.hall()) {
            for (Direction dir : Direction.values()) {
                BlockPos wall = pos.m_121945_(dir);
                if (open.contains(wall) || plan.stairs().contains(wall)) {
                    continue;
                }
                // A wall cell whose upper neighbour is open is a floor and gets hallFloor, others
                // hallWall; variants come from the level random, so they differ between builds
                // while positions follow the seed.
                ops.add(new BuildOp(wall, open.contains(wall.m_7494_()) ? hallFloor(random) : hallWall(random), OpKind.BURIED));
            }
        }
        for (BlockPos pos : plan.hall()) {
            ops.add(new BuildOp(pos, null, OpKind.CLEAR));
        }

        // Stairs, torches and chests come after every CLEAR op, so no clearing removes them; SET
        // overwrites whatever is there.
        for (Exit exit : plan.exits()) {
            BlockState stair = Blocks.f_152590_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, exit.facing());
            for (BlockPos pos : exit.steps()) {
                ops.add(new BuildOp(pos, stair, OpKind.SET));
            }
        }
        plan.torches().forEach((pos, facing) -> ops.add(new BuildOp(pos,
                Blocks.f_50123_.m_49966_().m_61124_(RedstoneWallTorchBlock.f_55740_, facing), OpKind.SET)));
        plan.chests().forEach((pos, facing) -> ops.add(new BuildOp(pos,
                Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing), OpKind.CHEST)));
        return ops;
    }

    // Runs up to BUILD_OPS_PER_TICK ops. Returns true when the queue is empty.
    private static boolean runOps(ServerLevel level, ArrayDeque<BuildOp> ops) {
        for (int i = 0; i < BUILD_OPS_PER_TICK && !ops.isEmpty(); i++) {
            BuildOp op = ops.poll();
            // The block is read once before the switch; only LINE and CLEAR look at it.
            BlockState here = level.m_8055_(op.pos());
            switch (op.kind()) {
                case SET -> level.m_7731_(op.pos(), op.state(), 2);
                case LINE -> {
                    if (needsLining(here)) {
                        level.m_7731_(op.pos(), op.state(), 2);
                    }
                }
                case BURIED -> {
                    // BURIED compares with the column's heightmap at build time, so walls at or
                    // above the current surface are skipped.
                    if (op.pos().m_123342_() < surfaceHeight(level, op.pos().m_123341_(), op.pos().m_123343_())) {
                        level.m_7731_(op.pos(), op.state(), 2);
                    }
                }
                case CLEAR -> {
                    if (!here.m_60795_()) {
                        level.m_7731_(op.pos(), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
                case CHEST -> {
                    level.m_7731_(op.pos(), op.state(), 2);
                    if (level.m_7702_(op.pos()) instanceof ChestBlockEntity chest) {
                        // Each chest gets CHEST_LOOT with its own seed drawn from the level
                        // random.
                        chest.m_59626_(CHEST_LOOT, level.f_46441_.m_188505_());
                    }
                }
            }
        }
        return ops.isEmpty();
    }

    /**
     * Replaced are blocks failing m_280555_, blocks holding fluid, and falling blocks, which would
     * drop into the dug space once it is cleared.
     */
    private static boolean needsLining(BlockState state) {
        return !state.m_280555_()
                || !state.m_60819_().m_76178_()
                || state.m_60734_() instanceof FallingBlock;
    }

    // Deepslate below y=0, stone above.
    private static BlockState rock(BlockPos pos) {
        return (pos.m_123342_() < 0 ? Blocks.f_152550_ : Blocks.f_50069_).m_49966_();
    }

    /**
     * One float per call, so walls mix per block: 15% f_152594_, 85% f_152589_.
     */
    private static BlockState hallWall(RandomSource random) {
        return (random.m_188501_() < 0.15f ? Blocks.f_152594_ : Blocks.f_152589_).m_49966_();
    }

    /**
     * One float per call: 30% f_152559_, 70% f_152551_.
     */
    private static BlockState hallFloor(RandomSource random) {
        return (random.m_188501_() < 0.3f ? Blocks.f_152559_ : Blocks.f_152551_).m_49966_();
    }

    /**
     * Moves along on the axis, then lateral on axis.m_122427_(); the same pair under another axis
     * gives a turned position, which is how every scene layout turns with the site's axis.
     */
    static BlockPos offset(BlockPos pos, Direction axis, int along, int lateral) {
        return pos.m_5484_(axis, along).m_5484_(axis.m_122427_(), lateral);
    }

    /**
     * Reads the MOTION_BLOCKING_NO_LEAVES heightmap; callers subtract 1 when they want the top
     * block itself.
     */
    private static int surfaceHeight(ServerLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Tests the fluid state of the block just under the heightmap surface.
     */
    private static boolean isDryLand(ServerLevel level, BlockPos pos) {
        int top = surfaceHeight(level, pos.m_123341_(), pos.m_123343_()) - 1;
        return level.m_6425_(new BlockPos(pos.m_123341_(), top, pos.m_123343_())).m_76178_();
    }

    /**
     * Distance in x and z only, from a point to the middle of a block column.
     */
    private static double horizontalDistance(Vec3 from, BlockPos column) {
        double dx = from.f_82479_ - (column.m_123341_() + 0.5);
        double dz = from.f_82481_ - (column.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- persistence ---------------------------------------------------------------------

    private enum Phase {
        WAITING,
        REVEALED,
        DESCENDED   // underground; ends with the hunt or the progress timeout
    }

    // A built underground: its bounds, used to block natural spawns, and its exits, all
    // but the one used being sealed once everybody has left.
    private static final class Underground {
        private final BlockPos hole;
        private final BoundingBox box;
        private final List<Exit> exits;
        /**
         * -1 until a player has been seen at one of the exits.
         */
        private int usedExit = -1;
        private boolean sealed;

        private Underground(BlockPos hole, BoundingBox box, List<Exit> exits) {
            this.hole = hole;
            this.box = box;
            this.exits = exits;
        }

        // Index of the exit the position stands at, or -1.
        private int exitAt(Vec3 pos) {
            for (int i = 0; i < exits.size(); i++) {
                BlockPos top = exits.get(i).top();
                // Players more than 1.5 below the top's level do not count; the first matching
                // exit in list order wins.
                if (horizontalDistance(pos, top) <= EXIT_REACH && pos.f_82480_ >= top.m_123342_() - 1.5) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Positions are packed into longs and the box becomes six ints, in the order load reads
         * them back.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("hole", hole.m_121878_());
            tag.m_128385_("box", new int[]{box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(),
                    box.m_162400_(), box.m_162401_()});
            ListTag exitList = new ListTag();
            for (Exit exit : exits) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("facing", exit.facing().m_122433_());
                entry.m_128388_("steps", exit.steps().stream().mapToLong(BlockPos::m_121878_).toArray());
                entry.m_128388_("headroom", exit.headroom().stream().mapToLong(BlockPos::m_121878_).toArray());
                entry.m_128356_("top", exit.top().m_121878_());
                exitList.add(entry);
            }
            tag.m_128365_("exits", exitList);
            tag.m_128405_("usedExit", usedExit);
            tag.m_128379_("sealed", sealed);
            return tag;
        }

        /**
         * An entry without a six-int box is dropped, exits with an unknown facing are skipped, and
         * a stored usedExit beyond the loaded exits resets to -1.
         */
        @Nullable
        private static Underground load(CompoundTag tag) {
            int[] b = tag.m_128465_("box");
            if (b.length != 6) {
                return null;
            }
            List<Exit> exits = new ArrayList<>();
            ListTag exitList = tag.m_128437_("exits", 10);
            for (int i = 0; i < exitList.size(); i++) {
                CompoundTag entry = exitList.m_128728_(i);
                Direction facing = Direction.m_122402_(entry.m_128461_("facing"));
                if (facing == null) {
                    continue;
                }
                Set<BlockPos> steps = new HashSet<>();
                for (long packed : entry.m_128467_("steps")) {
                    steps.add(BlockPos.m_122022_(packed));
                }
                Set<BlockPos> headroom = new HashSet<>();
                for (long packed : entry.m_128467_("headroom")) {
                    headroom.add(BlockPos.m_122022_(packed));
                }
                exits.add(new Exit(facing, steps, headroom, BlockPos.m_122022_(entry.m_128454_("top"))));
            }
            Underground underground = new Underground(BlockPos.m_122022_(tag.m_128454_("hole")),
                    new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]), exits);
            underground.usedExit = tag.m_128451_("usedExit") < exits.size() ? tag.m_128451_("usedExit") : -1;
            underground.sealed = tag.m_128471_("sealed");
            return underground;
        }
    }

    // A lava ball formed above the target some time after the figures are seen; after
    // the warning time it pours down in columns from under its lowest blocks.
    private static final class Trap {
        /**
         * columns stays null until the ball forms, which is how tickTrap tells its two stages
         * apart; center and pourAt are set together with columns.
         */
        private final long formAt;
        @Nullable private List<PourColumn> columns;
        private BlockPos center;
        private long pourAt;

        private Trap(long formAt) {
            this.formAt = formAt;
        }
    }

    /**
     * top is filled whatever is there; next moves down one block per pour step until stopped.
     */
    private static final class PourColumn {
        private final BlockPos top;
        private BlockPos next;
        private boolean stopped;

        private PourColumn(BlockPos top) {
            this.top = top;
            this.next = top;
        }
    }

    /**
     * Per-player scene record. Fields written by save survive a reload; the look counters,
     * leaving, trap, cave sound timer, cached plan and build queue start fresh, so a reload
     * mid-build re-plans and re-queues from the seed.
     */
    private static final class Site {
        private final UUID targetId;
        private final BlockPos center;
        private final Direction axis;
        private final long seed;
        private final long startedTick;

        private Phase phase = Phase.WAITING;
        private long lastProgressTick;
        @Nullable private UUID alexId;
        @Nullable private UUID herobrineId;

        private long seenTick = -1L;
        private boolean looking;
        private int looks;
        private int stareTicks;
        private boolean leaving;

        /**
         * Not saved, so a reload drops a pending or pouring trap and leaves any placed lava as it
         * is.
         */
        @Nullable private Trap trap;

        private long nextCaveSoundTick;

        @Nullable private Plan cachedPlan;
        @Nullable private ArrayDeque<BuildOp> build;
        @Nullable private BlockPos foundChest;   // once one chest is opened, the others become air
        private boolean built;

        private Site(UUID targetId, BlockPos center, Direction axis, long seed, long startedTick) {
            this.targetId = targetId;
            this.center = center;
            this.axis = axis;
            this.seed = seed;
            this.startedTick = startedTick;
            this.lastProgressTick = startedTick;
        }

        /**
         * Heights chain down from the ground centre. Example with the centre at 64: glass 46, lava
         * 45, floor 44, hole sign 43, web 28 and base 20.
         */
        private int glassY() { return center.m_123342_() - PIT_DEPTH; }
        private int lavaY() { return glassY() - 1; }
        private int floorY() { return glassY() - 2; }
        private int webY() { return hole().m_123342_() - WEB_DEPTH; }
        private int base() { return webY() - DROP_BELOW_WEB; }

        /**
         * The hole sits 4 back along the axis and 2 to the side of the centre, one below the stone
         * floor.
         */
        private BlockPos hole() {
            return offset(center, axis, HOLE_ALONG, HOLE_LATERAL).m_175288_(floorY() - 1);
        }

        /**
         * Same cell planUnderground calls the ledge: beside the web along the axis.
         */
        private BlockPos ledge() { return hole().m_175288_(webY()).m_121945_(axis); }

        private BlockPos lureCenter() {
            return offset(center, axis, LURE_ALONG, LURE_LATERAL).m_175288_(center.m_123342_() + LURE_HEIGHT);
        }

        /**
         * Computed once per Site object with a fresh Random from the seed, so it repeats exactly
         * for the same surface. The surface lambda reads live heights, so a plan first computed
         * after a reload can place exits differently, or be null, if the terrain changed.
         */
        @Nullable
        private Plan plan(ServerLevel level) {
            if (cachedPlan == null) {
                cachedPlan = planUnderground(hole(), axis, webY(), base(),
                        new Random(seed), (x, z) -> surfaceHeight(level, x, z));
            }
            return cachedPlan;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("target", targetId);
            tag.m_128365_("center", NbtUtils.m_129224_(center));
            tag.m_128359_("axis", axis.m_122433_());
            tag.m_128356_("seed", seed);
            tag.m_128356_("startedTick", startedTick);
            tag.m_128356_("lastProgressTick", lastProgressTick);
            tag.m_128359_("phase", phase.name());
            tag.m_128379_("built", built);
            if (foundChest != null) {
                tag.m_128356_("foundChest", foundChest.m_121878_());
            }
            if (alexId != null) {
                tag.m_128362_("alexId", alexId);
            }
            if (herobrineId != null) {
                tag.m_128362_("herobrineId", herobrineId);
            }
            tag.m_128356_("seenTick", seenTick);
            return tag;
        }

        /**
         * Returns null without a target id or when the axis name does not parse or fails the
         * m_122434_() check; an unknown phase name falls back to WAITING.
         */
        @Nullable
        private static Site load(CompoundTag tag) {
            if (!tag.m_128403_("target")) {
                return null;
            }
            Direction axis = Direction.m_122402_(tag.m_128461_("axis"));
            if (axis == null || axis.m_122434_().m_122478_()) {
                return null;
            }
            Site site = new Site(tag.m_128342_("target"), NbtUtils.m_129239_(tag.m_128469_("center")), axis,
                    tag.m_128454_("seed"), tag.m_128454_("startedTick"));
            site.lastProgressTick = tag.m_128454_("lastProgressTick");
            site.built = !tag.m_128441_("built") || tag.m_128471_("built"); // a missing flag counts as built
            if (tag.m_128441_("foundChest")) {
                site.foundChest = BlockPos.m_122022_(tag.m_128454_("foundChest"));
            }
            if (tag.m_128403_("alexId")) {
                site.alexId = tag.m_128342_("alexId");
            }
            if (tag.m_128403_("herobrineId")) {
                site.herobrineId = tag.m_128342_("herobrineId");
            }
            if (tag.m_128441_("seenTick")) {
                site.seenTick = tag.m_128454_("seenTick");
            }
            try {
                site.phase = Phase.valueOf(tag.m_128461_("phase"));
            } catch (IllegalArgumentException ignored) {
                site.phase = Phase.WAITING;
            }
            return site;
        }
    }

    /**
     * Fetches the State from the level's data storage under SAVE_DATA_NAME, loading it with
     * State.load or creating an empty one.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    /**
     * sites maps target ids to live scenes, completed holds players whose scene ended, cooldowns
     * maps players to the game time their retry opens, basins holds hole positions for
     * onPlayerHurt, and undergrounds drive spawn blocking and exit sealing; basins and
     * undergrounds are only ever added to.
     */
    private static final class State extends SavedData {
        private final Map<UUID, Site> sites = new HashMap<>();
        private final Set<UUID> completed = new HashSet<>();
        private final Map<UUID, Long> cooldowns = new HashMap<>();
        private final Set<BlockPos> basins = new HashSet<>();
        private final List<Underground> undergrounds = new ArrayList<>();

        /**
         * Underground and site entries that fail to load are skipped rather than failing the whole
         * State.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            for (long packed : tag.m_128467_("basins")) {
                state.basins.add(BlockPos.m_122022_(packed));
            }
            ListTag undergroundList = tag.m_128437_("undergrounds", 10);
            for (int i = 0; i < undergroundList.size(); i++) {
                Underground underground = Underground.load(undergroundList.m_128728_(i));
                if (underground != null) {
                    state.undergrounds.add(underground);
                }
            }
            ListTag siteList = tag.m_128437_("sites", 10);
            for (int i = 0; i < siteList.size(); i++) {
                Site site = Site.load(siteList.m_128728_(i));
                if (site != null) {
                    state.sites.put(site.targetId, site);
                }
            }
            ListTag completedList = tag.m_128437_("completed", 10);
            for (int i = 0; i < completedList.size(); i++) {
                CompoundTag entry = completedList.m_128728_(i);
                if (entry.m_128403_("player")) {
                    state.completed.add(entry.m_128342_("player"));
                }
            }
            ListTag cooldownList = tag.m_128437_("cooldowns", 10);
            for (int i = 0; i < cooldownList.size(); i++) {
                CompoundTag entry = cooldownList.m_128728_(i);
                if (entry.m_128403_("player")) {
                    state.cooldowns.put(entry.m_128342_("player"), entry.m_128454_("until"));
                }
            }
            return state;
        }

        /**
         * Writes each collection under the key load reads: sites, completed and cooldowns as
         * compound lists, the latter two keyed by player, basins as packed longs, and undergrounds
         * through Underground.save.
         */
        @Override
        @NotNull
        public CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag siteList = new ListTag();
            for (Site site : sites.values()) {
                siteList.add(site.save());
            }
            tag.m_128365_("sites", siteList);
            ListTag completedList = new ListTag();
            for (UUID id : completed) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("player", id);
                completedList.add(entry);
            }
            tag.m_128365_("completed", completedList);
            ListTag cooldownList = new ListTag();
            for (Map.Entry<UUID, Long> cooldown : cooldowns.entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("player", cooldown.getKey());
                entry.m_128356_("until", cooldown.getValue());
                cooldownList.add(entry);
            }
            tag.m_128365_("cooldowns", cooldownList);
            tag.m_128388_("basins", basins.stream().mapToLong(BlockPos::m_121878_).toArray());
            ListTag undergroundList = new ListTag();
            for (Underground underground : undergrounds) {
                undergroundList.add(underground.save());
            }
            tag.m_128365_("undergrounds", undergroundList);
            return tag;
        }
    }
}
