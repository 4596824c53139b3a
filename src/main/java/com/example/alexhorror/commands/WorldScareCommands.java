package com.example.alexhorror.commands;

import com.example.alexhorror.HauntedIronGolemController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Admin test commands for the scares placed in the world: the haunted iron golem (and the abandoned base, absent here). */
final class WorldScareCommands {
    private WorldScareCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> hauntedGolemCommand() {
        // This uses forceSpawn instead of a trigger. The golem's placement behind the target and
        // its following come from the controller.
        return AlexCommandRegistration.controllerTestCommand("testhauntedgolem", "Haunted iron golem",
                HauntedIronGolemController::forceSpawn, "A haunted iron golem appeared behind %s and follows them.");
    }

    /** The abandoned base has no controller in this version; the command says so. */
    static LiteralArgumentBuilder<CommandSourceStack> abandonedBaseCommand() {
        // Still registered so that the name gives a clear error instead of an unknown command. The
        // command always returns 0.
        return AlexCommandRegistration.adminPlayerTargetCommand("testabandonedbase", (source, target) -> {
            source.m_81352_(Component.m_237113_("The abandoned base event is not part of this version of the mod."));
            return 0;
        });
    }
}
