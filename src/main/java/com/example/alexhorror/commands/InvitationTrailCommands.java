/*
 * Supplies the testinvitationtrail admin node, which forces the invitation trail controller on a
 * target player.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.InvitationTrailController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testinvitationtrail [player]: signs with coordinates lead the player to a hidden place. */
final class InvitationTrailCommands {
    private InvitationTrailCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Built by the shared test builder; %s in the success message stands for the target
        // player.
        return AlexCommandRegistration.controllerTestCommand("testinvitationtrail", "Invitation trail",
                InvitationTrailController::forceTrigger, "A sign in front of %s starts the invitation trail.");
    }
}
