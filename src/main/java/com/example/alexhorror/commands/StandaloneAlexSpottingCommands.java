package com.example.alexhorror.commands;

import com.example.alexhorror.EventDirector;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testalexspotting [player]: Alex is seen far away, through the director's own glimpse path. */
final class StandaloneAlexSpottingCommands {
    private StandaloneAlexSpottingCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // EventDirector supplies the trigger here, unlike the other test commands, which call
        // their own event's controller.
        return AlexCommandRegistration.controllerTestCommand("testalexspotting", "Alex spotting",
                EventDirector::debugTriggerAlexDistantGlimpseNatural, "Alex stands far away from %s.");
    }
}
