/*
 * Builds the list of short English statements about a player's current situation that sign prompts
 * may be grounded on. Both package-level collect overloads feed the private collect, which starts
 * from caller-supplied allowed facts and then appends location, time, weather, Alex, nearby
 * players, held and carried items, mining stats, identity, pale-demon and memory facts in that
 * order. The result is a Facts record whose two flags report whether any identity or memory facts
 * were added. Nothing is cached, so each call reads live player and level state.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexWorldContext;
import com.example.alexhorror.TheOneWhoStayedController;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.PaleDemonMemory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Collects the present grounding facts that may be shown to player-facing sign prompts. */
final class SignFacts {
    /**
     * Distances in blocks: another player within 100 counts as company and one within 24 is also
     * named. ALEX_BEHIND_RADIUS sizes the search box used by alexBehind.
     */
    private static final double NEARBY_RADIUS = 24.0;
    private static final double ALONE_RADIUS = 100.0;
    private static final double ALEX_BEHIND_RADIUS = 16.0;
    /**
     * At 20 ticks per second, 12,000 ticks is 10 minutes, which matches the wording of the
     * recent-death fact.
     */
    private static final int RECENT_DEATH_TICKS = 12_000;

    /**
     * Map.of has no defined iteration order, so the "the player has N ..." lines for these items
     * can come out in any order.
     */
    private static final Map<Item, String> NOTABLE_ITEMS = Map.of(
            Items.f_42415_, "diamonds",
            Items.f_42416_, "iron ingots",
            Items.f_42417_, "gold ingots",
            Items.f_42616_, "emeralds",
            Items.f_42418_, "netherite ingots"
    );

    private SignFacts() {
    }

    /**
     * Used when there is no grounding brief, so there are no allowed facts and memory lookups
     * receive an empty turn text.
     */
    static Facts collect(ServerPlayer player) {
        return collect(player, List.of(), "");
    }

    static Facts collect(ServerPlayer player, SignGroundingBrief brief) {
        // A brief with no finalized turn passes an empty string to PaleDemonMemory and AlexMemory.
        String finalTurnText = brief.finalizedTurn() == null ? "" : brief.finalizedTurn().combinedText();
        return collect(player, brief.allowedFacts(), finalTurnText);
    }

    private static Facts collect(
            ServerPlayer player,
            Collection<String> allowedFacts,
            String finalizedTurnText
    ) {
        // Allowed facts come first. Null or blank entries are dropped and the rest are stripped,
        // so "  it is cold " becomes "it is cold".
        List<String> facts = new ArrayList<>();
        for (String allowedFact : allowedFacts) {
            if (allowedFact != null && !allowedFact.isBlank()) {
                facts.add(allowedFact.strip());
            }
        }
        // Outside a ServerLevel only the allowed facts are returned, and both eligibility flags
        // are false.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return new Facts(facts, false, false);
        }

        BlockPos pos = player.m_20183_();
        // The biome key path has its underscores turned into spaces, so "dark_forest" becomes
        // "dark forest". An absent key gives "", which drops the " in a ..." suffix.
        String biome = level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().m_135815_().replace('_', ' '))
                .orElse("");
        // This sky test on the block above the player chooses outside or under cover. It also
        // gates the rain fact, so a covered player is never told it is raining.
        boolean sky = level.m_45527_(pos.m_7494_());
        String biomePart = biome.isEmpty() ? "" : " in a " + biome;

        // The underground check takes precedence, so an underground player gets no biome phrase.
        if (AlexWorldContext.isUnderground(level, pos)) {
            facts.add("the player is underground");
        } else {
            facts.add(sky ? "the player is outside" + biomePart : "the player is under cover" + biomePart);
        }
        facts.add(level.m_46461_() ? "it is daytime" : "it is night");
        if (level.m_46471_() && sky) {
            facts.add("it is raining");
        }
        if (alexBehind(level, player)) {
            facts.add("alex is standing right behind the player");
        }

        // The player itself and any other player for whom m_5833_() is true are skipped. Because
        // 24 is less than 100, every named friend also clears the alone fact.
        List<String> nearbyFriends = new ArrayList<>();
        boolean nearbyPlayer = false;
        for (ServerPlayer other : level.m_6907_()) {
            if (other == player || other.m_5833_()) {
                continue;
            }
            double distance = other.m_20270_(player);
            if (distance <= ALONE_RADIUS) {
                nearbyPlayer = true;
            }
            if (distance <= NEARBY_RADIUS) {
                nearbyFriends.add(Nicknames.nameFor(
                        level.m_7654_(), other.m_20148_(), other.m_36316_().getName()
                ));
            }
        }
        if (!nearbyPlayer) {
            // The number 100 is written into the text, so changing ALONE_RADIUS means changing
            // this string as well.
            facts.add("no other players are within 100 blocks");
        }
        for (String friend : nearbyFriends) {
            facts.add("the player's friend " + friend + " is nearby");
        }

        ItemStack held = player.m_21205_();
        if (!held.m_41619_()) {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale.
            facts.add("the player is holding a " + held.m_41786_().getString().toLowerCase(Locale.ROOT));
        }
        for (Map.Entry<Item, String> notable : NOTABLE_ITEMS.entrySet()) {
            // Only positive counts are reported, for example "the player has 3 diamonds".
            int count = player.m_150109_().m_18947_(notable.getKey());
            if (count > 0) {
                facts.add("the player has " + count + " " + notable.getValue());
            }
        }
        // Each check passes if any one of the listed blocks has a positive mined stat.
        if (mined(player, Blocks.f_50089_, Blocks.f_152474_)) {
            facts.add("the player mined diamond ore themselves");
        }
        if (mined(player, Blocks.f_49996_, Blocks.f_152468_)) {
            facts.add("the player mined iron ore themselves");
        }

        // The controller's identity facts are copied so the recent-death fact can be appended
        // without touching the collection it returned.
        List<String> identityFacts = new ArrayList<>(TheOneWhoStayedController.identityFacts(player));
        int deaths = player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12935_));
        int timeSinceDeath = player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12991_));
        // A recent death needs at least one death, a time-since-death stat under 12,000, and
        // GreedSigns.claimsDeath returning false. For example, 2 deaths and 6,000 ticks adds the
        // fact.
        if (deaths > 0 && timeSinceDeath < RECENT_DEATH_TICKS && !GreedSigns.claimsDeath(player)) {
            identityFacts.add("the player died and came back less than 10 minutes ago");
        }
        facts.addAll(identityFacts);
        facts.addAll(PaleDemonMemory.facts(player, finalizedTurnText));

        List<String> memoryFacts = AlexMemory.recall(player, finalizedTurnText);
        facts.addAll(memoryFacts);
        // identityEligible is true if the controller supplied facts or the recent-death fact was
        // added. PaleDemonMemory facts count toward neither flag.
        return new Facts(facts, !identityFacts.isEmpty(), !memoryFacts.isEmpty());
    }

    /**
     * Returns at the first block whose mined stat is above zero, and returns false when no blocks
     * are passed.
     */
    private static boolean mined(ServerPlayer player, Block... blocks) {
        for (Block block : blocks) {
            if (player.m_8951_().m_13015_(Stats.f_12949_.m_12902_(block)) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The normalized direction to each Alex is compared with the look vector. A dot product below
     * -0.3 means Alex is more than about 107 degrees from where the player faces. Only Alex
     * entities for which m_6084_() is true count.
     */
    private static boolean alexBehind(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        for (AlexEntity alex : level.m_45976_(AlexEntity.class, player.m_20191_().m_82400_(ALEX_BEHIND_RADIUS))) {
            Vec3 toAlex = alex.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            if (alex.m_6084_() && look.m_82526_(toAlex) < -0.3) {
                return true;
            }
        }
        return false;
    }

    /**
     * lines is the ordered fact list, and the two flags report whether identity facts and
     * AlexMemory facts were contributed.
     */
    record Facts(List<String> lines, boolean identityEligible, boolean memoryEligible) {
    }
}
