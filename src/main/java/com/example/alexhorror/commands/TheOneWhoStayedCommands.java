package com.example.alexhorror.commands;

import com.example.alexhorror.TheOneWhoStayedController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testtheonewhostayed [player]: a copy of a friend who just left comes back to talk to the player. */
final class TheOneWhoStayedCommands {
    private TheOneWhoStayedCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The reply assumes a friend has just left. What happens when none has is up to
        // forceTrigger.
        return AlexCommandRegistration.controllerTestCommand("testtheonewhostayed", "The one who stayed",
                TheOneWhoStayedController::forceTrigger, "A copy of the friend who just left is coming back for %s.");
    }
}
