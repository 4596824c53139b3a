/*
 * Builds /testcavecry with the subcommands stop and status. Each takes an optional target and
 * defaults to whoever runs it. The root and stop report a CaveCryingController result as green
 * success or red failure with its reason, and status prints debugStatusFor's line after "[Cave
 * crying] ".
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.CaveCryingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testcavecry [player] (starts the crying now, past its cooldown) | stop [player] | status [player]. */
final class CaveCryingCommands {
    private CaveCryingCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Every literal made by the shared helpers carries its own operator check as well as the
        // root's.
        return AlexCommandRegistration.controllerTestCommand("testcavecry", "Cave crying",
                        CaveCryingController::debugStartFor, "Distant crying echoes through %s's cave.")
                .then(AlexCommandRegistration.controllerTestCommand("stop", "Cave crying stop",
                        CaveCryingController::debugStopFor, "The crying near %s stopped."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Cave crying",
                        CaveCryingController::debugStatusFor));
    }
}
