/*
 * Groups three admin test nodes, each forcing one mimic controller (fake player, stalker, Herobree
 * cow) on a target player through the shared test builder.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.FakePlayerController;
import com.example.alexhorror.FakePlayerStalkerController;
import com.example.alexhorror.HerobreeCowController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** Admin test commands for the things that copy what the player knows: a fake player, a stalker, the Herobree cow. */
final class MimicEntityCommands {
    private MimicEntityCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> fakePlayerCommand() {
        // In each success message %s stands for the target player, not for anyone being copied;
        // the stalker message speaks only of a copy of a player.
        return AlexCommandRegistration.controllerTestCommand("testfakeplayer", "Fake player",
                FakePlayerController::forceTrigger, "A copy of %s is wandering nearby.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> stalkerCommand() {
        return AlexCommandRegistration.controllerTestCommand("teststalker", "Stalker",
                FakePlayerStalkerController::forceTrigger, "A copy of a player hides behind cover near %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> herobreeCowCommand() {
        // Each method returns a fresh builder for the registering code to attach on its own.
        return AlexCommandRegistration.controllerTestCommand("testherobreecow", "Herobree cow",
                HerobreeCowController::forceTrigger, "A cow with Herobrine's eyes stares at %s from among their cows.");
    }
}
