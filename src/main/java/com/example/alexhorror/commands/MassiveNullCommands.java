/*
 * Builds testmassivenull with subcommands: the root forces the event, while ambush, stop and
 * status each act on the same controller for a target player.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.MassiveNullEventController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testmassivenull [player] | ambush [player] | stop [player] | status [player]. */
final class MassiveNullCommands {
    private MassiveNullCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Children hang off the root literal via .then; stop calls forceStop, and status hands
        // debugStatus to the status builder instead of an action.
        return AlexCommandRegistration.controllerTestCommand("testmassivenull", "Massive Null event",
                        MassiveNullEventController::forceTrigger, "Null and Alex appear near %s.")
                .then(AlexCommandRegistration.controllerTestCommand("ambush", "Null ambush",
                        MassiveNullEventController::ambush, "Null ambushes %s."))
                .then(AlexCommandRegistration.controllerTestCommand("stop", "Massive Null stop",
                        MassiveNullEventController::forceStop, "Massive Null scene of %s stopped."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Massive Null",
                        MassiveNullEventController::debugStatus));
    }
}
