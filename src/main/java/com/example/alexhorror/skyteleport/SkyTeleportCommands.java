package com.example.alexhorror.skyteleport;

import com.example.alexhorror.commands.AlexCommandRegistration;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** testskyteleport [player]: the player is lifted into the sky beside Alex, then put back. */
public final class SkyTeleportCommands {
    private SkyTeleportCommands() {
    }

    /**
     * Runs teleportToSky; the success text has a single %s placeholder.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.controllerTestCommand("testskyteleport", "Sky teleport",
                SkyTeleportController::teleportToSky, "%s is high in the sky beside Alex.");
    }
}
