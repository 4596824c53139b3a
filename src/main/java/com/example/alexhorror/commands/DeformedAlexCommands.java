package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.DeformedAlexController;
import com.example.alexhorror.HumanoidPetController;
import com.example.alexhorror.pet.ReturnedPets;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Admin test commands for the deformed things: Deformed Alex, the humanoid pet, a pet that came back. */
final class DeformedAlexCommands {
    private DeformedAlexCommands() {
    }

    /** testdeformedalex [player] (the far sighting) | reach [player] (the reach in a cave). */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // reach is a sub-branch, so the full form is "testdeformedalex reach [player]".
        return AlexCommandRegistration.controllerTestCommand("testdeformedalex", "Deformed Alex sighting",
                        DeformedAlexController::triggerSighting, "Deformed Alex stands far away from %s.")
                .then(AlexCommandRegistration.controllerTestCommand("reach", "Deformed Alex reach",
                        DeformedAlexController::triggerReach, "Deformed Alex reaches for %s."));
    }

    /** testreturnedpet [player]: the player's last dead pet comes back, as when they ask for it. */
    static LiteralArgumentBuilder<CommandSourceStack> returnedPetCommand() {
        // Uses the speech path with fixed words; a false result becomes a failure whose reason
        // names both cases.
        return AlexCommandRegistration.controllerTestCommand("testreturnedpet", "Returned pet",
                player -> ReturnedPets.onSpeech(player, "bring back my pet")
                        ? ControllerResult.success()
                        : ControllerResult.failure("NO_DEAD_PET_OR_NO_ROOM_BEHIND"),
                "%s's pet came back.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> humanoidDogCommand() {
        // The spawn result decides between the green reply and the red failure line.
        return AlexCommandRegistration.controllerTestCommand("testhumanoiddog", "Humanoid pet",
                HumanoidPetController::spawn, "A humanoid pet charges at %s out of the trees.");
    }

    /** The death save has no controller in this version; the command says so. */
    static LiteralArgumentBuilder<CommandSourceStack> deathSaveResetCommand() {
        // The player argument is accepted but ignored; the command always returns 0.
        return AlexCommandRegistration.adminPlayerTargetCommand("deathsavereset", (source, target) -> {
            source.m_81352_(Component.m_237113_("The death save is not part of this version of the mod."));
            return 0;
        });
    }
}
