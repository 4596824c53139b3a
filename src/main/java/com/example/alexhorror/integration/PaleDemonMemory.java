/*
 * Keeps a per-player count of Pale Demon drags, plus the level time of the last one, in the
 * player's persistent data, and turns that record into plain-text facts. recordDrag, which only
 * this package can call, increments the count and stamps the time. facts reads both back and
 * reports the count and the minutes since the last drag. It adds a second fact when the player's
 * current text contains one of the MENTIONS words.
 */
package com.example.alexhorror.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * What Alex remembers of the Pale Demon dragging the player, kept in the player's persistent data
 * and handed to the sign writer as facts.
 */
public final class PaleDemonMemory {
    private static final String DRAGS = "alexhorror_pale_demon_drags";
    private static final String LAST_DRAG = "alexhorror_pale_demon_last_drag";
    private static final String[] MENTIONS = {"demon", "pale", "drag", "grab", "pulled"};

    private PaleDemonMemory() {}

    static void recordDrag(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128405_(DRAGS, data.m_128451_(DRAGS) + 1);
        data.m_128356_(LAST_DRAG, player.m_9236_().m_46467_());
    }

    public static List<String> facts(ServerPlayer player, String turnText) {
        CompoundTag data = player.getPersistentData();
        int drags = data.m_128451_(DRAGS);
        List<String> facts = new ArrayList<>();
        if (drags == 0) {
            return facts;
        }
        // The tick difference is divided by 1200, which is minutes at 20 ticks per second.
        // Clamping at 0 keeps a stamp that is later than the current time from giving a negative
        // value. Example: 3000 ticks ago gives 2, since integer division drops the rest.
        long minutesAgo = Math.max(0L, player.m_9236_().m_46467_() - data.m_128454_(LAST_DRAG)) / 1200L;
        facts.add("the Pale Demon dragged the player away " + (drags == 1 ? "once" : drags + " times")
                + ", last about " + minutesAgo + " minutes ago");
        // Matching is a case-insensitive substring test, so "Dragged" contains "drag". Null text
        // adds no mention fact, and the break stops after one mention fact.
        String text = turnText == null ? "" : turnText.toLowerCase(Locale.ROOT);
        for (String word : MENTIONS) {
            if (text.contains(word)) {
                facts.add("the player is talking about the Pale Demon");
                break;
            }
        }
        return facts;
    }
}
