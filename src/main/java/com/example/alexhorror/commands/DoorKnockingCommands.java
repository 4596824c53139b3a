/*
 * Builds two admin command nodes around the door-knocking controller: one forces a knock on a
 * target player, the other resets that player's knock chance and reports it to the caller.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.DoorKnockingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Admin commands for the door knocking: the test, and resetting a player's door-knock chance. */
final class DoorKnockingCommands {
    /**
     * Never instantiated; the class only holds static builders.
     */
    private DoorKnockingCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> testDoorKnockCommand() {
        // Hands the whole node to the shared test builder, with forceTrigger as the action and a
        // message that names the target through %s.
        return AlexCommandRegistration.controllerTestCommand("testdoorknock", "Door knock",
                DoorKnockingController::forceTrigger, "Someone is knocking on %s's door.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> resetDoorChanceCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("resetdoorchance", (source, target) -> {
            ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, target);
            // A null player means no target was resolved, so the command returns 0 and resets
            // nothing.
            if (player == null) {
                return 0;
            }
            DoorKnockingController.resetPlayerChance(player);
            source.m_288197_(() -> Component.m_237113_("Door-knock chance of " + player.m_6302_()
                    + " is back to its base value."), true);
            // Result 1 marks one player reset.
            return 1;
        });
    }
}
