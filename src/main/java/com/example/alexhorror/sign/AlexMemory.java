package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Alex's memory of things the player put value into: named mobs, named places
 * and named or enchanted gear. Everything here is framed the same way: "the
 * player cares about X" / "X, the ... the player cared about, is dead".
 *
 * Each remembered thing, a "subject", earns points when the player uses it, and
 * the points decay while it sits unused, so only what keeps being touched stays
 * loaded. This is the weighted short list that tells Alex which names to weave
 * into a line.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexMemory {
    private static final String KEY = "alexhorror_memory";

    // Point economy. A subject is worth sharing once it has a small base, and
    // points are capped. Points soften away while the thing goes unused.
    static final int USABLE_POINTS = 2;
    static final int MAX_POINTS = 6;
    // A name Alex caught from chat counts from the third hearing — nothing loads
    // on a single stray coincidence.
    static final int SPOKEN_NAME_HEARINGS = 3;

    private static final int MAX_SUBJECTS = 32;
    private static final int MAX_HEARD = 64;
    private static final int MAX_NAME_LENGTH = 24;

    private static final int SCAN_INTERVAL_TICKS = 100; // dwell detection, ~5 s
    private static final double MOB_NEAR_RADIUS = 16.0;
    private static final double PLACE_NEAR_RADIUS = 24.0;

    // Where the player is facing, within reach, counts as pointing at a mob.
    private static final double SPOKEN_TARGET_RADIUS = 10.0;
    // A capitalized word that may be a name.
    private static final Pattern PROPER_NAME =
            Pattern.compile("\\b[A-Z][a-z]{2,15}\\b");
    // "name this place Grandma's House" — a phrase that puts a name on a place.
    // The optional place word becomes the place's type.
    private static final Pattern NAMES_A_PLACE = Pattern.compile(
            "\\b(name|naming|call|calling) (?:this|it|that)"
                    + "(?: (lake|place|house|base|island|village|cave|tower|spot|hill|mountain"
                    + "|farm|tree|bunker|castle|river|beach|camp))? ([a-z0-9' ]{3,40})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CLAIMS_HOME = Pattern.compile(
            "\\bthis is (?:my|our) (home|base|house)\\b", Pattern.CASE_INSENSITIVE);
    // Capitalized words that are never a name when heard in chat.
    private static final Set<String> NOT_NAMES = Set.of("chat", "bro", "bruh", "dude",
            "lord", "god", "jesus", "minecraft", "alex", "herobrine", "steve", "okay",
            "yes", "yeah", "hey", "hello", "what", "why", "how", "wait", "stop", "the",
            "this", "that", "they", "there", "man", "sir", "big", "dog", "buddy", "nah",
            "please", "thank", "thanks", "look", "come", "here", "monday", "tuesday",
            "wednesday", "thursday", "friday", "saturday", "sunday", "english",
            "discord", "twitch", "youtube", "nether", "end");

    /** Last-known subject names per player. */
    private static final Map<UUID, List<String>> KEYTERMS = new ConcurrentHashMap<>();

    private static int scanTicks;

    private AlexMemory() {
    }

    /**
     * A thing's weighted strength this moment: its points, less one for every two
     * whole sessions it sat unused.
     */
    static int strength(int points, int lastSession, int nowSession) {
        // Sessions strictly between the last touch and now. Touched this session or the previous
        // one gives 0. A last later than now also gives 0.
        int idle = Math.max(0, nowSession - lastSession - 1);
        // Integer division, so a single idle session costs nothing. With points 6, last 3 and now
        // 8, idle is 4 and strength is 4. The result can go below zero; credit clamps it, while
        // recall and describe use it as is.
        return points - idle / 2;
    }

    /** A name as the player might've meant it: no junk, collapsed spaces, short. */
    static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        // Keeps letters, digits, apostrophes and spaces, then collapses whitespace: "Grandma's
        // House!!" becomes "Grandma's House".
        String cleaned = name.replaceAll("[^A-Za-z0-9' ]", "").replaceAll("\\s+", " ").strip();
        // Stripped again, so a cut at a space leaves no trailing blank.
        return cleaned.length() > MAX_NAME_LENGTH
                ? cleaned.substring(0, MAX_NAME_LENGTH).strip() : cleaned;
    }

    /** Whole-word, case-insensitive: "Bob" never matches "Bobby" or "wombob". */
    static boolean mentions(String text, String subject) {
        // Subjects shorter than 3 characters, empty ones included, never match.
        if (text == null || subject == null || subject.length() < 3) {
            return false;
        }
        // Quoted, so an apostrophe or any regex character in the name is taken literally.
        return Pattern.compile("\\b" + Pattern.quote(subject.toLowerCase(Locale.ROOT)) + "\\b")
                .matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    /**
     * Proper names heard in what the player said — the casual way to name a
     * friend or a home: "this is where Sarah lives", "that's Reggie ooo". Only
     * mid-sentence capitals count, so an opener like "Bro what" is never read as
     * a name.
     */
    static List<String> spokenNames(String text) {
        List<String> names = new ArrayList<>();
        if (text == null) {
            return names;
        }
        Matcher matcher = PROPER_NAME.matcher(text);
        while (matcher.find()) {
            String before = text.substring(0, matcher.start()).stripTrailing();
            // Skips a word at the very start or right after ., ! or ?. Words in NOT_NAMES are
            // compared lowercased. The pattern never catches all-caps words or names with inner
            // capitals.
            if (before.isEmpty() || before.endsWith(".") || before.endsWith("!")
                    || before.endsWith("?") || NOT_NAMES.contains(
                            matcher.group().toLowerCase(Locale.ROOT))) {
                continue;
            }
            names.add(matcher.group());
        }
        return names;
    }

    /** "name this place Grandma's Farm" — a naming phrase with a valid name after it. */
    static String[] namedPlace(String text) {
        if (text == null) {
            return null;
        }
        // Checked first, so a home claim wins over a naming phrase. Both slots hold the same word,
        // e.g. type "home" and name "home".
        Matcher own = CLAIMS_HOME.matcher(text);
        if (own.find()) {
            return new String[] {own.group(1).toLowerCase(Locale.ROOT),
                    own.group(1).toLowerCase(Locale.ROOT)};
        }
        Matcher matcher = NAMES_A_PLACE.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        // Without a place word, "call"/"calling" does not count as naming.
        String kind = matcher.group(2) == null ? null : matcher.group(2).toLowerCase(Locale.ROOT);
        // "name it X" still counts without a place word. "call it X" needs one, e.g. "call this
        // cave X".
        if (kind == null && matcher.group(1).toLowerCase(Locale.ROOT).startsWith("call")) {
            return null;
        }
        String raw = matcher.group(3).strip().toLowerCase(Locale.ROOT);
        // The name capture runs on greedily up to 40 characters. When a place word was given, it
        // is cut just after the first place of that word, so "call this lake the big lake and
        // stuff" gives "the big lake". indexOf also matches that word inside a longer one.
        int stop = kind == null ? -1 : raw.indexOf(kind);
        if (stop >= 0) {
            raw = raw.substring(0, stop + kind.length());
        }
        // Keeps only the first four words, already lowercased, so named places are stored in
        // lowercase.
        String name = cleanName(String.join(" ",
                List.of(raw.split(" ")).subList(0, Math.min(4, raw.split(" ").length))));
        // Names shorter than 3 characters after cleaning are rejected.
        if (name.length() < 3) {
            return null;
        }
        return new String[] {kind == null ? "place" : kind, name};
    }

    /**
     * The caring facts to show Alex on one turn: every subject that is near the
     * player or mentioned in what they said, plus at most one callback.
     */
    static List<String> recall(ServerPlayer player, String playerText) {
        CompoundTag root = root(player);
        int session = root.m_128451_("session");
        // One callback per session, and only of the strongest subject not
        // already live on this turn.
        boolean callbackSpent = root.m_128451_("recalled") == session;
        List<String> facts = new ArrayList<>();
        CompoundTag strongestForgotten = null;
        int strongestPoints = 0;
        for (Tag tag : root.m_128437_("subjects", 10)) {
            CompoundTag subject = (CompoundTag) tag;
            boolean present = isNear(player, subject);
            int points = strength(subject.m_128451_("points"), subject.m_128451_("last"), session);
            boolean live = present || mentions(playerText, subject.m_128461_("match"));
            // Live subjects are gated on raw points. The callback below is gated on decayed
            // strength, so a subject can be live yet too weak to be called back.
            if (live && subject.m_128451_("points") >= USABLE_POINTS) {
                facts.add(caresFact(subject));
                if (present && "mob".equals(subject.m_128461_("kind"))) {
                    facts.add(subject.m_128461_("name") + " is near the player right now");
                }
                if (present && "place".equals(subject.m_128461_("kind"))) {
                    facts.add("the player is at " + subject.m_128461_("name") + " right now");
                }
            } else if (!callbackSpent && points >= 2 && points > strongestPoints) {
                strongestForgotten = subject;
                strongestPoints = points;
            }
        }
        // At most one callback — Alex mentions an old thing instead of cataloguing them all.
        if (strongestForgotten != null) {
            facts.add(caresFact(strongestForgotten));
        }
        return facts;
    }

    /** A sign line that mentions a remembered subject spends this session's callback. */
    static void noteSign(ServerPlayer player, String signText) {
        MinecraftServer server = player.m_20194_();
        if (server == null || signText == null) {
            return;
        }
        // Deferred to the server thread. Only the first matching subject spends the callback and
        // is logged.
        server.execute(() -> {
            CompoundTag root = root(player);
            for (Tag tag : root.m_128437_("subjects", 10)) {
                CompoundTag subject = (CompoundTag) tag;
                if (mentions(signText, subject.m_128461_("match"))) {
                    root.m_128405_("recalled", root.m_128451_("session"));
                    AlexHorrorMod.LOGGER.info(
                            "[AlexMemory] recalled player={} line='{}'", player.m_6302_(), signText);
                    return;
                }
            }
        });
    }

    /**
     * Alex hears what the player says. Subjects whose match words are said get
     * credit; a name heard out loud enough times, while the player is looking at
     * one mob, attaches to that mob — how "this is Reggie ooo", said to his face,
     * becomes a thing Alex knows.
     */
    public static void heard(ServerPlayer player, String text) {
        CompoundTag root = root(player);
        for (Tag tag : root.m_128437_("subjects", 10)) {
            CompoundTag subject = (CompoundTag) tag;
            if (mentions(text, subject.m_128461_("match"))) {
                // At most one "said" credit per subject per session, however many times it is
                // mentioned.
                credit(player, root, subject, "said");
            }
        }
        // Naming a place in plain words: the place the player is standing in now
        // takes the name.
        String[] named = namedPlace(text);
        // Only a name no subject uses yet, compared ignoring case, becomes a place. It is pinned
        // to the player's current block and dimension.
        if (named != null && findByName(root, named[1]) == null
                && player.m_9236_() instanceof ServerLevel level) {
            CompoundTag place = add(player, root, "place", named[1], named[0]);
            BlockPos pos = player.m_20183_();
            place.m_128385_("pos", new int[] {pos.m_123341_(), pos.m_123342_(), pos.m_123343_()});
            place.m_128359_("dim", level.m_46472_().m_135782_().toString());
            // A spoken place gets only this one credit, 1 point. It needs a touch in another
            // session before it reaches USABLE_POINTS.
            credit(player, root, place, "did");
        }
        // A new name needs to be both watched and spoken: without a mob in view
        // the heard tally is left alone.
        Mob seen = lookedAtMob(player);
        if (seen == null) {
            return;
        }
        // Once 64 names are tracked, every partial count is dropped together. The write below
        // stores the fresh compound.
        CompoundTag heard = root.m_128469_("heard");
        if (heard.m_128440_() >= MAX_HEARD) {
            heard = new CompoundTag(); // a bounded sketchbook; start a fresh page
        }
        // Put back every time, so a compound created by the read is stored and later writes
        // persist.
        root.m_128365_("heard", heard);
        for (String raw : spokenNames(text)) {
            String name = cleanName(raw);
            CompoundTag existing = unplacedMob(root, name);
            // A name already held by another subject is skipped. The exception is an unbound mob
            // subject, which the faced mob can still claim.
            if (existing == null && findByName(root, name) != null) {
                continue; // already known as something else
            }
            if (isPlayerName(player, name)) {
                continue; // an online player's name, not a mob's
            }
            String key = name.toLowerCase(Locale.ROOT);
            CompoundTag entry = heard.m_128469_(key);
            // The tally only continues while the same mob is being faced. Naming it while facing a
            // different mob restarts the count at 1 and rebinds the entry to that mob.
            int count = entry.m_128403_("id") && entry.m_128342_("id").equals(seen.m_20148_())
                    ? entry.m_128451_("count") + 1 : 1;
            entry.m_128362_("id", seen.m_20148_());
            entry.m_128405_("count", count);
            heard.m_128365_(key, entry);
            // If the faced mob is already a subject, nothing binds and the entry stays, its count
            // still growing with each hearing.
            if (count >= SPOKEN_NAME_HEARINGS && findById(root, seen.m_20148_()) == null) {
                heard.m_128473_(key);
                CompoundTag subject = existing != null ? existing
                        : add(player, root, "mob", name, describe(seen));
                subject.m_128362_("id", seen.m_20148_());
                // A brand-new mob subject starts with no points. "said" lifts it to 1 and "did"
                // lifts it to 2, so it reaches USABLE_POINTS the moment it is bound, unless either
                // kind was already credited this session.
                credit(player, root, subject, "said");
                credit(player, root, subject, "did");
            }
        }
    }

    /**
     * Speech heard off the server thread. It hops onto the server thread, and is
     * dropped if the player is no longer online.
     */
    public static void heardVoice(UUID playerId, String text) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || playerId == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                heard(player, text);
            }
        });
    }

    /**
     * Seeds a subject that carries its own fact, no game event needed. Once a
     * subject with this NAME exists it is never re-seeded.
     */
    public static void seed(ServerPlayer player, String kind, String name,
            String match, String type, String fact) {
        CompoundTag root = root(player);
        if (findByName(root, name) != null) {
            return;
        }
        CompoundTag subject = add(player, root, kind, name, type);
        subject.m_128359_("match", match);
        subject.m_128359_("fact", fact);
        // Enough to make the line callable now; it still has to be touched to
        // survive the player forgetting it.
        subject.m_128405_("points", MAX_POINTS);
        subject.m_128405_("last", root.m_128451_("session"));
    }

    /** Spends this session's callback. */
    public static void markCallbackUsed(ServerPlayer player) {
        CompoundTag root = root(player);
        root.m_128405_("recalled", root.m_128451_("session"));
    }

    /** Last-known terms for the player, or empty if unknown yet. */
    public static List<String> keyterms(UUID playerId) {
        // A null id gives an empty list rather than an error.
        return playerId == null ? List.of() : KEYTERMS.getOrDefault(playerId, List.of());
    }

    /** One-line roster of the player's memory. */
    static String describe(ServerPlayer player) {
        CompoundTag root = root(player);
        int now = root.m_128451_("session");
        StringBuilder out = new StringBuilder("session " + now
                + (root.m_128451_("recalled") == now ? ", callback used" : ""));
        for (Tag tag : root.m_128437_("subjects", 10)) {
            CompoundTag subject = (CompoundTag) tag;
            out.append(" | ").append(subject.m_128461_("kind")).append(' ').append(subject.m_128461_("name"))
                    .append(subject.m_128471_("dead") ? " (dead)" : "").append(": ")
                    .append(strength(subject.m_128451_("points"), subject.m_128451_("last"), now))
                    .append('/').append(subject.m_128451_("points"));
        }
        return out.toString();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag root = root(player);
        // Each login opens a new session. All once-per-session credit and the callback are keyed
        // to this number.
        root.m_128405_("session", root.m_128451_("session") + 1);
        refreshKeyterms(player, root);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After logout keyterms returns empty until the next login refreshes it.
        KEYTERMS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target) || target instanceof Player) {
            return;
        }
        CompoundTag root = root(player);
        ItemStack stack = event.getItemStack();
        CompoundTag subject = findById(root, target.m_20148_());
        // Name-tagging is value too: a mob the player bothered to name is claimed.
        if (stack.m_150930_(Items.f_42656_) && stack.m_41788_()) {
            String name = cleanName(stack.m_41786_().getString());
            if (name.isEmpty()) {
                return;
            }
            if (subject == null) {
                CompoundTag seenCoupling = unplacedMob(root, name);
                subject = seenCoupling != null ? seenCoupling
                        : add(player, root, "mob", name, describe(target));
                subject.m_128362_("id", target.m_20148_());
            }
            subject.m_128359_("name", name); // re-tag renames the thing Alex knows
            subject.m_128359_("match", name);
            refreshKeyterms(player, root);
        }
        // Any interaction with a known mob, tagged or not, earns the "did" credit.
        if (subject != null) {
            credit(player, root, subject, "did");
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Client-side deaths and players are ignored.
        if (event.getEntity().m_9236_().m_5776_() || event.getEntity() instanceof Player) {
            return;
        }
        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) {
            return;
        }
        // Gone is gone: mark the subject dead for every player who remembers it.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            CompoundTag subject = findById(root(player), event.getEntity().m_20148_());
            if (subject != null && !subject.m_128471_("dead")) {
                subject.m_128379_("dead", true);
                AlexHorrorMod.LOGGER.info(
                        "[AlexMemory] died player={} subject='{}'", player.m_6302_(), subject.m_128461_("name"));
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counts end-phase server ticks. The scan runs every 100 ticks for all players together.
        if (event.phase != TickEvent.Phase.END || ++scanTicks < SCAN_INTERVAL_TICKS) {
            return;
        }
        scanTicks = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_5833_()) {
                continue;
            }
            CompoundTag root = root(player);
            int session = root.m_128451_("session");
            noteHeldGear(player, root);
            for (Tag tag : root.m_128437_("subjects", 10)) {
                CompoundTag subject = (CompoundTag) tag;
                // Skips subjects already credited "did" this session before the costlier nearness
                // check.
                if (subject.m_128451_("did") != session && isNear(player, subject)) {
                    credit(player, root, subject, "did");
                }
            }
        }
    }

    /**
     * Held single-item gear the player enchanted or named — "Greatness", say, or
     * a "Divine Vibe" axe.
     */
    private static void noteHeldGear(ServerPlayer player, CompoundTag root) {
        ItemStack held = player.m_21205_();
        // Only non-empty, non-stackable items that are enchanted or carry a custom name.
        if (held.m_41619_() || held.m_41741_() > 1
                || !(held.m_41793_() || held.m_41788_())) {
            return;
        }
        String kind = held.m_41720_().m_41466_().getString().toLowerCase(Locale.ROOT);
        // An unnamed enchanted item takes its own item name, lowercased, as its name. That makes
        // name equal type, which caresFact turns into "their X".
        String name = held.m_41788_() ? cleanName(held.m_41786_().getString()) : cleanName(kind);
        if (name.isEmpty() || findByName(root, name) != null) {
            return;
        }
        CompoundTag subject = add(player, root, "item", name, kind);
        if (!held.m_41788_()) {
            // Match on the last word of the item name so plain conversation calls it back.
            subject.m_128359_("match", name.substring(name.lastIndexOf(' ') + 1));
        }
        refreshKeyterms(player, root);
    }

    /** The sentence Alex is given about a subject. */
    private static String caresFact(CompoundTag subject) {
        String name = subject.m_128461_("name");
        String kind = subject.m_128461_("type");
        if (subject.m_128471_("dead")) {
            return name + ", the " + kind + " the player cared about, is dead";
        }
        // Seeded subjects carry their own sentence.
        if (subject.m_128441_("fact")) {
            return subject.m_128461_("fact");
        }
        return switch (subject.m_128461_("kind")) {
            case "item" -> name.equals(kind)
                    ? "the player cares about their " + name
                    : "the player cares about " + name + ", a " + kind + " they named";
            case "place" -> "the player cares about " + name + ", a " + kind + " they named";
            default -> "the player cares about " + name + ", a " + kind + " they named";
        };
    }

    private static boolean isNear(ServerPlayer player, CompoundTag subject) {
        if (!(player.m_9236_() instanceof ServerLevel level) || subject.m_128471_("dead")) {
            return false; // a dead thing is never nearby
        }
        return switch (subject.m_128461_("kind")) {
            case "place" -> {
                int[] pos = subject.m_128465_("pos");
                // Needs exactly three coordinates and the same dimension id. Distance is measured
                // to the block's centre.
                yield pos.length == 3
                        && level.m_46472_().m_135782_().toString().equals(subject.m_128461_("dim"))
                        && player.m_20182_().m_82554_(Vec3.m_82512_(new BlockPos(pos[0], pos[1], pos[2])))
                                <= PLACE_NEAR_RADIUS;
            }
            case "item" -> {
                // Held, matched by its hover name or by its item name.
                ItemStack held = player.m_21205_();
                // Only the main-hand item counts, matched by its cleaned hover name or by its item
                // name.
                yield !held.m_41619_()
                        && (cleanName(held.m_41786_().getString()).equalsIgnoreCase(subject.m_128461_("name"))
                                || held.m_41720_().m_41466_().getString()
                                        .equalsIgnoreCase(subject.m_128461_("name")));
            }
            default -> { // mob
                if (!subject.m_128403_("id")) {
                    yield false;
                }
                // Looked up in the player's current level only, so a mob in another dimension is
                // never near.
                Entity entity = level.m_8791_(subject.m_128342_("id"));
                yield entity != null && entity.m_6084_() && entity.m_20270_(player) <= MOB_NEAR_RADIUS;
            }
        };
    }

    /** The non-hostile mob the player is facing within reach, if any. */
    private static Mob lookedAtMob(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Mob best = null;
        // Only strictly above 0.5 counts, and the most centred mob wins. Candidates are live
        // non-Enemy mobs inside the player's box grown by 10 blocks, a box rather than a sphere.
        double bestDot = 0.5; // within ~60 degrees of where the player looks
        for (Mob mob : player.m_9236_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(SPOKEN_TARGET_RADIUS),
                candidate -> candidate.m_6084_() && !(candidate instanceof Enemy))) {
            double dot = look.m_82526_(mob.m_146892_().m_82546_(eye).m_82541_());
            if (dot > bestDot) {
                best = mob;
                bestDot = dot;
            }
        }
        return best;
    }

    private static boolean isPlayerName(ServerPlayer player, String name) {
        // Compared ignoring case against profile names of online players only.
        for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
            if (other.m_36316_().getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String describe(LivingEntity entity) {
        return entity.m_6095_().m_20676_().getString().toLowerCase(Locale.ROOT);
    }

    /** At most one credit per kind per session, and the point ceiling. */
    private static void credit(ServerPlayer player, CompoundTag root, CompoundTag subject, String kind) {
        int session = root.m_128451_("session");
        if (subject.m_128451_(kind) == session) {
            return;
        }
        subject.m_128405_(kind, session);
        // Decay is applied before the point is added and then stored, so idle sessions are lost
        // for good. With session 5, points 4 and last 2, idle is 2 and strength is 3, so points
        // become 4. The result is clamped to 0..MAX_POINTS.
        int previous = strength(subject.m_128451_("points"), subject.m_128451_("last"), session);
        subject.m_128405_("points", Math.min(MAX_POINTS, Math.max(0, previous) + 1));
        subject.m_128405_("last", session);
        AlexHorrorMod.LOGGER.info("[AlexMemory] credit player={} {}='{}' kind={} points={} session={}",
                player.m_6302_(), subject.m_128461_("kind"), subject.m_128461_("name"), kind,
                subject.m_128451_("points"), session);
    }

    private static CompoundTag findById(CompoundTag root, UUID id) {
        for (Tag tag : root.m_128437_("subjects", 10)) {
            CompoundTag subject = (CompoundTag) tag;
            if (subject.m_128403_("id") && subject.m_128342_("id").equals(id)) {
                return subject;
            }
        }
        return null;
    }

    private static CompoundTag findByName(CompoundTag root, String name) {
        for (Tag tag : root.m_128437_("subjects", 10)) {
            CompoundTag subject = (CompoundTag) tag;
            if (subject.m_128461_("name").equalsIgnoreCase(name)) {
                return subject;
            }
        }
        return null;
    }

    /** A mob subject not yet bound to any mob, if one carries this name. */
    private static CompoundTag unplacedMob(CompoundTag root, String name) {
        CompoundTag existing = findByName(root, name);
        return existing != null && "mob".equals(existing.m_128461_("kind"))
                && !existing.m_128403_("id") ? existing : null;
    }

    private static CompoundTag add(ServerPlayer player, CompoundTag root, String kind, String name, String type) {
        ListTag subjects = root.m_128437_("subjects", 10);
        // The list only ever appends, so index 0 is the earliest subject added. It is dropped at
        // 32 whatever its points or whether it is dead.
        if (subjects.size() >= MAX_SUBJECTS) {
            subjects.remove(0); // forget the oldest
        }
        CompoundTag subject = new CompoundTag();
        subject.m_128359_("kind", kind);
        subject.m_128359_("name", name);
        subject.m_128359_("match", name);
        subject.m_128359_("type", type);
        subjects.add(subject);
        // Put back, so a list created by the read is stored.
        root.m_128365_("subjects", subjects);
        refreshKeyterms(player, root);
        AlexHorrorMod.LOGGER.info("[AlexMemory] new player={} {}='{}' type={}",
                player.m_6302_(), kind, name, type);
        return subject;
    }

    private static void refreshKeyterms(ServerPlayer player, CompoundTag root) {
        List<String> terms = new ArrayList<>();
        for (Tag tag : root.m_128437_("subjects", 10)) {
            String name = ((CompoundTag) tag).m_128461_("name");
            // Duplicate names are dropped only when the case matches exactly.
            if (!name.isEmpty() && !terms.contains(name)) {
                terms.add(name);
            }
        }
        KEYTERMS.put(player.m_20148_(), List.copyOf(terms));
    }

    // Our own key, nested inside the player's persisted data compound.
    private static CompoundTag root(ServerPlayer player) {
        // Each level is put back right after reading, so freshly created compounds are attached
        // and later writes persist.
        CompoundTag forge = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", forge);
        CompoundTag mine = forge.m_128469_(KEY);
        forge.m_128365_(KEY, mine);
        return mine;
    }
}
