/*
 * Builds three admin nodes on the staring-entities controller: one forces a random staring entity,
 * two force a specific kind (cat or chicken) on a target.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.StaringEntitiesController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** Admin test commands for the staring entities: a random one, the white-eyed cat, the chicken. */
final class StaringEntityCommands {
    private StaringEntityCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> randomCommand() {
        // forceTrigger leaves the choice of entity to the controller, so the message stays vague
        // to match.
        return AlexCommandRegistration.controllerTestCommand("teststaring", "Staring entity",
                StaringEntitiesController::forceTrigger, "Something out of %s's view is staring at them.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> catCommand() {
        // Cat and chicken each have their own forcing method rather than a parameter to
        // forceTrigger.
        return AlexCommandRegistration.controllerTestCommand("teststaringcat", "Staring cat",
                StaringEntitiesController::forceTriggerCat, "A white-eyed cat is staring at %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> chickenCommand() {
        return AlexCommandRegistration.controllerTestCommand("teststaringchicken", "Staring chicken",
                StaringEntitiesController::forceTriggerChicken, "A chicken is staring at %s.");
    }
}
