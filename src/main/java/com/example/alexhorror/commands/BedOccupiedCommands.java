package com.example.alexhorror.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** The bedoccupied branch of /alexdirector: the bed-occupied event has no controller in this version, and it says so. */
final class BedOccupiedCommands {
    private BedOccupiedCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> branch() {
        // Returns 0 so the command counts as failed; it takes no arguments and has no permission
        // check of its own.
        return Commands.m_82127_("bedoccupied").executes(ctx -> {
            ctx.getSource().m_81352_(Component.m_237113_("The bed-occupied event is not part of this version of the mod."));
            return 0;
        });
    }
}
