package com.example.alexhorror.commands;

import com.example.alexhorror.MissingFavoriteItemController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The missingitem branch of /alexdirector: start [player] (a favorite item) | held [player] (the held item)
 * | return [player] | cancel [player] | status [player].
 */
final class MissingFavoriteItemCommands {
    /** How long the item stays away, as when the director starts the event. */
    private static final int DELAY_SECONDS = 180;

    private MissingFavoriteItemCommands() {
    }

    /**
     * start and held both pass DELAY_SECONDS, so a test item stays away 180 s, which is three
     * minutes.
     */
    static LiteralArgumentBuilder<CommandSourceStack> branch() {
        // A bare literal with no action of its own. Typing "missingitem" alone is an incomplete
        // command; each subcommand carries its own optional player.
        return Commands.m_82127_("missingitem")
                .then(AlexCommandRegistration.controllerTestCommand("start", "Missing favorite item",
                        player -> MissingFavoriteItemController.forceTrigger(player, DELAY_SECONDS),
                        "One of %s's favorite items went missing."))
                .then(AlexCommandRegistration.controllerTestCommand("held", "Missing held item",
                        player -> MissingFavoriteItemController.forceTriggerHeld(player, DELAY_SECONDS),
                        "The item %s was holding went missing."))
                .then(AlexCommandRegistration.controllerTestCommand("return", "Missing item return",
                        MissingFavoriteItemController::returnNow, "%s's missing item came back."))
                .then(AlexCommandRegistration.controllerTestCommand("cancel", "Missing item cancel",
                        MissingFavoriteItemController::cancel, "%s's item was put back; the event is over."))
                .then(AlexCommandRegistration.playerStatusCommand("status", "Missing item",
                        MissingFavoriteItemController::status));
    }
}
