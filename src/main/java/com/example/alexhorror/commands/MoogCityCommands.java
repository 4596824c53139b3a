/*
 * Builds testmoogcity: the root forces the cursed song on a target, stop ends it only when the
 * controller reports it active, and status hands the controller's status text to the status
 * builder.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.MoogCityController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testmoogcity [player] (plays the cursed song, past its conditions) | stop [player] | status [player]. */
final class MoogCityCommands {
    private MoogCityCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.controllerTestCommand("testmoogcity", "Moog City",
                        MoogCityController::forceTrigger, "The cursed song plays for %s.")
                .then(AlexCommandRegistration.controllerTestCommand("stop", "Moog City stop", player -> {
                    // Constant-first equals: a null status is not "inactive" and falls through to
                    // stop.
                    if ("inactive".equals(MoogCityController.status(player))) {
                        // Failing here keeps the success message from claiming a stop that never
                        // happened; NOT_ACTIVE is the failure code passed back.
                        return ControllerResult.failure("NOT_ACTIVE");
                    }
                    MoogCityController.stop(player);
                    return ControllerResult.success();
                }, "Moog City stopped for %s."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Moog City", MoogCityController::status));
    }
}
