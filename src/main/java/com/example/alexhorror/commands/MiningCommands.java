/*
 * Builds six admin test nodes, one per underground event controller, each running that
 * controller's action on a target player via the shared test builder.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.CaveFindController;
import com.example.alexhorror.CrawlingTunnelController;
import com.example.alexhorror.GhostMiningController;
import com.example.alexhorror.MirroredMiningController;
import com.example.alexhorror.StairwayPeekController;
import com.example.alexhorror.StripMiningTrapController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** Admin test commands for the underground and mining events. */
final class MiningCommands {
    /**
     * Never instantiated; every member is a static builder.
     */
    private MiningCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> ghostMiningCommand() {
        // Ghost mining's action is forceEventForPlayer, unlike the forceTrigger used by the next
        // two.
        return AlexCommandRegistration.controllerTestCommand("testghostmining", "Ghost mining",
                GhostMiningController::forceEventForPlayer, "Someone else is mining near %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> mirroredMiningCommand() {
        return AlexCommandRegistration.controllerTestCommand("testmirroredmining", "Mirrored mining",
                MirroredMiningController::forceTrigger, "%s's own mining sounds come back from the rock behind them.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> stripMiningTrapCommand() {
        // The message assumes the target is in a strip mine; the command itself checks nothing and
        // leaves that to the controller.
        return AlexCommandRegistration.controllerTestCommand("teststripminingtrap", "Strip mining trap",
                StripMiningTrapController::forceTrigger, "%s's strip mine closed behind them; a hunter waits beyond the wall.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> crawlingTunnelCommand() {
        // Crawling tunnel, cave find and stairway peek call trigger rather than a forceTrigger
        // method, so these tests run whatever trigger does for the target.
        return AlexCommandRegistration.controllerTestCommand("testcrawlingtunnel", "Crawling tunnel",
                CrawlingTunnelController::trigger, "Alex crawls toward %s through the tunnel.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> caveFindCommand() {
        // The message places Alex in the cave ahead of the target; the command does not look for a
        // cave before calling the controller.
        return AlexCommandRegistration.controllerTestCommand("testcavefind", "Cave find",
                CaveFindController::trigger, "Alex waits in the cave ahead of %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> stairwayPeekCommand() {
        return AlexCommandRegistration.controllerTestCommand("teststairwaypeek", "Stairway peek",
                StairwayPeekController::trigger, "Alex peeks round the exit above %s.");
    }
}
