/*
 * Builds the testlavapit node tree: the root forces the pit through the debug trigger, and three
 * child literals reveal, cancel or report the same target's scene.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.LavaPitController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testlavapit [player] (builds the pit, past its conditions) | reveal [player] | cancel [player] | status [player]. */
final class LavaPitCommands {
    private LavaPitCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Each .then hangs a child off the root literal, so they are typed as testlavapit reveal,
        // cancel or status; status passes LavaPitController::status to the status builder instead
        // of an action.
        return AlexCommandRegistration.controllerTestCommand("testlavapit", "Lava pit",
                        LavaPitController::forceTriggerDebug, "A lava pit opened near %s, Alex and Herobrine in it.")
                .then(AlexCommandRegistration.controllerTestCommand("reveal", "Lava pit reveal",
                        LavaPitController::forceReveal, "Alex and Herobrine vanished; the hole near %s is open."))
                .then(AlexCommandRegistration.controllerTestCommand("cancel", "Lava pit cancel",
                        LavaPitController::cancel, "Lava pit scene of %s cancelled."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Lava pit", LavaPitController::status));
    }
}
