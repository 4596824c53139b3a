/*
 * Builds the /alexdirector tree on an operator-only root. Each branch calls one static
 * EventDirector method and then answers the source. debug and autonomous only flip switches.
 * silent turns seconds into ticks and passes them along with a time value read from the source's
 * level. status and the four test subcommands use the shared player-target helpers, so each
 * accepts an optional player.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.EventDirector;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * /alexdirector: the event director's state and switches.
 * status [player] | debug on|off | silent &lt;seconds&gt; | silent clear | autonomous on|off
 * | test themerain|glimpse|treepeek|leafless [player] (the director's own trigger path, without its cooldowns).
 */
final class DirectorCommands {
    private DirectorCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The debug, silent, autonomous and test literals are plain Commands literals with no
        // check of their own, so the root's operator check is what guards them.
        return AlexCommandRegistration.adminCommand("alexdirector")
                .then(AlexCommandRegistration.playerStatusCommand("status", "Director", EventDirector::buildStatus))
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("on").executes(ctx -> debug(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> debug(ctx.getSource(), false))))
                .then(Commands.m_82127_("silent")
                        .then(Commands.m_82127_("clear").executes(ctx -> {
                            // Replies with success even when no silence was set.
                            EventDirector.clearSilent();
                            return reply(ctx.getSource(), "Director silence cleared.");
                        }))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 3600)).executes(ctx -> {
                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                            // Seconds become ticks at 20 per second using long arithmetic: 3600 s
                            // gives 72,000 ticks.
                            EventDirector.setSilentForTicks(seconds * 20L, ctx.getSource().m_81372_().m_46467_());
                            return reply(ctx.getSource(), "Director silent for " + seconds + "s: no events start.");
                        })))
                .then(Commands.m_82127_("autonomous")
                        .then(Commands.m_82127_("on").executes(ctx -> autonomous(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> autonomous(ctx.getSource(), false))))
                .then(Commands.m_82127_("test")
                        .then(AlexCommandRegistration.controllerTestCommand("themerain", "Alex theme rain",
                                EventDirector::debugTriggerAlexThemeRainNatural, "Alex's theme plays in the rain for %s."))
                        .then(AlexCommandRegistration.controllerTestCommand("glimpse", "Alex distant glimpse",
                                EventDirector::debugTriggerAlexDistantGlimpseNatural, "Alex stands far away from %s."))
                        .then(AlexCommandRegistration.controllerTestCommand("treepeek", "Tree peek",
                                EventDirector::debugTriggerTreePeekNatural, "Alex peeks at %s from behind a tree."))
                        .then(AlexCommandRegistration.controllerTestCommand("leafless", "Leafless hard cut",
                                EventDirector::debugTriggerLeaflessHardCutNatural, "The forest around %s lost its leaves.")));
    }

    /**
     * Always returns 1; the reply states the requested value, not whether it changed.
     */
    private static int debug(CommandSourceStack source, boolean enabled) {
        EventDirector.setDebugEnabled(enabled);
        return reply(source, "Director debug logging " + (enabled ? "on." : "off."));
    }

    /**
     * Same shape as debug: always succeeds and echoes the requested state.
     */
    private static int autonomous(CommandSourceStack source, boolean enabled) {
        EventDirector.setAutonomousControllersEnabled(enabled);
        return reply(source, "Controllers that start events on their own are " + (enabled ? "on." : "off."));
    }

    /**
     * Shared success path for the director's own branches: it passes true to m_288197_ on every
     * reply and returns 1, so Brigadier counts the command as done.
     */
    private static int reply(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), true);
        return 1;
    }
}
