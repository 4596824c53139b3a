package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.SignController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * The price of a dead cat.
 *
 * Whoever kills one of Alex's white-eyed cats is taken to the Lost City or
 * the Deep Void for a while. During the stay cats gather around them, an
 * Alex is glimpsed at a distance, signs appear, and toward the end Deformed
 * Alex hunts them. A player who slips the hunt may be found by a Massive
 * Null crowd instead (MassiveNullEventController.ambush).
 *
 * On return the inventory taken along is restored; from the second strike on
 * the most valuable item stays behind.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CatKillPunishmentController {
    private static final String SAVE_DATA_NAME = "alexhorror_cat_punishment";
    /** Tag on the cats spawned around a sentenced player. */
    static final String CITY_CAT_TAG = "alexhorror_city_cat";

    /** Stay length in ticks per strike. */
    private static final int[] STAY_TICKS = {4_200, 3_300, 3_000};
    /** The last of the stay is the hunt alone. */
    private static final int HUNT_TICKS = 1_200;
    /** Cat spawn cadence per strike. */
    private static final int[] CAT_EVERY_TICKS = {160, 120, 100};
    /**
     * This caps the cats added per stay, not the cats alive.
     */
    private static final int MAX_CATS = 20;
    /** Signs appear every 25 seconds. */
    private static final int SIGN_EVERY_TICKS = 500;
    /** When in the early stay the Alex who does not move is seen. */
    private static final int[] GLIMPSE_AT_TICKS = {800, 1_900};
    /** A glimpse that never gets looked at goes out on its own (10 s). */
    private static final int GLIMPSE_TICKS = 200;
    /** The blackout comes this many ticks before release. */
    private static final int BLACKOUT_TICKS = 50;
    /** Dream-world clock: frozen at night. */
    private static final long NIGHT = 18_000L;

    /** Sign lines per strike; %s is the player's name. */
    private static final String[][] SIGNS = {
            {
                    "you liked her",
                    "she was mine",
                    "she was only watching you",
                    "you can stay here now",
                    "nobody comes here",
            },
            {
                    "again",
                    "you did it again",
                    "she had a name",
                    "you owe me",
                    "i will take something",
            },
            {
                    "%s",
                    "you never learn %s",
                    "every time you kill one",
                    "i keep more of you",
                    "stay",
            },
    };

    private CatKillPunishmentController() {
    }

    /** Where they are taken. */
    private static final class Dims {
        private static final ResourceKey<Level> CITY =
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("alexhorror", "lost_city"));
        /** Soft dependency: the Lost Cities mod's own dimension, if it is there. */
        private static final ResourceKey<Level> LOST_CITIES =
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("lostcities", "lostcity"));
        private static final ResourceKey<Level> DEEP_VOID =
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_deep_void", "deep_void"));
    }

    /**
     * The Lost Cities profile our own Lost City dimension is registered with
     * at server start. Lost Cities is a soft dependency, reached only through
     * its API object and reflection. If registering does not take, Lost
     * Cities' own dimension is used, then the Deep Void.
     */
    private static final String CITY_PROFILE = "onlycities";

    /** Chunk offset along x from the spawn at which the street search starts. */
    private static final int CITY_SEARCH_OFFSET_CHUNKS = 256;
    /** How many chunk rings the street search covers. */
    private static final int CITY_SEARCH_RADIUS_CHUNKS = 40;
    /** Accept the first street with at least this much built around it. */
    private static final int GOOD_ENOUGH_FLOORS = 32;

    /** Set by the Lost Cities API callback during InterModEnqueue; never written elsewhere. */
    @Nullable
    private static volatile Object lostCitiesApi;
    /** Per-server result of the DIMENSION_PROFILES stamp: does the Lost City dimension exist here as ours. */
    private static volatile boolean cityRegistered;

    @Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onEnqueue(InterModEnqueueEvent event) {
            // If Lost Cities is absent, lostCitiesApi stays null and only the Deep Void can be
            // chosen.
            if (!ModList.get().isLoaded("lostcities")) {
                return;
            }
            // Lost Cities calls the returned function with its API object. It is kept only as
            // Object, so no Lost Cities class is linked here.
            InterModComms.sendTo("lostcities", "getLostCities", () -> (Function<Object, Void>) api -> {
                lostCitiesApi = api;
                return null;
            });
        }
    }

    /** Adds our dimension to Lost Cities' DIMENSION_PROFILES, at the lowest priority. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        Object api = lostCitiesApi;
        // This is reset on every server start, so a previous server in the same process cannot
        // leave it set after a failed registration.
        cityRegistered = false;
        if (api == null) {
            return;
        }
        try {
            // Entries have the form "<dimension-id>=<profile-id>". Reflection,
            // so nothing here links against Lost Cities directly.
            Class<?> configClass = Class.forName("mcjty.lostcities.setup.Config", false, api.getClass().getClassLoader());
            Field dimensionProfiles = configClass.getDeclaredField("DIMENSION_PROFILES");
            dimensionProfiles.setAccessible(true);
            @SuppressWarnings("unchecked")
            ForgeConfigSpec.ConfigValue<List<? extends String>> profilesConfig =
                    (ForgeConfigSpec.ConfigValue<List<? extends String>>) dimensionProfiles.get(null);
            String entry = Dims.CITY.m_135782_() + "=" + CITY_PROFILE;
            List<String> profiles = new ArrayList<>(profilesConfig.get());
            // The entry is only added if it is not already there, so repeated server starts in one
            // session do not add it twice.
            if (!profiles.contains(entry)) {
                profiles.add(entry);
                profilesConfig.set(profiles);
            }
            // Drop Lost Cities' profile cache so the new entry is read.
            configClass.getMethod("resetProfileCache").invoke(null);
            // This is set only after the cache reset succeeds. Any exception before this point
            // leaves it false, and sentence() then uses Lost Cities' own dimension.
            cityRegistered = true;
            AlexHorrorMod.LOGGER.info("[CatPunish] Lost Cities builds {} into {}",
                    CITY_PROFILE, Dims.CITY.m_135782_());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A Lost Cities refactor must not take the mechanic with it.
            AlexHorrorMod.LOGGER.warn("[CatPunish] Lost Cities would not take {}; using its own dimension instead",
                    Dims.CITY.m_135782_(), e);
        }
    }

    public static boolean isHerCity(Level level) {
        // True only for this mod's dimension, not for Lost Cities' own.
        return level.m_46472_().equals(Dims.CITY);
    }

    /**
     * Sends {@code killer} away for killing a cat at {@code catPos}.
     *
     * @return false if they are already serving a sentence or no destination exists
     */
    public static boolean sentence(ServerPlayer killer, ServerLevel catLevel, Vec3 catPos) {
        MinecraftServer server = killer.m_20194_();
        if (server == null) {
            return false;
        }
        State state = getState(server);
        if (state.sentences.containsKey(killer.m_20148_())) {
            // Already serving a sentence.
            return false;
        }
        // Without the API object no city is used at all, even if one of the dimensions exists.
        ServerLevel lostCities = lostCitiesApi == null ? null
                : server.m_129880_(cityRegistered ? Dims.CITY : Dims.LOST_CITIES);
        ServerLevel deepVoid = server.m_129880_(Dims.DEEP_VOID);
        // Her city or the Deep Void, roughly even. If one does not exist
        // here, the other; neither — nothing.
        ServerLevel destination;
        if (lostCities == null || deepVoid == null) {
            destination = lostCities != null ? lostCities : deepVoid;
        } else {
            // The coin is flipped with the cat's level's random source.
            destination = catLevel.f_46441_.m_188499_() ? lostCities : deepVoid;
        }
        if (destination == null) {
            return false;
        }
        // The landing is found before the strike is counted. It may run and store the street
        // search, which marks the state dirty even if the sentence is later refused.
        Vec3 landing = landing(state, destination);

        // Strikes past the last stay length reuse it.
        int strike = state.strikes.merge(killer.m_20148_(), 1, Integer::sum);
        // strikes keeps counting past 3, but the sentence stores at most 3. A fourth kill serves
        // the strike-3 stay.
        Sentence sentence = new Sentence(destination.m_46472_(), catLevel.m_46472_(), catPos, killer.m_146908_(),
                killer.m_150109_().m_36026_(new ListTag()), Math.min(strike, STAY_TICKS.length));
        // The sentence is stored and marked dirty before the teleport, so a save taken after the
        // move still holds the inventory snapshot and the way back.
        state.sentences.put(killer.m_20148_(), sentence);
        state.m_77762_();

        killer.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
        killer.m_8999_(destination, landing.f_82479_, landing.f_82480_, landing.f_82481_,
                killer.m_146908_(), killer.m_146909_());
        AlexHorrorMod.LOGGER.info("[CatPunish] {} taken to {} at {} (strike {})",
                killer.m_36316_().getName(), destination.m_46472_().m_135782_(),
                BlockPos.m_274446_(landing).m_123344_(), strike);
        return true;
    }


    /* =====================  The stay  ===================== */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        State state = getState(server);
        if (state.sentences.isEmpty()) {
            return;
        }
        boolean dirty = false;
        // The entries are copied because release() removes from sentences during the loop.
        for (Map.Entry<UUID, Sentence> entry : new ArrayList<>(state.sentences.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                // Offline players do not serve time.
                continue;
            }
            // Dead players are skipped until respawn. onDrops has usually already marked the
            // sentence.
            if (!player.m_6084_()) {
                continue;
            }
            Sentence sentence = entry.getValue();
            if (sentence.diedThere) {
                // The corpse is waited out, not counted down — the respawn ends it.
                continue;
            }
            dirty |= tick(server, state, player, sentence);
        }
        if (dirty) {
            state.m_77762_();
        }
    }

    /** @return whether the sentence changed state and needs a save. */
    private static boolean tick(MinecraftServer server, State state, ServerPlayer player, Sentence sentence) {
        // Any dimension other than the sentence's own ends the sentence at once, with the
        // inventory restored.
        if (!player.m_9236_().m_46472_().equals(sentence.dimension)) {
            // They left some other way (a teleport, a command).
            release(server, state, player, sentence);
            return true;
        }
        ServerLevel level = player.m_284548_();
        // A Stay lives only in memory. After a restart or relog it comes back empty, with no cats,
        // no glimpse and no hunter. If that happens once the hunt has started, escaped() reports
        // an escape at the blackout tick.
        Stay stay = STAYS.computeIfAbsent(player.m_20148_(), id -> new Stay());
        // Sentence.strike is 1-based and clamped to 1..3, so this indexes the per-strike arrays
        // from 0 to 2.
        int strike = sentence.strike - 1;
        // Strike 1: 4200 ticks (210 s), the hunt from 3000, the blackout at 4150, release at 4200.
        // Strike 3: 3000 ticks, the hunt from 1800, the blackout at 2950.
        int stayTicks = STAY_TICKS[strike];

        // Keep the client's clock at night.
        if (!level.m_6042_().m_63967_() && server.m_129921_() % 20 == 0) {
            // This runs once a second (every 20 server ticks). The level's real time is sent with
            // the day time frozen at NIGHT.
            player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), NIGHT, false));
        }
        // This follows the level's game time, so it runs every 200 ticks of that clock, not of the
        // stay.
        if (level.m_46467_() % 200 == 0) {
            // No music here.
            player.f_8906_.m_9829_(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
        }

        // The crowd came instead of the hunt; the clock waits until it lets go.
        if (stay.ambush) {
            // While the crowd holds the player, served does not advance and nothing is saved.
            if (MassiveNullEventController.isActive(player)) {
                return false;
            }
            stay.ambush = false;
            // The interrupted hunt counts as finished: what comes next is the clock's own end.
            sentence.served = stayTicks - BLACKOUT_TICKS;
            blackout(player);
            return true;
        }

        // Each call advances the stay by one tick, and only while the player is online, alive and
        // not held by the crowd. All the scheduled beats below compare against this count.
        int t = ++sentence.served;

        // Strike 1 adds a cat every 160 ticks, so the cap of 20 is reached at t = 3200. stay.cats
        // only grows, so dead cats still count toward the cap.
        if (t % CAT_EVERY_TICKS[strike] == 0 && stay.cats.size() < MAX_CATS) {
            spawnCat(level, player, stay);
        }
        if (t % SIGN_EVERY_TICKS == 0 && t < stayTicks - HUNT_TICKS) {
            String[] lines = SIGNS[strike];
            // One line per sign, in order; past the end the last line repeats.
            String text = lines[Math.min(t / SIGN_EVERY_TICKS - 1, lines.length - 1)];
            SignController.spawnEventPayoffSignAhead(level, player, String.format(text, player.m_36316_().getName()), 6);
        }

        // In strike 3 the hunt starts at 1800, so the glimpse at 1900 falls inside the hunt.
        for (int at : GLIMPSE_AT_TICKS) {
            if (t == at) {
                stay.glimpse = glimpse(level, player);
            }
        }
        tickGlimpse(level, player, stay, t);

        // The hunter spawns on exactly this tick. If huntFrom finds no room, stay.deformed stays
        // null and the player counts as escaped.
        if (t == stayTicks - HUNT_TICKS) {
            stay.deformed = huntFrom(level, player);
        }
        // Gone means the hunter's UUID no longer resolves to a DeformedAlexEntity in this level,
        // whether it died, despawned or was removed.
        boolean huntGone = stay.deformed != null && !(level.m_8791_(stay.deformed) instanceof DeformedAlexEntity);

        // At the blackout, or once the hunter is gone mid-hunt, a player off
        // its trail gets the crowd instead.
        if (t == stayTicks - BLACKOUT_TICKS || (huntGone && t > stayTicks - HUNT_TICKS && t < stayTicks - BLACKOUT_TICKS)) {
            // If the ambush fails mid-hunt, huntGone stays true, so this is tried again every tick
            // until the blackout. If it fails at the blackout, the blackout and release go ahead
            // as usual.
            if (escaped(level, stay) && ambush(level, player, stay)) {
                return false;
            }
        }

        // The 90-tick effects outlast the remaining 50 ticks, so the player is still in the dark
        // for 40 ticks after arriving home.
        if (t == stayTicks - BLACKOUT_TICKS) {
            blackout(player);
        }
        if (t >= stayTicks) {
            release(server, state, player, sentence);
            return true;
        }
        // Progress is saved only every 200 ticks (10 s), so a crash loses at most 199 ticks of
        // served time.
        return t % 200 == 0;
    }

    private static void blackout(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 90, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 90, 0, false, false));
    }

    /** The hunt was avoided: it lost the trail or was never placed. */
    private static boolean escaped(ServerLevel level, Stay stay) {
        // Escaped is true when there is no hunter, when the hunter is gone, or when it has lost
        // the trail. A reloaded stay therefore always counts as escaped.
        return !(stay.deformed != null && level.m_8791_(stay.deformed) instanceof DeformedAlexEntity deformed
                && deformed.isOnTheirTrail());
    }

    /**
     * The Massive Null finds them instead, and the hunt is called off.
     * Returns whether the ambush is being set up.
     */
    private static boolean ambush(ServerLevel level, ServerPlayer player, Stay stay) {
        ControllerResult crowd = MassiveNullEventController.ambush(player);
        if (!crowd.success) {
            // No crowd: the hunt stands.
            AlexHorrorMod.LOGGER.info("[CatPunish] no crowd for {}: {}",
                    player.m_36316_().getName(), crowd.reason);
            return false;
        }
        // The hunter is told to stop but not removed.
        if (stay.deformed != null && level.m_8791_(stay.deformed) instanceof DeformedAlexEntity deformed) {
            deformed.stopHunting();
        }
        stay.deformed = null;
        stay.ambush = true;
        AlexHorrorMod.LOGGER.info("[CatPunish] {} hid from Deformed Alex; the crowd comes instead",
                player.m_36316_().getName());
        return true;
    }

    /** Ends the sentence and sends the player back. */
    private static void release(MinecraftServer server, State state, ServerPlayer player, Sentence sentence) {
        // Cats, the glimpse and the crowd are cleared before the player leaves the dimension.
        clearStay(server, player.m_20148_());
        state.sentences.remove(player.m_20148_());
        restoreInventory(player, sentence);

        ServerLevel home = server.m_129880_(sentence.returnDimension);
        // A missing home dimension falls back to the level that also holds the saved state.
        if (home == null) {
            home = server.m_129783_();
        }
        // The nearest standable spot to where they were taken from.
        Vec3 back = standNear(home, sentence.returnPos);
        player.m_8999_(home, back.f_82479_, back.f_82480_, back.f_82481_, sentence.returnYaw, 0.0F);

        // From the second strike a sign follows them home.
        if (sentence.strike >= 2) {
            SignController.spawnEventPayoffSignAhead(home, player, "you owe me", 4);
        }
        AlexHorrorMod.LOGGER.info("[CatPunish] {} returned (strike {})",
                player.m_36316_().getName(), sentence.strike);
    }

    private static void restoreInventory(ServerPlayer player, Sentence sentence) {
        // Whatever is held at release is replaced by the snapshot taken on the way in. Items
        // gained there are lost, and items lost there come back.
        player.m_150109_().m_6211_();
        player.m_150109_().m_36035_(sentence.inventory);
        // The snapshot is restored first, so the item kept back is the best one the player
        // brought.
        if (sentence.strike >= 2) {
            int best = mostValuableSlot(player);
            if (best >= 0) {
                player.m_150109_().m_6836_(best, ItemStack.f_41583_);
            }
        }
        player.f_36095_.m_38946_();
    }

    /** The slot with the highest {@link #valueOf}, or -1 if every slot is empty. */
    static int mostValuableSlot(ServerPlayer player) {
        // Every non-empty stack scores at least 1, so -1 means an empty inventory. Ties keep the
        // lowest slot.
        int best = -1;
        int bestScore = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            int score = valueOf(stack);
            if (score > bestScore) {
                bestScore = score;
                best = slot;
            }
        }
        return best;
    }

    static int valueOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        // Example: an enchanted item with enchantment levels 5 and 3 and a "netherite" id, at
        // ordinal 0: 1 + 100 + 80 + 80 = 261.
        int score = 1 + stack.m_41791_().ordinal() * 30;
        if (stack.m_41793_()) {
            score += 100 + stack.getAllEnchantments().values().stream().mapToInt(Integer::intValue).sum() * 10;
        }
        // These are substring tests on the registry id, so any item whose id contains the word
        // matches. Netherite and diamond are exclusive. The elytra/totem bonus stacks with either.
        if (id.contains("netherite")) {
            score += 80;
        } else if (id.contains("diamond")) {
            score += 40;
        }
        if (id.contains("elytra") || id.contains("totem")) {
            score += 90;
        }
        return score;
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        Sentence sentence = getState(player.m_20194_()).sentences.get(player.m_20148_());
        // Only deaths inside the sentence's dimension are handled here. A death elsewhere drops as
        // normal.
        if (sentence == null || !player.m_9236_().m_46472_().equals(sentence.dimension)) {
            return;
        }
        // A death there drops nothing; the saved inventory is restored on respawn.
        event.setCanceled(true);
        sentence.diedThere = true;
        // Else the hunt would chase the corpse forever.
        clearStay(player.m_20194_(), player.m_20148_());
        getState(player.m_20194_()).m_77762_();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        State state = getState(player.m_20194_());
        Sentence sentence = state.sentences.get(player.m_20148_());
        if (sentence == null || !sentence.diedThere) {
            return;
        }
        // No teleport here: the game's respawn point decides where they come back. The sentence is
        // over, and the strike stays counted.
        state.sentences.remove(player.m_20148_());
        restoreInventory(player, sentence);
        state.m_77762_();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_20194_() != null) {
            // Only the runtime stay is dropped. The sentence persists and resumes with a fresh
            // Stay on rejoin.
            clearStay(event.getEntity().m_20194_(), event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The keys are copied because clearStay removes from STAYS.
        for (UUID id : new ArrayList<>(STAYS.keySet())) {
            clearStay(event.getServer(), id);
        }
    }

    /* =====================  The cats  ===================== */

    /** A tamed cat owned by the player, somewhere they can see it. */
    private static void spawnCat(ServerLevel level, ServerPlayer player, Stay stay) {
        // Cats spawn 8 to 26 blocks away, in the player's line of sight.
        BlockPos spot = visibleSpot(level, player, 8, 26, true);
        if (spot == null) {
            return;
        }
        WhiteEyeCatEntity cat = ModEntities.WHITE_EYE_CAT.get().m_20615_(level);
        if (cat == null) {
            return;
        }
        cat.m_7678_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        cat.m_20049_(CITY_CAT_TAG);
        cat.m_7105_(true);
        cat.m_21816_(player.m_20148_());
        StaringEntitiesController.stareAt(cat, level.f_46441_.m_188501_() < 0.4F);
        // Only a cat that actually entered the level is tracked and counted.
        if (level.m_7967_(cat)) {
            stay.cats.add(cat.m_20148_());
        }
    }

    /** One Alex who does not move, at a distance, somewhere that can be seen. */
    @Nullable
    private static UUID glimpse(ServerLevel level, ServerPlayer player) {
        BlockPos spot = visibleSpot(level, player, 20, 40, true);
        // y is compared against the player's own y. A spot less than 4 blocks higher gives no
        // glimpse this time, and none is retried.
        if (spot == null || spot.m_123342_() < player.m_146904_() + 4) {
            // Only a spot well above the player will do.
            return null;
        }
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return null;
        }
        alex.setCinematicControlledMode(true);
        alex.m_21557_(true);
        alex.m_20225_(true);
        alex.setScenePose(AlexEntity.ScenePose.PEEK);
        // She must not start laughing.
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.m_7678_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D, 0.0F, 0.0F);
        face(alex, player.m_146892_());
        return level.m_7967_(alex) ? alex.m_20148_() : null;
    }

    private static void tickGlimpse(ServerLevel level, ServerPlayer player, Stay stay, int t) {
        if (stay.glimpse == null) {
            return;
        }
        Entity entity = level.m_8791_(stay.glimpse);
        if (!(entity instanceof AlexEntity alex)) {
            stay.glimpse = null;
            return;
        }
        face(alex, player.m_146892_());
        stay.glimpseTicks++;
        // Seen when the player looks straight at her with a clear line of sight.
        Vec3 to = alex.m_146892_().m_82546_(player.m_146892_()).m_82541_();
        // A dot product above 0.97 means the look direction is within about 14 degrees of her.
        boolean seen = player.m_20154_().m_82526_(to) > 0.97D && player.m_142582_(alex);
        // The count is of consecutive ticks; looking away resets it.
        stay.glimpseSeen = seen ? stay.glimpseSeen + 1 : 0;
        // Long enough to be seen, not near enough to identify.
        if (stay.glimpseSeen > 10 || stay.glimpseTicks > GLIMPSE_TICKS) {
            // She goes after 11 straight ticks in view, or after 200 ticks in all.
            alex.m_146870_();
            stay.glimpse = null;
            stay.glimpseTicks = 0; // the clock belongs to the glimpse
        }
    }

    /** Spawns Deformed Alex 22–36 blocks away to hunt the player. */
    @Nullable
    private static UUID huntFrom(ServerLevel level, ServerPlayer player) {
        // Up to 40 random directions, 22 to 36 blocks out. The first column with room wins.
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = 22.0D + level.f_46441_.m_188500_() * 14.0D;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            // Scan the column from 6 above the player to 6 below.
            for (int dy = 6; dy >= -6; dy--) {
                // The scan runs from high to low, so the highest fitting spot in the column is
                // used.
                BlockPos feet = new BlockPos(x, player.m_146904_() + dy, z);
                if (!fitsDeformedAlex(level, feet)) {
                    continue;
                }
                DeformedAlexEntity deformed = ModEntities.DEFORMED_ALEX.get().m_20615_(level);
                if (deformed == null) {
                    return null;
                }
                deformed.m_7678_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, 0.0F, 0.0F);
                if (!level.m_7967_(deformed)) {
                    return null;
                }
                // Visible pursuit: she may be seen coming.
                deformed.hunt(player, true);
                return deformed.m_20148_();
            }
        }
        return null;
    }

    /** Solid ground under five blocks of open air without fluid. */
    private static boolean fitsDeformedAlex(ServerLevel level, BlockPos feet) {
        // The block below the feet must have a collision shape.
        if (!level.m_46749_(feet) || level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) {
            return false;
        }
        for (int y = 0; y < 5; y++) {
            BlockPos at = feet.m_6630_(y);
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()
                    || !level.m_6425_(at).m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /** Somewhere near, standable, and in the player's line of sight. */
    @Nullable
    private static BlockPos visibleSpot(ServerLevel level, ServerPlayer player, int min, int max, boolean preferHigh) {
        // Up to 30 tries. Both callers prefer high spots, so the column scan starts 16 blocks
        // above the player.
        for (int attempt = 0; attempt < 30; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = min + level.f_46441_.m_188500_() * (max - min);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            // The scan goes down from high.
            for (int dy = preferHigh ? 16 : 4; dy >= -6; dy--) {
                BlockPos feet = new BlockPos(x, player.m_146904_() + dy, z);
                if (!standable(level, feet)) {
                    continue;
                }
                Vec3 eye = Vec3.m_82539_(feet).m_82520_(0.0D, 0.6D, 0.0D);
                // Any block between the player's eyes and the spot rejects it; fluids do not.
                if (level.m_45547_(new ClipContext(player.m_146892_(), eye, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
                    // Hidden behind a wall.
                    continue;
                }
                return feet;
            }
        }
        return null;
    }

    /** Two clear blocks without fluid over solid ground. */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        // Fluid is checked only at the feet, not at the head block.
        return level.m_46749_(feet)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
    }

    /** The nearest standable spot within a few blocks, else the surface, else {@code pos} itself. */
    private static Vec3 standNear(ServerLevel level, Vec3 pos) {
        BlockPos base = BlockPos.m_274446_(pos);
        // The chunk is loaded so the standable checks see real blocks.
        level.m_6325_(base.m_123341_() >> 4, base.m_123343_() >> 4);
        // Smaller radius first, then smaller height offset, each height tried above before below.
        // Each radius rescans the whole square, including its centre.
        for (int r = 0; r <= 3; r++) {
            for (int dy = 0; dy <= 6; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        for (int sign : new int[]{1, -1}) {
                            BlockPos at = base.m_7918_(dx, dy * sign, dz);
                            if (standable(level, at)) {
                                return Vec3.m_82539_(at);
                            }
                        }
                    }
                }
            }
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.m_123341_(), base.m_123343_());
        // If the heightmap finds nothing above the minimum build height, pos is returned
        // unchanged.
        return top > level.m_141937_() ? new Vec3(base.m_123341_() + 0.5D, top, base.m_123343_() + 0.5D) : pos;
    }

    private static void face(AlexEntity alex, Vec3 target) {
        Vec3 delta = target.m_82546_(alex.m_146892_());
        // Yaw 0 faces +z. A target due +x gives atan2(-1, 0) = -90 degrees. Pitch is negative when
        // the target is higher.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
        alex.m_146922_(yaw);
        alex.f_20883_ = yaw;
        alex.m_5616_(yaw);
        alex.m_146926_(pitch);
    }

    private static void clearStay(MinecraftServer server, UUID playerId) {
        // Removing first makes repeat calls do nothing, for example a logout after a death.
        Stay stay = STAYS.remove(playerId);
        if (stay == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (stay.ambush && player != null) {
            MassiveNullEventController.forceStop(player);
        }
        List<UUID> ids = new ArrayList<>(stay.cats);
        if (stay.glimpse != null) {
            ids.add(stay.glimpse);
        }
        // Every level is searched, because the player may have left the sentence's dimension.
        for (ServerLevel level : server.m_129785_()) {
            for (UUID id : ids) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
            // The hunter stops hunting but stays in the world.
            if (stay.deformed != null && level.m_8791_(stay.deformed) instanceof DeformedAlexEntity deformed) {
                deformed.stopHunting();
            }
        }
    }

    /**
     * Where they land. In a Lost Cities dimension that is a street, searched
     * once and remembered per dimension; elsewhere, or if no street is found,
     * the dimension's spawn.
     */
    private static Vec3 landing(State state, ServerLevel destination) {
        BlockPos spot = destination.m_220360_();
        if (destination.m_46472_().equals(Dims.CITY) || destination.m_46472_().equals(Dims.LOST_CITIES)) {
            String dimension = destination.m_46472_().m_135782_().toString();
            // A stored spot belongs to the dimension it was found in.
            if (state.citySpot == null || !dimension.equals(state.cityDimension)) {
                state.citySpot = findCityStreet(destination);
                state.cityDimension = dimension;
                state.m_77762_();
            }
            if (state.citySpot != null) {
                spot = state.citySpot;
            }
        }
        // The chunk is loaded before the heightmap is read, so the height comes from real terrain.
        destination.m_6325_(spot.m_123341_() >> 4, spot.m_123343_() >> 4);
        int top = destination.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.m_123341_(), spot.m_123343_());
        return standNear(destination, new Vec3(spot.m_123341_() + 0.5D, top, spot.m_123343_() + 0.5D));
    }

    /**
     * The nearest street, asked of Lost Cities itself through its per-chunk
     * API data.
     *
     * All reflection, and all of it optional: any failure returns null and
     * the spawn is used instead.
     */
    @Nullable
    private static BlockPos findCityStreet(ServerLevel level) {
        Object api = lostCitiesApi;
        if (api == null) {
            return null;
        }
        try {
            ClassLoader loader = api.getClass().getClassLoader();
            Class<?> apiType = Class.forName("mcjty.lostcities.api.ILostCities", false, loader);
            Class<?> infoType = Class.forName("mcjty.lostcities.api.ILostCityInformation", false, loader);
            Class<?> chunkType = Class.forName("mcjty.lostcities.api.ILostChunkInfo", false, loader);
            Object info = apiType.getMethod("getLostInfo", Level.class).invoke(api, level);
            if (info == null) {
                return null;
            }
            Method chunkInfo = infoType.getMethod("getChunkInfo", int.class, int.class);
            Method isCity = chunkType.getMethod("isCity");
            Method buildingType = chunkType.getMethod("getBuildingType");
            Method floors = chunkType.getMethod("getNumFloors");

            // Memoized: the search asks about the same chunks many times.
            Map<Long, Integer> heights = new HashMap<>();
            Function<Long, Integer> height = key -> heights.computeIfAbsent(key, k -> {
                try {
                    // This reverses key(). The shift recovers cx, and the narrowing cast keeps
                    // only the low 32 bits, which is cz.
                    Object chunk = chunkInfo.invoke(info, (int) (k >> 32), (int) (long) k);
                    if (!(Boolean) isCity.invoke(chunk)) {
                        return -1;
                    }
                    // The result is -1 outside the city, 0 for a city chunk with no building (a
                    // street), and at least 1 for a building, even if it reports zero floors.
                    return buildingType.invoke(chunk) == null ? 0 : Math.max(1, (Integer) floors.invoke(chunk));
                } catch (ReflectiveOperationException e) {
                    // Wrapped because the lambda cannot throw checked exceptions. The
                    // RuntimeException catch below turns it into a null result.
                    throw new IllegalStateException(e);
                }
            });
            BlockPos spawn = level.m_220360_();
            // An offset of 256 chunks puts the search 4096 blocks along x from the dimension's
            // spawn.
            int[] street = chooseStreet(
                    (spawn.m_123341_() >> 4) + CITY_SEARCH_OFFSET_CHUNKS,
                    spawn.m_123343_() >> 4,
                    (cx, cz) -> height.apply(key(cx, cz)));
            if (street == null) {
                return null;
            }
            // Chunk 3, 5 gives block x 56, z 88 at y 0. landing() lifts y to the surface.
            AlexHorrorMod.LOGGER.info("[CatPunish] Lost City street at chunk {},{} among {} floors",
                    street[0], street[1], street[2]);
            // The middle of the chunk.
            return new BlockPos(street[0] * 16 + 8, 0, street[1] * 16 + 8);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            AlexHorrorMod.LOGGER.warn("[CatPunish] Lost Cities API lookup failed; landing at its spawn instead", e);
            return null;
        }
    }

    /**
     * The street chunk with the most floors built around it. Height 0 means
     * street, positive the floors of a building, negative outside the city.
     * Only streets whose eight neighbours are all in the city count. Rings
     * are searched outward, stopping after the first ring in which the best
     * reaches GOOD_ENOUGH_FLOORS.
     */
    @Nullable
    static int[] chooseStreet(int cx0, int cz0, IntBinaryOperator height) {
        int[] best = null;
        // Ring r covers the 8r chunks at Chebyshev distance r; ring 0 is the start chunk alone.
        // Radius 40 covers at most 81 × 81 = 6561 chunks.
        for (int r = 0; r <= CITY_SEARCH_RADIUS_CHUNKS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's edge: the inside was searched already.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int cx = cx0 + dx;
                    int cz = cz0 + dz;
                    if (height.applyAsInt(cx, cz) != 0) {
                        continue;
                    }
                    int floors = 0;
                    boolean boxedIn = true;
                    // The inner break only leaves the oz loop. The boxedIn condition here ends the
                    // ox loop too.
                    for (int ox = -1; ox <= 1 && boxedIn; ox++) {
                        for (int oz = -1; oz <= 1; oz++) {
                            if (ox == 0 && oz == 0) {
                                continue;
                            }
                            int h = height.applyAsInt(cx + ox, cz + oz);
                            if (h < 0) {
                                boxedIn = false;
                                break;
                            }
                            floors += h;
                        }
                    }
                    // A strict greater-than keeps the first of several equal streets. Floors > 0
                    // rejects a street surrounded only by other streets.
                    if (boxedIn && floors > 0 && (best == null || floors > best[2])) {
                        best = new int[]{cx, cz, floors};
                    }
                }
            }
            // The ring that first reaches the threshold is finished before stopping, so a better
            // street later in the same ring can still win.
            if (best != null && best[2] >= GOOD_ENOUGH_FLOORS) {
                break;
            }
        }
        return best;
    }

    private static long key(int cx, int cz) {
        // cx goes into the high 32 bits and cz into the low 32. The mask stops a negative cz from
        // sign-extending over cx. Example: cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
        return (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
    }

    /* =====================  Debug  ===================== */

    public static ControllerResult debugSentence(ServerPlayer player) {
        return sentence(player, player.m_284548_(), player.m_20182_())
                ? ControllerResult.success()
                : ControllerResult.failure("NO_LOST_CITIES_OR_DEEP_VOID_OR_ALREADY_SENTENCED");
    }

    public static ControllerResult debugRelease(ServerPlayer player) {
        State state = getState(player.m_20194_());
        Sentence sentence = state.sentences.get(player.m_20148_());
        if (sentence == null) {
            return ControllerResult.failure("NOT_SENTENCED");
        }
        // release() does not mark the state dirty itself; its callers must.
        release(player.m_20194_(), state, player, sentence);
        state.m_77762_();
        return ControllerResult.success();
    }

    public static ControllerResult debugResetStrikes(ServerPlayer player) {
        State state = getState(player.m_20194_());
        // Only the count is reset. A sentence already running keeps its strike.
        state.strikes.remove(player.m_20148_());
        state.m_77762_();
        return ControllerResult.success();
    }

    public static String status(ServerPlayer player) {
        State state = getState(player.m_20194_());
        Sentence sentence = state.sentences.get(player.m_20148_());
        String strikes = "strikes=" + state.strikes.getOrDefault(player.m_20148_(), 0);
        String city = " citySpot=" + (state.citySpot == null
                ? (state.cityDimension != null ? "none" : "not searched")
                : state.citySpot.m_123344_())
                + " lostCitiesApi=" + (lostCitiesApi != null) + " ownCity=" + cityRegistered;
        if (sentence == null) {
            return strikes + city;
        }
        // Both figures are in seconds: ticks divided by 20.
        return strikes + city + " in=" + sentence.dimension.m_135782_() + " served=" + sentence.served / 20
                + "s of " + STAY_TICKS[sentence.strike - 1] / 20 + "s";
    }

    /* =====================  State  ===================== */

    /** Runtime-only: reloads forget the hunt, not the sentence. */
    private static final Map<UUID, Stay> STAYS = new HashMap<>();

    private static final class Stay {
        private final List<UUID> cats = new ArrayList<>();
        @Nullable
        private UUID glimpse;
        private int glimpseTicks;
        private int glimpseSeen;
        @Nullable
        private UUID deformed;
        /** Taken by the Massive Null mid-hunt; released when it lets go. */
        private boolean ambush;
    }

    private static final class Sentence {
        private final ResourceKey<Level> dimension;
        private final ResourceKey<Level> returnDimension;
        private final Vec3 returnPos;
        private final float returnYaw;
        private final ListTag inventory;
        /** 1-based: the strike that imposed it. */
        private final int strike;
        private int served;
        /** Set by onDrops: the corpse is waited out, not counted down. */
        private boolean diedThere;

        private Sentence(ResourceKey<Level> dimension, ResourceKey<Level> returnDimension, Vec3 returnPos,
                         float returnYaw, ListTag inventory, int strike) {
            this.dimension = dimension;
            this.returnDimension = returnDimension;
            this.returnPos = returnPos;
            this.returnYaw = returnYaw;
            this.inventory = inventory;
            this.strike = strike;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("dimension", dimension.m_135782_().toString());
            tag.m_128359_("returnDimension", returnDimension.m_135782_().toString());
            tag.m_128347_("x", returnPos.f_82479_);
            tag.m_128347_("y", returnPos.f_82480_);
            tag.m_128347_("z", returnPos.f_82481_);
            tag.m_128350_("yaw", returnYaw);
            tag.m_128365_("inventory", inventory);
            tag.m_128405_("strike", strike);
            tag.m_128405_("served", served);
            tag.m_128379_("diedThere", diedThere);
            return tag;
        }

        private static Sentence load(CompoundTag tag) {
            // strike is clamped to 1..3, so a missing or out-of-range value cannot index past the
            // per-strike arrays; a missing value reads as 1.
            Sentence sentence = new Sentence(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("dimension"))),
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("returnDimension"))),
                    new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
                    tag.m_128457_("yaw"),
                    tag.m_128437_("inventory", 10),
                    Mth.m_14045_(tag.m_128451_("strike"), 1, STAY_TICKS.length));
            sentence.served = tag.m_128451_("served");
            sentence.diedThere = tag.m_128471_("diedThere");
            return sentence;
        }
    }

    private static State getState(MinecraftServer server) {
        // Created empty when nothing is stored under SAVE_DATA_NAME yet.
        return server.m_129783_().m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    private static final class State extends SavedData {
        private final Map<UUID, Integer> strikes = new HashMap<>();
        private final Map<UUID, Sentence> sentences = new HashMap<>();
        /** The street found for the city, once searched. */
        @Nullable
        private BlockPos citySpot;
        /** The dimension the spot was searched in — see landing(). */
        @Nullable
        private String cityDimension;

        static State load(CompoundTag tag) {
            State state = new State();
            CompoundTag strikes = tag.m_128469_("strikes");
            for (String id : strikes.m_128431_()) {
                state.strikes.put(UUID.fromString(id), strikes.m_128451_(id));
            }
            CompoundTag sentences = tag.m_128469_("sentences");
            for (String id : sentences.m_128431_()) {
                state.sentences.put(UUID.fromString(id), Sentence.load(sentences.m_128469_(id)));
            }
            if (tag.m_128441_("citySpot")) {
                state.citySpot = BlockPos.m_122022_(tag.m_128454_("citySpot"));
            }
            if (tag.m_128441_("cityDimension")) {
                state.cityDimension = tag.m_128461_("cityDimension");
            }
            return state;
        }

        @NotNull
        @Override
        public CompoundTag m_7176_(@NotNull CompoundTag tag) {
            CompoundTag strikes = new CompoundTag();
            // Keys are UUID strings, parsed back by load().
            this.strikes.forEach((id, n) -> strikes.m_128405_(id.toString(), n));
            tag.m_128365_("strikes", strikes);
            CompoundTag sentences = new CompoundTag();
            this.sentences.forEach((id, sentence) -> sentences.m_128365_(id.toString(), sentence.save()));
            tag.m_128365_("sentences", sentences);
            if (citySpot != null) {
                tag.m_128356_("citySpot", citySpot.m_121878_());
            }
            if (cityDimension != null) {
                tag.m_128359_("cityDimension", cityDimension);
            }
            return tag;
        }
    }
}
