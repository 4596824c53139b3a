package com.example.alexhorror.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Exposure camera debug commands, registered only when Exposure is loaded. Alex in the camera and Alex in a
 * photo have no hooks in this version; the commands say so.
 */
final class ExposureDebugCommands {
    private ExposureDebugCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> cameraAlexCommand() {
        return absent("testcameraalex", "Alex in the Exposure camera");
    }

    static LiteralArgumentBuilder<CommandSourceStack> photoAlexCommand() {
        return absent("testphotoalex", "Alex in an Exposure photo");
    }

    /**
     * Both Exposure commands share this stub. Whatever target is given, it sends an error and
     * returns 0, so the command never counts as a success.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> absent(String name, String what) {
        return AlexCommandRegistration.adminPlayerTargetCommand(name, (source, target) -> {
            source.m_81352_(Component.m_237113_(what + " is not part of this version of the mod."));
            return 0;
        });
    }
}
