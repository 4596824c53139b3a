/*
 * Gives one fixed player a one-time enchanted pickaxe with an apology sign, seeded memories, a
 * delayed greed sign and a series of callback signs. The login handler does the one-time steps,
 * and a server tick handler places the queued callback signs later. Flags and the callback index
 * live in a tag under "PlayerPersisted" in the player's persistent data, so they survive relogs.
 * PENDING_CALLBACK is held only in memory. modpackCorrection and showModpackSign react to words
 * the player said, and the key methods return a value only for ID.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.AlexMemory;
import com.example.alexhorror.sign.GreedSigns;
import com.example.alexhorror.sign.SignController;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Special handling for one fixed player: an apology pickaxe with a sign,
 * seeded stream memories, a greed sign, a one-time modpack correction and
 * delayed callback signs.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaseOh {
    private CaseOh() {
    }

    /**
     * Every player check in this class compares against this id; any other player is skipped by
     * the login handler and gets null from both key methods.
     */
    public static final UUID ID = UUID.fromString("0-0-0-0-0");

    private static final String SORRY_FLAG = "alexhorror_caseoh_sorry";

    private static final String SEEDED_FLAG = "alexhorror_caseoh_seeded";

    private static final String CALLBACK_INDEX = "alexhorror_caseoh_callback";

    private static final String GREED_FLAG = "alexhorror_caseoh_greed";

    private static final String GREED_SIGN = "greed will\ndestroy you";

    /**
     * Passed as the delay to GreedSigns.showInFrontSoon; at the standard 20 ticks per second, 100
     * ticks is about five seconds.
     */
    private static final long GREED_DELAY_TICKS = 100L;

    private static final String SIGN =
        "Sorry about\nyour pickaxe\n- NightForge\nAlex's creator";

    private static final String MODPACK_LINE = "this is a\nmod pack not\na mod silly";
    private static final String MODPACK_FLAG = "alexhorror_caseoh_modpack";
    /**
     * The word boundaries match "mod" or "mods" as whole words only, so "modpack" or "model" do
     * not trigger the correction.
     */
    private static final Pattern MOD_WORD = Pattern.compile("\\bmods?\\b");

    /** Callback signs, placed one per login in this order. */
    static final List<String> CALLBACKS = List.of(
        "richard likes\nthe door\nyou gave him",
        "you thanked me\nfor the pickaxe",
        "dont trust\nthe goats",
        "bunker buster\ni was there",
        "how is\nrichard",
        "say it with me"
    );

    public static final String PERSONA = "This player is CaseOh, streaming live to his chat right now. True things about him on stream, you may use them:\n- he feeds raccoons bread, again and again.\n- he gives villagers names and loves cozy little houses.\n- he swears he has never stolen from a village, then loots every chest he finds.\n- he names his plans like missions (operation bunker buster).\nHis catchphrases are \"chat\", \"type 1 if...\", \"say it with me\", \"lock in\", \"big dog\", \"game of the year\", and \"W\". Repeat one only when his words this moment already contain it. Never put a catchphrase in his mouth.\nNever mention his body, his weight, or anything about his life off stream.\nStill 1 to 6 words, lowercase, only the sign text.";

    private static final String GROQ = "";
    private static final String ASSEMBLY_AI = "";

    /**
     * Added to the login-time tick count to get the due time; 3600 ticks is about three minutes at
     * 20 ticks per second.
     */
    private static final long CALLBACK_DELAY_TICKS = 3600L;

    /**
     * The tick handler checks the queue only on every 200th qualifying tick, so a callback can run
     * up to about ten seconds after it is due.
     */
    private static final int CHECK_INTERVAL_TICKS = 200;

    private static final int CALLBACK_DISTANCE = 5;

    /** Cleared when the server stops, so it never carries across a restart in the same process. */
    private static final Map<UUID, Long> PENDING_CALLBACK = ServerScopedState.clearedOnServerStop(new HashMap<>());

    /**
     * Advances only while the queue is non-empty, and resets to zero each time it reaches the
     * interval.
     */
    private static int checkTicks;

    /** XOR pad for the scrambled keys; obfuscation only, not protection. */
    private static final byte[] PAD = "the-other-alex-caseoh".getBytes(StandardCharsets.UTF_8);

    /**
     * Safe to call with null, which returns false.
     */
    public static boolean is(Player player) {
        return player != null && ID.equals(player.m_20148_());
    }

    /**
     * Returns the line to show when the words mention "mod" or "mods",
     * or null when there is nothing to say.
     */
    public static String modpackCorrection(String said) {
        if (said == null || said.isBlank()) return null;
        // Apostrophes are dropped before other punctuation becomes spaces, so "Mod's" becomes
        // "mods", while "mod-pack!" becomes "mod pack" and still matches "mod".
        String normalized = said
            .toLowerCase(Locale.ROOT)
            .replace("'", "")
            .replace("\u2019", "")
            .replaceAll("[^a-z0-9\\s]", " ")
            .replaceAll("\\s+", " ")
            .strip();
        return MOD_WORD.matcher(normalized).find() ? MODPACK_LINE : null;
    }

    /** Shows the modpack correction sign once. */
    public static void showModpackSign(ServerPlayer streamer, String said) {
        // Returns early for other players or unmatched words, so no flag is touched.
        if (!is(streamer) || modpackCorrection(said) == null) {
            return;
        }

        CompoundTag data = persisted(streamer);
        if (data.m_128471_(MODPACK_FLAG)) {
            return;
        }

        // Only mark it shown once the sign was actually placed.
        if (!GreedSigns.forceInFront(streamer, MODPACK_LINE)) {
            return;
        }

        // The flag is set only after forceInFront succeeds, so a failed placement lets a later
        // mention try again.
        data.m_128379_(MODPACK_FLAG, true);
        AlexHorrorMod.LOGGER.info("[CaseOh] modpack sign placed");
    }

    /** Groq key for this player only; {@code null} for every other player. */
    public static String groqKey(UUID playerId) {
        return ID.equals(playerId)
            ? unscramble("")
            : null;
    }

    public static String assemblyAiKey(UUID playerId) {
        return ID.equals(playerId) ? unscramble("") : null;
    }

    /**
     * Base64-decodes the input, then XORs byte i with PAD[i % 21], since PAD is 21 bytes long. For
     * example, byte 21 reuses PAD[0]. Input that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    static String unscramble(String scrambledBase64) {
        byte[] bytes = Base64.getDecoder().decode(scrambledBase64);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= PAD[i % PAD.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !is(player)) {
            return;
        }

        // Each one-time step has its own flag in the same tag, so relogging repeats none of them.
        CompoundTag data = persisted(player);
        if (!data.m_128471_(SORRY_FLAG)) {
            giveSorryPickaxe(player, data);
        }

        if (!data.m_128471_(SEEDED_FLAG)) {
            seedStreamMemory(player);
            data.m_128379_(SEEDED_FLAG, true);
        }

        // The flag is set when the sign is scheduled rather than when it appears, so a sign that
        // never shows is not retried.
        if (!data.m_128471_(GREED_FLAG)) {
            GreedSigns.showInFrontSoon(player, GREED_SIGN, GREED_DELAY_TICKS);
            data.m_128379_(GREED_FLAG, true);
        }

        // While the index is below the six callbacks, each login puts a fresh due time. That
        // overwrites any earlier entry, so a relog before the sign appears pushes it back by
        // another 3600 ticks.
        if (data.m_128451_(CALLBACK_INDEX) < CALLBACKS.size()) {
            PENDING_CALLBACK.put(
                player.m_20148_(),
                player.f_8924_.m_129921_() + CALLBACK_DELAY_TICKS
            );
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each server tick counts once.
        if (event.phase != TickEvent.Phase.END || PENDING_CALLBACK.isEmpty()) {
            return;
        }

        if (++checkTicks < CHECK_INTERVAL_TICKS) {
            return;
        }
        checkTicks = 0;

        // Only ID's entry is read, because only that player is ever put in the queue.
        ServerPlayer player = event.getServer().m_6846_().m_11259_(ID);
        Long due = PENDING_CALLBACK.get(ID);
        if (player == null
            || due == null
            || event.getServer().m_129921_() < due) {
            return;
        }

        // Only while the player stands on the ground, awake and not spectating.
        if (player.m_20096_()
            && !player.m_5803_()
            && !player.m_5833_()
            && player.m_9236_() instanceof ServerLevel server) {
            CompoundTag data = persisted(player);
            int index = data.m_128451_(CALLBACK_INDEX);
            // The index is below CALLBACKS.size() here, because the entry was queued only under
            // that condition and the index grows only below.
            String line = CALLBACKS.get(index);

            // The handler first tries to place the sign ahead at CALLBACK_DISTANCE, then behind if
            // that fails.
            if (!SignController.spawnEventPayoffSignAhead(
                server, player, line, CALLBACK_DISTANCE)
                && !SignController.spawnEventPayoffSignBehind(
                    server, player, line)) {
                // No place for the sign: stay queued and retry later.
                return;
            }

            // The index advances and the entry is removed only after a sign is placed, so the next
            // callback waits for the next login.
            data.m_128405_(CALLBACK_INDEX, index + 1);
            PENDING_CALLBACK.remove(ID);
            AlexMemory.markCallbackUsed(player);
            AlexHorrorMod.LOGGER.info(
                "[CaseOh] callback {} placed: '{}'",
                index,
                line.replace('\n', ' ')
            );
        }
    }

    /**
     * Seeds four memories, each with a kind, a name, a short key, a subject and a sentence
     * describing it.
     */
    private static void seedStreamMemory(ServerPlayer player) {
        AlexMemory.seed(player, "", "Richard", "richard", "villager",
            "the player cares about Richard, a villager they built a door, a ladder and a bed for");
        AlexMemory.seed(player, "item", "diamond pickaxe", "pickaxe", "diamond pickaxe",
            "the player's diamond pickaxe was taken from them once and came back");
        AlexMemory.seed(player, "place", "the bunker", "bunker", "bunker",
            "the player cleared a zombie bunker they called operation bunker buster");
        AlexMemory.seed(player, "thing", "goats", "goats", "goats",
            "the player does not trust goats");
    }

    private static void giveSorryPickaxe(
        ServerPlayer player,
        CompoundTag data
    ) {
        ItemStack sorry = new ItemStack(Items.f_42390_);
        // Adds two enchantments to the stack, at levels 4 and 3.
        sorry.m_41663_(Enchantments.f_44984_, 4);
        sorry.m_41663_(Enchantments.f_44986_, 3);

        // If the first call returns false, the same stack is passed to m_36176_ instead.
        if (!player.m_150109_().m_36054_(sorry)) {
            player.m_36176_(sorry, false);
        }
        // The null check guards the call on f_36096_.
        if (player.f_36096_ != null) {
            player.f_36096_.m_38946_();
        }

        // Best effort: if no sign fits ahead or behind, the pickaxe still arrives.
        if (player.m_9236_() instanceof ServerLevel level
            && !SignController.spawnEventPayoffSignAhead(level, player, SIGN, 2)) {
            SignController.spawnEventPayoffSignBehind(level, player, SIGN);
        }

        // This flag is set even when neither sign placement worked, so the gift is never repeated.
        data.m_128379_(SORRY_FLAG, true);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Storing the fetched tag back under the same key makes sure the tag callers change is the
        // one kept in persistent data.
        CompoundTag data = persistent.m_128469_("PlayerPersisted");
        persistent.m_128365_("PlayerPersisted", data);
        return data;
    }
}
