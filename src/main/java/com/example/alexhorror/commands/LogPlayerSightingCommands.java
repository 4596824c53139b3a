/*
 * Supplies testlogplayer, an admin node that forces the log-figure sighting on a target player.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.LogPlayerSightingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testlogplayer [player]: a player-shaped figure made of logs stands among the trees. */
final class LogPlayerSightingCommands {
    private LogPlayerSightingCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Hands off to the shared test builder with forceTrigger as the action and %s naming the
        // target.
        return AlexCommandRegistration.controllerTestCommand("testlogplayer", "Log player sighting",
                LogPlayerSightingController::forceTrigger, "A figure made of logs stands in the trees near %s.");
    }
}
