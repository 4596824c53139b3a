/*
 * Builds /testcatpunish with the subcommands release, resetstrikes and status. Each takes an
 * optional player and defaults to whoever runs it. The root and the first two subcommands turn a
 * CatKillPunishmentController result into a green confirmation or a red failure with its reason,
 * and status prints the controller's line after "[Cat punishment] ".
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.CatKillPunishmentController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testcatpunish [player] (sentences the player as a cat killer) | release [player] | resetstrikes [player] | status [player]. */
final class CatPunishCommands {
    private CatPunishCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The subcommands hang off the root's builder, so they sit behind the root's operator
        // check and also carry their own. Example: /testcatpunish release, run by a player,
        // releases that player.
        return AlexCommandRegistration.controllerTestCommand("testcatpunish", "Cat punishment",
                        CatKillPunishmentController::debugSentence, "%s was sentenced for killing her cat.")
                .then(AlexCommandRegistration.controllerTestCommand("release", "Cat punishment release",
                        CatKillPunishmentController::debugRelease, "%s was released."))
                .then(AlexCommandRegistration.controllerTestCommand("resetstrikes", "Cat punishment reset",
                        CatKillPunishmentController::debugResetStrikes, "Cat-kill strikes of %s cleared."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Cat punishment",
                        CatKillPunishmentController::status));
    }
}
