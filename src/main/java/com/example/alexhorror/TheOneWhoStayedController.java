/*
 * Makes a friend who recently left the server seem to come back as a fake player that walks to the
 * player and chats using lines from a Groq completion. onLogout and onLogin keep DEPARTURES
 * current. forceTrigger picks the newest still-absent departure, spawns the copy and files it in
 * ACTIVE under the target player's UUID. onServerTick steers the copy and greets once when it is
 * close. It ends the copy after a time limit, or when the player is gone or dead, or when the real
 * friend logs back in, then moves it to ENDED. Chat and approved voice transcripts reach respond
 * through isAddressedToCopy, and the reply is delivered back on the server thread.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.SignLlmKeys;
import com.example.alexhorror.sign.SignLlmResponsePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The One Who Stayed - shortly after a friend leaves the server, a copy of them "joins" again, walks up
 * to the player and talks to them in chat (lines from Groq, so it needs a Groq key). It answers what the
 * player says to it, by chat or by voice, and after a few minutes it "leaves".
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheOneWhoStayedController {
    /**
     * Tag put on every spawned copy entity so that other code can tell it apart from ordinary fake
     * players.
     */
    public static final String TAG_COPY = "alexhorror_one_who_stayed";

    /**
     * 10 minutes, or 600000 ms: a departure older than this is ignored by recentDeparture.
     */
    private static final long RECENT_DEPARTURE_MS = 10 * 60 * 1000L;
    /**
     * identityFacts keeps reporting an ended copy for this long after its endedAtMs.
     */
    private static final long FACT_MEMORY_MS = 10 * 60 * 1000L;
    /**
     * Spawn distance is MIN plus nextInt(24 - 16 + 1), so it is picked from 16 to 24 blocks
     * inclusive.
     */
    private static final int MIN_SPAWN_DISTANCE = 16;
    private static final int MAX_SPAWN_DISTANCE = 24;
    /**
     * Radii are compared against squared distances, so 24 becomes 576, 8 becomes 64 and 6 becomes
     * 36.
     */
    private static final double TALK_RADIUS = 24.0;
    private static final double CLOSE_VOICE_RADIUS = 8.0;
    private static final double GREET_DISTANCE = 6.0;
    /**
     * Counted once per server tick in onServerTick, so at the usual 20 ticks per second the copy
     * stays about three minutes.
     */
    private static final int MAX_TICKS = 3600;
    private static final int MAX_HISTORY = 8;

    /**
     * Keyed by the UUID of the player who left; a second logout by the same player replaces the
     * earlier entry.
     */
    private static final Map<UUID, Departure> DEPARTURES = ServerScopedState.clearedOnServerStop(new HashMap<>());
    /**
     * ACTIVE and ENDED are keyed by the UUID of the player being haunted, not the friend, so each
     * player has at most one live copy.
     */
    private static final Map<UUID, Copy> ACTIVE = ServerScopedState.clearedOnServerStop(new HashMap<>());
    private static final Map<UUID, Copy> ENDED = ServerScopedState.clearedOnServerStop(new HashMap<>());

    private TheOneWhoStayedController() {
    }

    /**
     * Mirrors forceTrigger's checks except the spawn search and entity creation, so a true result
     * can still end in INVALID_SPAWN or CREATE_FAILED.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return player != null && !ACTIVE.containsKey(player.m_20148_()) && AlexWorldContext.isOverworldSurvivalPlayer(player)
                && recentDeparture(player) != null && SignLlmKeys.getGroqApiKey(player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (ACTIVE.containsKey(player.m_20148_())) return ControllerResult.failure("ALREADY_ACTIVE");
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return ControllerResult.failure("NOT_OVERWORLD");
        Departure friend = recentDeparture(player);
        if (friend == null) {
            AlexHorrorMod.LOGGER.info("[OneWhoStayed] no_recent_departure player={}", player.m_6302_());
            return ControllerResult.failure("NO_RECENT_DEPARTURE");
        }
        if (SignLlmKeys.getGroqApiKey(player) == null) return ControllerResult.failure("NO_GROQ_KEY");

        ServerLevel level = player.m_284548_();
        BlockPos spawn = findSpawnPos(level, player);
        if (spawn == null) return ControllerResult.failure("INVALID_SPAWN");
        FakePlayerEntity copy = ModEntities.FAKE_PLAYER.get().m_20615_(level);
        if (copy == null) return ControllerResult.failure("CREATE_FAILED");
        // Skin, name and model data are set on the entity before it is added to the level, so the
        // entity is added with the friend's identity already applied.
        PlayerDataStorage.PlayerData data = mimicData(level, friend);
        copy.setPlayerData(data.name, data.uuid, data.isSlim, data.skinTextureValue, data.skinTextureSignature);
        MimicEquipment.applyFromBestSource(copy, null, data, false);
        copy.m_20035_(spawn, 0.0F, 0.0F);
        copy.m_21530_();
        copy.m_20049_(TAG_COPY);
        // Pathing toward the player at speed 1.0 starts before the entity joins the level;
        // onServerTick re-issues it every 10 ticks.
        copy.m_21573_().m_5624_(player, 1.0);
        level.m_7967_(copy);

        // The tick handler later finds the entity again only by this stored entity UUID.
        ACTIVE.put(player.m_20148_(), new Copy(friend.name, friend.id, copy.m_20148_()));
        // A yellow system line mimics a normal join announcement using the friend's name.
        player.m_213846_(Component.m_237113_(friend.name + " joined the game").m_130940_(ChatFormatting.YELLOW));
        AlexHorrorMod.LOGGER.info("[OneWhoStayed] copy_joined player={} friend={} at={}", player.m_6302_(), friend.name, spawn);
        return ControllerResult.success();
    }

    /** Facts about who is really who, for Alex's signs: a copy of a friend is (or was just) here. */
    public static List<String> identityFacts(ServerPlayer player) {
        if (player == null) return List.of();
        Copy copy = ACTIVE.get(player.m_20148_());
        if (copy == null) {
            copy = ENDED.get(player.m_20148_());
            // Facts come from the active copy first; otherwise from the ended one, but only while
            // it ended no more than FACT_MEMORY_MS ago.
            if (copy == null || System.currentTimeMillis() - copy.endedAtMs > FACT_MEMORY_MS) return List.of();
        }
        return List.of("a fake copy of " + copy.friendName + " came back after " + copy.friendName + " left the server",
                "the real " + copy.friendName + " is not online");
    }

    /** Whether the player is talking to the copy rather than to Alex. */
    public static boolean isAddressedToCopy(ServerPlayer player, String text, boolean fromChat) {
        // Chat counts as addressed whenever the copy is within 24 blocks. Voice also needs the
        // friend's name in the text, or the copy within 8 blocks. For example, "hey" spoken with
        // the copy 10 blocks away gives 100 > 64 and no name, so it is not for the copy.
        if (player == null || text == null || text.isBlank()) return false;
        Copy copy = ACTIVE.get(player.m_20148_());
        Entity entity = copy == null ? null : player.m_284548_().m_8791_(copy.entityId);
        if (entity == null || entity.m_20280_(player) > TALK_RADIUS * TALK_RADIUS) return false;
        if (fromChat) return true;
        return text.toLowerCase(Locale.ROOT).contains(copy.friendName.toLowerCase(Locale.ROOT))
                || entity.m_20280_(player) <= CLOSE_VOICE_RADIUS * CLOSE_VOICE_RADIUS;
    }

    /** An approved voice transcript: the copy answers it when it was said to the copy. */
    public static void onApprovedVoiceTranscript(UUID speakerId, String text) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || speakerId == null) return;
        // The lookup and reply are queued onto the server thread, so player lookup and the ACTIVE
        // map are touched there rather than on the caller's thread.
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(speakerId);
            if (isAddressedToCopy(player, text, false)) respond(player, text);
        });
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // The event is not canceled, so the message still appears in normal chat as well as being
        // answered.
        if (isAddressedToCopy(player, event.getRawText(), true)) respond(player, event.getRawText());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DEPARTURES.put(player.m_20148_(), new Departure(player.m_20148_(), player.m_6302_(), System.currentTimeMillis()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Removing the departure on login stops a friend who came back from being copied.
        DEPARTURES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Copy>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Copy> entry = iterator.next();
            Copy copy = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // When the haunted player is offline, the copy is looked up in the overworld, the only
            // dimension forceTrigger spawns in.
            Entity entity = player == null ? server.m_129783_().m_8791_(copy.entityId) : player.m_284548_().m_8791_(copy.entityId);
            copy.ticks++;
            boolean realOneBack = server.m_6846_().m_11259_(copy.friendId) != null;
            // The copy lives on only while the entity is still a FakePlayerEntity, the player is
            // online and alive, the tick limit is not reached and the real friend is away. Any
            // other case falls through to the ending code.
            if (entity instanceof FakePlayerEntity fake && player != null && player.m_6084_() && copy.ticks < MAX_TICKS && !realOneBack) {
                fake.m_21391_(player, 30.0F, 30.0F);
                // Every 10 ticks the path is renewed while the copy is farther than 3 blocks,
                // which is a squared distance of 9.
                if (copy.ticks % 10 == 0 && fake.m_20280_(player) > 9.0) fake.m_21573_().m_5624_(player, 1.0);
                // The greeting fires once, the first time the copy comes within 6 blocks; respond
                // with null asks the model for a greeting.
                if (!copy.greeted && fake.m_20280_(player) <= GREET_DISTANCE * GREET_DISTANCE) {
                    copy.greeted = true;
                    respond(player, null);
                }
                continue;
            }
            if (entity != null) entity.m_146870_();
            // The fake leave line is skipped when the real friend has returned, since that friend
            // is now visibly online.
            if (player != null && !realOneBack) {
                player.m_213846_(Component.m_237113_(copy.friendName + " left the game").m_130940_(ChatFormatting.YELLOW));
            }
            // The end time feeds FACT_MEMORY_MS in identityFacts; the copy object itself, with its
            // history, moves to ENDED.
            copy.endedAtMs = System.currentTimeMillis();
            ENDED.put(entry.getKey(), copy);
            AlexHorrorMod.LOGGER.info("[OneWhoStayed] copy_left player={} friend={} ticks={} realOneBack={}",
                    entry.getKey(), copy.friendName, copy.ticks, realOneBack);
            // Removing through the iterator is required here; removing from ACTIVE directly while
            // looping would throw ConcurrentModificationException.
            iterator.remove();
        }
    }

    /** The copy says its next line: a greeting when said is null, else its answer to what the player said. */
    private static void respond(ServerPlayer player, String said) {
        Copy copy = ACTIVE.get(player.m_20148_());
        String key = SignLlmKeys.getGroqApiKey(player);
        if (copy == null || key == null) return;
        // The player's line is added before the request, so the history sent along already
        // contains it as well as the separate said text.
        if (said != null) copy.remember(player.m_6302_() + ": " + said);
        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        complete(key, systemPrompt(copy.friendName, player.m_6302_()), copy.history, said == null
                ? "(you just walked up to " + player.m_6302_() + ". greet them.)" : said)
                .thenAccept(line -> server.execute(() -> {
                    ServerPlayer target = server.m_6846_().m_11259_(playerId);
                    if (line == null || line.isBlank() || target == null || ACTIVE.get(playerId) != copy) return;
                    copy.remember(copy.friendName + ": " + line);
                    target.m_213846_(Component.m_237113_("<" + copy.friendName + "> " + line));
                    AlexHorrorMod.LOGGER.info("[OneWhoStayed] said player={} friend={} line={}", target.m_6302_(), copy.friendName, line);
                }))
                .exceptionally(error -> {
                    AlexHorrorMod.LOGGER.warn("[OneWhoStayed] groq request failed: {}", error.toString());
                    return null;
                });
    }

    private static String systemPrompt(String friend, String player) {
        return "You are " + friend + ", a Minecraft player who left this server a few minutes ago and has come back "
                + "without saying why. You are talking to your friend " + player + " in the game chat. Something about you "
                + "is wrong: you are calm, a little too friendly, and you avoid saying where you were. Answer with one short "
                + "lowercase chat message of at most 12 words. Never say you are an AI, a copy or a bot.";
    }

    private static java.util.concurrent.CompletableFuture<String> complete(String key, String system, List<String> history, String said) {
        // The recent chat history, up to MAX_HISTORY lines, is appended under the system prompt;
        // with no history the system prompt is sent alone.
        String prompt = history.isEmpty() ? system : system + "\nThe chat so far:\n" + String.join("\n", history);
        return SignLlmResponsePolicy.complete(key, prompt, said)
                .thenApply(content -> content.strip().replaceAll("^\"|\"$", "").toLowerCase(Locale.ROOT));
    }

    /** The most recent friend who left the server in the last minutes and is still away. */
    private static Departure recentDeparture(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Departure best = null;
        for (Departure departure : DEPARTURES.values()) {
            // The player's own departure, departures older than the window, and friends who are
            // online again are all skipped. Among the rest, the largest atMs, meaning the latest
            // logout, wins.
            if (departure.id.equals(player.m_20148_()) || now - departure.atMs > RECENT_DEPARTURE_MS) continue;
            if (player.m_20194_().m_6846_().m_11259_(departure.id) != null) continue;
            if (best == null || departure.atMs > best.atMs) best = departure;
        }
        return best;
    }

    /**
     * Stored data is searched by UUID in the overworld's PlayerDataStorage. When none matches, a
     * minimal record is built with the name, a non-slim model and null skin texture values.
     */
    private static PlayerDataStorage.PlayerData mimicData(ServerLevel level, Departure friend) {
        for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level.m_7654_().m_129783_()).getAllPlayers()) {
            if (data.uuid.equals(friend.id)) return data;
        }
        return new PlayerDataStorage.PlayerData(friend.id, friend.name, false, null, null, friend.atMs);
    }

    private static BlockPos findSpawnPos(ServerLevel level, ServerPlayer player) {
        // Up to 16 random spots on a 16 to 24 block ring, starting 4 blocks above the player, are
        // each passed to findGroundLevel and then checked as standable. If all fail, the result is
        // null, which forceTrigger reports as INVALID_SPAWN.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            int distance = MIN_SPAWN_DISTANCE + level.f_46441_.m_188503_(MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE + 1);
            BlockPos start = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * distance, player.m_20186_() + 4,
                    player.m_20189_() + Math.sin(angle) * distance);
            BlockPos feet = SpawnValidation.findGroundLevel(level, start, 12, 4, SpawnValidation.FloorRule.NON_REPLACEABLE);
            if (feet != null && SpawnValidation.isStandableSpawnPos(level, feet)) return feet;
        }
        return null;
    }

    private record Departure(UUID id, String name, long atMs) {
    }

    /**
     * Mutable per-session state, read and written on the server thread by the tick handler and by
     * respond's callback.
     */
    private static final class Copy {
        private final String friendName;
        private final UUID friendId;
        private final UUID entityId;
        private final List<String> history = new ArrayList<>();
        private boolean greeted;
        private int ticks;
        private long endedAtMs;

        private Copy(String friendName, UUID friendId, UUID entityId) {
            this.friendName = friendName;
            this.friendId = friendId;
            this.entityId = entityId;
        }

        /**
         * Keeps only the newest MAX_HISTORY lines by dropping from the front, so the ninth line
         * pushes out the first.
         */
        private void remember(String line) {
            history.add(line);
            while (history.size() > MAX_HISTORY) history.remove(0);
        }
    }
}
