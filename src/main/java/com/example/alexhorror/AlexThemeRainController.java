/*
 * Plays a custom theme to one player and runs a timed finale around them, all server-side. The
 * flow is: forceTrigger checks the client's reported music state and rain, then queues a delayed
 * start. onServerTick starts queued plays, advances each playing song by elapsed ticks and keeps
 * re-sending vanilla music stops for a window. Near the song's end, tickPlayingTheme swaps nearby
 * blocks and sends finale packets. Every block change is recorded first so endFinale can put the
 * land back when the song ends, the player leaves or the server stops. All state lives in static
 * maps keyed by player UUID.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.ThemeFinalePacket;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexThemeRainController {
    /**
     * Gates only logInfo and logWarn; the [ThemeFinale] messages call the logger directly and are
     * written regardless of this flag.
     */
    private static boolean LOGGING_ENABLED = false;
    /**
     * A client report older than this many ticks is treated as stale by canTrigger. For example, a
     * report at tick 1000 checked at tick 1101 has age 101 and is rejected.
     */
    private static final long CLIENT_STATE_MAX_AGE_TICKS = 100L;
    /**
     * Gap between a successful forceTrigger and the actual sound, so rain set up in the same call
     * gets time to show.
     */
    private static final long THEME_START_DELAY_TICKS = 30L;
    /**
     * 2400 ticks: how long after each suppressVanillaMusic call the server keeps re-sending music
     * stops.
     */
    private static final long VANILLA_MUSIC_SUPPRESS_DURATION_TICKS = 20L * 120L;
    /**
     * Every 40 ticks within that window, onServerTick sends another stop.
     */
    private static final long VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS = 20L * 2L;

    /**
     * Song length in ticks: 20 * 61 + 3 = 1223. Once a song's elapsed time reaches it,
     * tickPlayingTheme ends the song.
     */
    static final long SONG_TICKS = 20L * 61L + 3L;
    /**
     * Finale begins at elapsed 1160 and, with SONG_TICKS, lasts the final 63 ticks of the song.
     */
    static final long FINALE_START_TICKS = 20L * 58L;
    /**
     * Last music state each client reported, with the tick it arrived; only canTrigger reads it.
     */
    private static final Map<UUID, ClientAudioState> CLIENT_AUDIO_STATE = new ConcurrentHashMap<>();
    /**
     * Players waiting for their delayed start; at most one per player, and a newer trigger
     * replaces the older pending tick.
     */
    private static final Map<UUID, PendingThemePlay> PENDING_THEME_PLAYS = new ConcurrentHashMap<>();
    /**
     * Songs currently playing. Each value owns the block records and finale flags for that
     * player's run.
     */
    private static final Map<UUID, PlayingTheme> PLAYING_THEMES = ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());
    private static final Map<UUID, Long> MUSIC_SUPPRESS_UNTIL =
        ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());
    /**
     * Earliest tick for the next repeated stop; kept in step with MUSIC_SUPPRESS_UNTIL and removed
     * with it.
     */
    private static final Map<UUID, Long> MUSIC_SUPPRESS_NEXT_STOP_TICK =
        ServerScopedState.clearedOnServerStop(new ConcurrentHashMap<>());

    private AlexThemeRainController() {
    }

    private static void logInfo(String message, Object... args) {
        if (!LOGGING_ENABLED) {
            return;
        }
        AlexHorrorMod.LOGGER.info(message, args);
    }

    private static void logWarn(String message, Object... args) {
        if (!LOGGING_ENABLED) {
            return;
        }
        AlexHorrorMod.LOGGER.warn(message, args);
    }

    /**
     * Records the client's report as the tick read from the player's level. Each call overwrites
     * the previous report, so only the newest one counts. It logs only when the playing flag
     * changes, which keeps a steady stream of identical reports quiet.
     */
    public static void updateClientMusicState(ServerPlayer player, boolean vanillaMusicPlaying) {
        if (player == null) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        ClientAudioState previous = CLIENT_AUDIO_STATE.put(
            player.m_20148_(),
            new ClientAudioState(vanillaMusicPlaying, now)
        );
        if (previous == null || previous.vanillaMusicPlaying != vanillaMusicPlaying) {
            logInfo(
                "[AlexTheme] Client music state update: player={}, vanillaMusicPlaying={}, tick={}",
                player.m_36316_().getName(),
                vanillaMusicPlaying,
                now
            );
        }
    }

    /**
     * Passes only when there is a live player, a fresh report (age up to
     * CLIENT_STATE_MAX_AGE_TICKS) and that report says vanilla music is not playing. A
     * future-dated report is clamped to age 0 instead of going negative.
     */
    public static boolean canTrigger(ServerPlayer player, long now) {
        if (player == null || !player.m_6084_()) {
            logInfo("[AlexTheme] canTrigger=false reason=INVALID_PLAYER");
            return false;
        }

        ClientAudioState state = CLIENT_AUDIO_STATE.get(player.m_20148_());
        if (state == null) {
            logInfo("[AlexTheme] canTrigger=false reason=NO_CLIENT_AUDIO_STATE player={}", player.m_36316_().getName());
            return false;
        }

        long age = Math.max(0L, now - state.lastUpdatedTick);
        if (age > CLIENT_STATE_MAX_AGE_TICKS) {
            logInfo(
                "[AlexTheme] canTrigger=false reason=STALE_CLIENT_AUDIO_STATE player={} age={} maxAge={}",
                player.m_36316_().getName(),
                age,
                CLIENT_STATE_MAX_AGE_TICKS
            );
            return false;
        }

        if (state.vanillaMusicPlaying) {
            logInfo("[AlexTheme] canTrigger=false reason=VANILLA_MUSIC_ACTIVE player={}", player.m_36316_().getName());
            return false;
        }

        return true;
    }

    /**
     * Checks run in order: server level, audio gate, rain. Each failure returns a reason code and
     * leaves nothing scheduled. Success only queues the play; the sound itself starts later in
     * onServerTick.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            logWarn("[AlexTheme] trigger failed: NOT_SERVER_LEVEL");
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        long now = level.m_46467_();
        if (!canTrigger(player, now)) {
            logInfo("[AlexTheme] trigger rejected by canTrigger for player={}", player.m_36316_().getName());
            return ControllerResult.failure("AUDIO_GATE");
        }

        // Rain must be in place before scheduling; its failure reason is appended to the returned
        // code.
        ControllerResult rain = WeatherController.ensureRain(level, "alex_theme_1");
        if (!rain.success) {
            logWarn("[AlexTheme] trigger failed: rain setup failed player={} reason={}", player.m_36316_().getName(), rain.reason);
            return ControllerResult.failure("RAIN_SETUP_FAILED:" + rain.reason);
        }

        // For example, a trigger at tick 5000 makes the play due at 5030.
        long playTick = now + THEME_START_DELAY_TICKS;
        PENDING_THEME_PLAYS.put(player.m_20148_(), new PendingThemePlay(playTick));
        logInfo(
            "[AlexTheme] scheduled delayed start player={} now={} playTick={} delayTicks={}",
            player.m_36316_().getName(),
            now,
            playTick,
            THEME_START_DELAY_TICKS
        );
        return ControllerResult.success();
    }

    /**
     * Stops vanilla music first so it does not overlap the theme. It then plays the sound,
     * registers the new PlayingTheme and sends finale mode 1.
     */
    private static void playThemeNow(ServerPlayer player, long now) {
        SoundEvent theme = ModSounds.ALEX_THEME_1.get();
        ResourceLocation soundId = BuiltInRegistries.f_256894_.m_7981_(theme);
        SoundSource themeSource = SoundSource.RECORDS;
        logInfo(
            "[AlexTheme] dispatch start player={} soundId={} registryPresent={} source={} vol={} pitch={}",
            player.m_36316_().getName(),
            soundId,
            ModSounds.ALEX_THEME_1.isPresent(),
            themeSource,
            1.0F,
            1.0F
        );
        // This also opens the 2400-tick repeat window that onServerTick keeps up.
        suppressVanillaMusic(player, now, "start_theme");
        try {
            player.m_6330_(theme, themeSource, 1.0F, 1.0F);
            // Replacing an existing entry means a song was already running for this player. Its
            // finale is ended right away so its blocks are restored, not orphaned. If the play
            // call throws, this put is skipped and no song is tracked.
            PlayingTheme previousTheme = PLAYING_THEMES.put(player.m_20148_(), new PlayingTheme(now));
            if (previousTheme != null) {
                endFinale(player.m_20194_(), player, previousTheme);
            }
            sendFinale(player, 1);
            AlexHorrorMod.LOGGER.info(
                "[ThemeFinale] song started player={} tick={} finaleStartsInTicks={} songTicks={}",
                player.m_36316_().getName(),
                now,
                FINALE_START_TICKS,
                SONG_TICKS
            );
        } catch (Exception e) {
            logWarn("[AlexTheme] playNotifySound failed soundId={} player={} err={}", soundId, player.m_36316_().getName(), e.toString());
        }
        logInfo("[AlexTheme] played for player={} after rain setup at tick={}", player.m_36316_().getName(), now);
    }

    /**
     * Does its work in the END phase, in three passes over one tick value: due plays, playing
     * songs, then music suppression. Removing entries while iterating is allowed because the maps
     * are concurrent.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.getServer() == null) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        if (!PENDING_THEME_PLAYS.isEmpty()) {
            for (Map.Entry<UUID, PendingThemePlay> entry : PENDING_THEME_PLAYS.entrySet()) {
                UUID playerId = entry.getKey();
                PendingThemePlay pending = entry.getValue();
                // A due entry is always removed, whether it played or its player was absent.
                // Entries not yet due stay for a later tick.
                if (pending == null || now < pending.playTick) {
                    continue;
                }

                ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
                if (player == null || !player.m_6084_()) {
                    PENDING_THEME_PLAYS.remove(playerId);
                    continue;
                }

                playThemeNow(player, now);
                PENDING_THEME_PLAYS.remove(playerId);
            }
        }

        // The player may be null here; tickPlayingTheme handles that by ending and removing the
        // song.
        if (!PLAYING_THEMES.isEmpty()) {
            for (Map.Entry<UUID, PlayingTheme> entry : PLAYING_THEMES.entrySet()) {
                tickPlayingTheme(
                    event.getServer(),
                    event.getServer().m_6846_().m_11259_(entry.getKey()),
                    entry.getKey(),
                    entry.getValue(),
                    now
                );
            }
        }

        if (MUSIC_SUPPRESS_UNTIL.isEmpty()) {
            return;
        }

        for (Map.Entry<UUID, Long> entry : MUSIC_SUPPRESS_UNTIL.entrySet()) {
            UUID playerId = entry.getKey();
            long untilTick = entry.getValue();
            // The window has passed, so both suppression entries are dropped together.
            if (now > untilTick) {
                MUSIC_SUPPRESS_UNTIL.remove(playerId);
                MUSIC_SUPPRESS_NEXT_STOP_TICK.remove(playerId);
                continue;
            }

            // A missing next-stop entry defaults to 0, so a stop is sent at once.
            long nextTick = MUSIC_SUPPRESS_NEXT_STOP_TICK.getOrDefault(playerId, 0L);
            if (now < nextTick) {
                continue;
            }

            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            // An offline player keeps the entry until the window expires, and is stopped again if
            // they return in time.
            if (player == null) {
                continue;
            }

            suppressVanillaMusic(player, now, "maintain_theme_window");
            MUSIC_SUPPRESS_NEXT_STOP_TICK.put(playerId, now + VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS);
        }
    }

    /**
     * Ends every playing song so placed blocks are put back before the server stops. The player
     * lookup may be null, and endFinale then skips only the packet.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Map.Entry<UUID, PlayingTheme> entry : PLAYING_THEMES.entrySet()) {
            endFinale(event.getServer(), event.getServer().m_6846_().m_11259_(entry.getKey()), entry.getValue());
            PLAYING_THEMES.remove(entry.getKey());
        }
    }

    /**
     * True only in the half-open range [1160, 1223). For example, elapsed 1159 gives false, 1160
     * gives true, and 1223 gives false.
     */
    static boolean bloodFinale(long elapsedTicks) {
        return elapsedTicks >= FINALE_START_TICKS && elapsedTicks < SONG_TICKS;
    }

    /**
     * Order matters. An absent or dead player ends the song first. Reaching SONG_TICKS ends it
     * next, so the finale never starts on the last tick. Otherwise the finale starts once and is
     * then held every tick.
     */
    private static void tickPlayingTheme(MinecraftServer server, ServerPlayer player, UUID playerId, PlayingTheme theme, long now) {
        if (player == null || !player.m_6084_()) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] player gone during song uuid={} finale={}", playerId, theme.finale);
            endFinale(server, player, theme);
            PLAYING_THEMES.remove(playerId);
            return;
        }

        long elapsed = now - theme.startTick;
        if (elapsed >= SONG_TICKS) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] song ended player={} elapsed={}", player.m_36316_().getName(), elapsed);
            endFinale(server, player, theme);
            PLAYING_THEMES.remove(playerId);
            return;
        }

        if (!theme.finale && bloodFinale(elapsed)) {
            theme.finale = true;
            // The dimension is stored at finale start so later restoring and discarding target
            // this level even if the player has moved on.
            theme.dimension = player.m_9236_().m_46472_();
            AlexHorrorMod.LOGGER.info("[ThemeFinale] START player={} elapsed={} dim={} pos={}", player.m_36316_().getName(), elapsed, theme.dimension.m_135782_(), player.m_20183_().m_123344_());
            sendFinale(player, 2);
            placeNetherFire(player, theme);
            placeFloatingTorches(player, theme);
            AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex is drawn on the client when you look up");
        }

        if (theme.finale) {
            holdSkyAlex(player, theme);
        }
    }

    /**
     * Mode 0 is sent only if the finale actually began and the player is still reachable. Land
     * restore and entity discard run in every case, and each returns early when it has nothing to
     * do.
     */
    private static void endFinale(MinecraftServer server, ServerPlayer player, PlayingTheme theme) {
        if (player != null && theme.finale) {
            sendFinale(player, 0);
        }
        restoreLand(server, theme);
        discardSkyAlex(server, theme);
    }

    /**
     * Builds a fan of candidate columns in front of the player from the yaw. (fx, fz) points ahead
     * and (rx, rz) is perpendicular to it. Distances 7, 12, 17, 22 times offsets -14, -7, 0, 7, 14
     * give 20 candidates. For example, yaw 0 at (0, 64, 0) with dist 7 and side -14 gives x = -14,
     * z = 7.
     */
    private static void placeNetherFire(ServerPlayer player, PlayingTheme theme) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        int placed = 0;
        int skipped = 0;
        double rad = Math.toRadians(player.m_146908_());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = fz;
        double rz = -fx;
        for (double dist = 7.0D; dist <= 22.0D; dist += 5.0D) {
            for (double side = -14.0D; side <= 14.0D; side += 7.0D) {
                int x = (int) Math.round(player.m_20185_() + fx * dist + rx * side);
                int z = (int) Math.round(player.m_20189_() + fz * dist + rz * side);
                BlockPos stand = findStand(level, x, player.m_146904_(), z);
                if (stand == null) {
                    skipped++;
                    AlexHorrorMod.LOGGER.info("[ThemeFinale] no stand x={} z={} aroundY={}", x, z, player.m_146904_());
                    continue;
                }

                // Fire goes in the block above the stand, and only where that cell passes the same
                // empty test used by findStand.
                BlockPos firePos = stand.m_7494_();
                if (!level.m_8055_(firePos).m_60795_()) {
                    skipped++;
                    AlexHorrorMod.LOGGER.info("[ThemeFinale] no room for fire at {}", firePos.m_123344_());
                    continue;
                }

                // Both positions are recorded before they are overwritten, so the saved state is
                // the original one.
                remember(theme, level, stand);
                remember(theme, level, firePos);
                level.m_7731_(stand, Blocks.f_50134_.m_49966_(), 3);
                level.m_7731_(firePos, Blocks.f_50083_.m_49966_(), 3);
                placed++;
                AlexHorrorMod.LOGGER.info("[ThemeFinale] netherrack+fire at {}", stand.m_123344_());
            }
        }

        AlexHorrorMod.LOGGER.info("[ThemeFinale] land placed={} skipped={} remembered={}", placed, skipped, theme.blocks.size());
    }

    /**
     * Each spot is {distance ahead, sideways offset, height above eye}, using the same forward and
     * perpendicular vectors as placeNetherFire. A torch needs its own cell and the cell below
     * empty. The lower block is placed first so the torch has something to stand on.
     */
    private static void placeFloatingTorches(ServerPlayer player, PlayingTheme theme) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        double rad = Math.toRadians(player.m_146908_());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = fz;
        double rz = -fx;
        double eye = player.m_20188_();
        double[][] spots = {
            {16.0D, -12.0D, 1.5D},
            {22.0D, -6.0D, 4.0D},
            {28.0D, 0.0D, 0.8D},
            {20.0D, 8.0D, 3.2D},
            {26.0D, 13.0D, 5.5D},
            {32.0D, -10.0D, 2.4D},
            {18.0D, 12.0D, 6.5D},
            {30.0D, 6.0D, 1.2D}
        };

        int placed = 0;
        for (double[] spot : spots) {
            double x = player.m_20185_() + fx * spot[0] + rx * spot[1];
            double z = player.m_20189_() + fz * spot[0] + rz * spot[1];
            BlockPos torch = BlockPos.m_274561_(x, eye + spot[2], z);
            BlockPos support = torch.m_7495_();
            if (!level.m_8055_(support).m_60795_() || !level.m_8055_(torch).m_60795_()) {
                AlexHorrorMod.LOGGER.info("[ThemeFinale] torch blocked at {}", torch.m_123344_());
                continue;
            }

            remember(theme, level, support);
            remember(theme, level, torch);
            level.m_7731_(support, Blocks.f_50375_.m_49966_(), 3);
            level.m_7731_(torch, Blocks.f_50174_.m_49966_(), 3);
            placed++;
            AlexHorrorMod.LOGGER.info("[ThemeFinale] floating redstone torch at {}", torch.m_123344_());
        }

        AlexHorrorMod.LOGGER.info("[ThemeFinale] torches placed={}", placed);
    }

    /**
     * Scans nine heights, from 2 above the given Y down to 6 below, and returns the highest cell
     * that is empty and sits on a block whose upward face passes the Direction.UP check. It
     * returns null when no height qualifies.
     */
    private static BlockPos findStand(ServerLevel level, int x, int originY, int z) {
        for (int dy = 2; dy >= -6; dy--) {
            BlockPos stand = new BlockPos(x, originY + dy, z);
            BlockPos below = stand.m_7495_();
            if (level.m_8055_(below).m_60783_(level, below, Direction.UP) && level.m_8055_(stand).m_60795_()) {
                return stand;
            }
        }
        return null;
    }

    /**
     * Keeps only the first recorded state per position. If a later placement reuses a cell, the
     * saved state is still the one from before any change.
     */
    private static void remember(PlayingTheme theme, ServerLevel level, BlockPos pos) {
        for (BlockRestore restore : theme.blocks) {
            if (restore.pos.equals(pos)) {
                return;
            }
        }
        theme.blocks.add(new BlockRestore(pos.m_7949_(), level.m_8055_(pos)));
    }

    /**
     * Skips when no finale dimension was stored or nothing was changed. Entries are undone newest
     * first, so a cell written twice ends at its earliest saved state. The list is cleared
     * afterwards, so a second call does nothing.
     */
    private static void restoreLand(MinecraftServer server, PlayingTheme theme) {
        if (theme.dimension == null || theme.blocks.isEmpty()) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] restore skipped dimension={} blocks={}", theme.dimension, theme.blocks.size());
            return;
        }

        ServerLevel level = server.m_129880_(theme.dimension);
        if (level == null) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] restore level missing {}", theme.dimension.m_135782_());
            return;
        }

        for (int i = theme.blocks.size() - 1; i >= 0; i--) {
            BlockRestore restore = theme.blocks.get(i);
            level.m_7731_(restore.pos, restore.previous, 3);
            AlexHorrorMod.LOGGER.info("[ThemeFinale] restored {} to {}", restore.pos.m_123344_(), restore.previous.m_60734_());
        }

        AlexHorrorMod.LOGGER.info("[ThemeFinale] restore done count={}", theme.blocks.size());
        theme.blocks.clear();
    }

    /**
     * Spawns only where the player's position can see the sky.
     */
    private static void spawnSkyAlex(ServerPlayer player, PlayingTheme theme) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        boolean sky = level.m_45527_(player.m_20183_());
        AlexHorrorMod.LOGGER.info("[ThemeFinale] sky check player={} canSeeSky={} y={}", player.m_36316_().getName(), sky, player.m_146904_());
        if (!sky) {
            return;
        }

        AlexEntity alex = (AlexEntity) ((EntityType<?>) ModEntities.ALEX.get()).m_20615_(level);
        if (alex == null) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex create returned null");
            return;
        }

        alex.setCinematicControlledMode(true);
        alex.setSkyFinale(true);
        alex.m_21557_(true);
        alex.m_20242_(true);
        alex.m_20225_(true);
        alex.m_20331_(true);
        moveSkyAlex(player, alex);
        level.m_7967_(alex);
        theme.alexId = alex.m_20148_();
        AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex spawned id={} pos={}", alex.m_20148_(), alex.m_20183_().m_123344_());
    }

    /**
     * Re-positions the stored entity each finale tick. If it can't be found or isn't alive, the id
     * is cleared so later ticks stop looking for it.
     */
    private static void holdSkyAlex(ServerPlayer player, PlayingTheme theme) {
        if (!(player.m_9236_() instanceof ServerLevel level) || theme.alexId == null) {
            return;
        }

        Entity entity = level.m_8791_(theme.alexId);
        if (entity instanceof AlexEntity alex && alex.m_6084_()) {
            moveSkyAlex(player, alex);
            return;
        }

        AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex missing id={}", theme.alexId);
        theme.alexId = null;
    }

    /**
     * Places the entity 22 blocks ahead of the player along the yaw and 32 blocks above. Yaw is
     * turned back toward the player: at yaw 0 the entity sits at +22 z, dx = 0, dz = -22, and
     * atan2 gives 180 degrees. Pitch 72 tilts it downward and velocity is zeroed so it does not
     * drift between ticks.
     */
    private static void moveSkyAlex(ServerPlayer player, AlexEntity alex) {
        double rad = Math.toRadians(player.m_146908_());
        double x = player.m_20185_() - Math.sin(rad) * 22.0D;
        double z = player.m_20189_() + Math.cos(rad) * 22.0D;
        double y = player.m_20186_() + 32.0D;
        double dx = player.m_20185_() - x;
        double dz = player.m_20189_() - z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        alex.m_6021_(x, y, z);
        alex.m_146922_(yaw);
        alex.m_5618_(yaw);
        alex.m_5616_(yaw);
        alex.m_146926_(72.0F);
        alex.m_20256_(Vec3.f_82478_);
    }

    /**
     * Uses the dimension stored at finale start, not the player's current level. The id is cleared
     * whether or not the entity was found.
     */
    private static void discardSkyAlex(MinecraftServer server, PlayingTheme theme) {
        if (theme.alexId == null || theme.dimension == null) {
            return;
        }
        ServerLevel level = server.m_129880_(theme.dimension);
        Entity entity = level == null ? null : level.m_8791_(theme.alexId);
        if (entity != null) {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] discarding sky alex {}", theme.alexId);
            entity.m_146870_();
        } else {
            AlexHorrorMod.LOGGER.info("[ThemeFinale] sky alex already gone {}", theme.alexId);
        }
        theme.alexId = null;
    }

    /**
     * Sends mode 1 at song start, 2 at finale start and 0 when a started finale ends, only to this
     * player.
     */
    private static void sendFinale(ServerPlayer player, int mode) {
        AlexHorrorMod.LOGGER.info("[ThemeFinale] packet player={} mode={}", player.m_36316_().getName(), mode);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ThemeFinalePacket(mode));
    }

    /**
     * The stop packet has no sound id, only the MUSIC source. Each call resets the 2400-tick
     * window and schedules the next repeat 40 ticks ahead.
     */
    private static void suppressVanillaMusic(ServerPlayer player, long now, String reason) {
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
        MUSIC_SUPPRESS_UNTIL.put(player.m_20148_(), now + VANILLA_MUSIC_SUPPRESS_DURATION_TICKS);
        MUSIC_SUPPRESS_NEXT_STOP_TICK.put(player.m_20148_(), now + VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS);
        logInfo(
            "[AlexTheme] vanilla music stop sent player={} reason={} untilTick={}",
            player.m_36316_().getName(),
            reason,
            now + VANILLA_MUSIC_SUPPRESS_DURATION_TICKS
        );
    }

    private static final class ClientAudioState {
        private final boolean vanillaMusicPlaying;
        private final long lastUpdatedTick;

        private ClientAudioState(boolean vanillaMusicPlaying, long lastUpdatedTick) {
            this.vanillaMusicPlaying = vanillaMusicPlaying;
            this.lastUpdatedTick = lastUpdatedTick;
        }
    }

    /**
     * Mutable per-song record. dimension, alexId and finale stay unset until the finale starts,
     * and blocks collects the states to restore.
     */
    private static final class PlayingTheme {
        private final long startTick;
        private final List<BlockRestore> blocks = new ArrayList<>();
        private ResourceKey<Level> dimension;
        private UUID alexId;
        private boolean finale;

        private PlayingTheme(long startTick) {
            this.startTick = startTick;
        }
    }

    /**
     * A position paired with the block state it had before the finale changed it.
     */
    private static final class BlockRestore {
        private final BlockPos pos;
        private final BlockState previous;

        private BlockRestore(BlockPos pos, BlockState previous) {
            this.pos = pos;
            this.previous = previous;
        }
    }

    private static final class PendingThemePlay {
        private final long playTick;

        private PendingThemePlay(long playTick) {
            this.playTick = playTick;
        }
    }
}
