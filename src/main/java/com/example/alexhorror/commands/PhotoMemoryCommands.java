package com.example.alexhorror.commands;

import com.example.alexhorror.PhotoMemoryController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testphotomemory [player]: Alex takes a picture of the player, which then hangs around their bed. */
final class PhotoMemoryCommands {
    private PhotoMemoryCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // forceTrigger handles the photo and where it hangs. This command adds only its name,
        // label and reply text.
        return AlexCommandRegistration.controllerTestCommand("testphotomemory", "Photo memory",
                PhotoMemoryController::forceTrigger, "Alex, unseen behind %s, is taking their picture; it will hang around their bed.");
    }
}
