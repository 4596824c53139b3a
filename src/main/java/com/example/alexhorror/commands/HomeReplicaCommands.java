package com.example.alexhorror.commands;

import com.example.alexhorror.HomeReplicaController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testhomereplica [player]: a haunted copy of the player's house appears in the sky. */
final class HomeReplicaCommands {
    private HomeReplicaCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The controller's forceTrigger does all the work. This command only adds its name, label
        // and reply text.
        return AlexCommandRegistration.controllerTestCommand("testhomereplica", "Home replica",
                HomeReplicaController::forceTrigger, "%s is inside a copy of their house, high in the sky.");
    }
}
