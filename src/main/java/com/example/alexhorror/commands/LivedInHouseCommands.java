/*
 * Provides testlivedinhouse, which asks the backfill to place the lived-in houses queued in the
 * caller's level at once and reports how many spots it tried.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.worldgen.LivedInHouseBackfill;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** testlivedinhouse: places the lived-in houses queued for backfill in this level now, without waiting for players to leave. */
final class LivedInHouseCommands {
    private LivedInHouseCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("testlivedinhouse").executes(ctx -> {
            CommandSourceStack source = ctx.getSource();
            // The caller's own level is used, so running it from another dimension works on that
            // dimension's queue.
            ServerLevel level = source.m_81372_();
            int tried = LivedInHouseBackfill.placeQueuedNow(level);
            // Zero tries means nothing was queued here; the command fails with an explanation and
            // result 0.
            if (tried == 0) {
                source.m_81352_(Component.m_237113_("No lived-in house is queued here: only old chunks that the house's"
                        + " placement picks are queued, when they load."));
                return 0;
            }
            source.m_288197_(() -> Component.m_237113_("Tried " + tried + " queued lived-in house spot(s); the log says"
                    + " which were placed."), true);
            // The count becomes the command result, e.g. three spots tried returns 3; which spots
            // were placed is only logged.
            return tried;
        });
    }
}
