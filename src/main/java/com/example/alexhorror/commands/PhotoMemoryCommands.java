package com.example.alexhorror.commands;

import com.example.alexhorror.PhotoMemoryController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testphotomemory [player]: photo frames with pictures Alex took of the player appear at their home. */
final class PhotoMemoryCommands {
    private PhotoMemoryCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.controllerTestCommand("testphotomemory", "Photo memory",
                PhotoMemoryController::forceTrigger, "Alex's photos of %s are on their way home.");
    }
}
