package com.example.alexhorror.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** testclimbbolt [player]: the climb-transition bolt has no controller in this version, and the command says so. */
final class ClimbTransitionBoltCommands {
    private ClimbTransitionBoltCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The player argument is accepted but ignored; the command always returns 0.
        return AlexCommandRegistration.adminPlayerTargetCommand("testclimbbolt", (source, target) -> {
            source.m_81352_(Component.m_237113_("The climb-transition bolt is not part of this version of the mod."));
            return 0;
        });
    }
}
