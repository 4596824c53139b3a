/*
 * Builds three operator commands, each taking an optional player and falling back to whoever runs
 * it. testbehind and testrightbehind go through controllerTestCommand, which answers in green on
 * success or in red with the controller's reason on failure. resetchance puts one player's
 * behind-you chance back to its base value.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.BehindYouController;
import com.example.alexhorror.RightBehindYouController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Admin commands for the behind-you scares: the two tests and resetting a player's behind-you chance. */
final class BehindYouCommands {
    private BehindYouCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> testBehindCommand() {
        // %s is filled with the target player's name, so "/testbehind" run by a player names that
        // same player.
        return AlexCommandRegistration.controllerTestCommand("testbehind", "Behind you",
                BehindYouController::triggerBehindYou, "Alex is behind %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> testRightBehindCommand() {
        return AlexCommandRegistration.controllerTestCommand("testrightbehind", "Right behind you",
                RightBehindYouController::forceTrigger, "%s hears Alex right behind them: turn around twice.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> resetChanceCommand() {
        // Written out by hand and not through controllerTestCommand, because resetPlayerChance is
        // called here only for its effect and there is no ControllerResult to report.
        return AlexCommandRegistration.adminPlayerTargetCommand("resetchance", (source, target) -> {
            ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, target);
            // resolvePlayerTarget has already told the source why; returning 0 marks the command
            // as failed.
            if (player == null) {
                return 0;
            }
            BehindYouController.resetPlayerChance(player);
            // The message is built inside the supplier, after the reset has run.
            source.m_288197_(() -> Component.m_237113_("Behind-you chance of " + player.m_6302_()
                    + " is back to its base value."), true);
            return 1;
        });
    }
}
