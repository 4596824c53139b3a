/*
 * Builds eleven admin test nodes for scares aimed at a single player; each passes a controller
 * action, a label and a success message naming the target through %s to the shared test builder,
 * and the They-are-watching node adds a tier3 child.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AlexBoltController;
import com.example.alexhorror.AlexWindowPeekController;
import com.example.alexhorror.CaveSilhouetteController;
import com.example.alexhorror.FootstepsBehindController;
import com.example.alexhorror.InvisiblePushController;
import com.example.alexhorror.LightningStrikeController;
import com.example.alexhorror.MobAlertController;
import com.example.alexhorror.NeckSnapController;
import com.example.alexhorror.ShesWatchingController;
import com.example.alexhorror.TheyAreWatchingController;
import com.example.alexhorror.TunnelPassByController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;

/** Admin test commands for the scares aimed at one player: each runs its event's controller on the target. */
final class PlayerScareCommands {
    /**
     * Never instantiated; the class only holds static builders.
     */
    private PlayerScareCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> lightningCommand() {
        // The message notes the controller's underground case, where only thunder is heard.
        return AlexCommandRegistration.controllerTestCommand("testlightning", "Lightning",
                LightningStrikeController::forceTrigger, "Lightning near %s (thunder only, if underground).");
    }

    static LiteralArgumentBuilder<CommandSourceStack> boltCommand() {
        // Alex bolt uses forceTrigger; per the message she waits behind the target and bolts once
        // seen.
        return AlexCommandRegistration.controllerTestCommand("testbolt", "Alex bolt",
                AlexBoltController::forceTrigger, "Alex waits in the tunnel behind %s; she bolts once seen.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> neckSnapCommand() {
        // Neck snap, footsteps behind, tunnel pass-by and window peek call trigger rather than a
        // forceTrigger method.
        return AlexCommandRegistration.controllerTestCommand("testnecksnap", "Neck snap",
                NeckSnapController::trigger, "%s's head was twisted around.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> invisiblePushCommand() {
        // The message speaks of a drop; the command does not look for one before calling
        // forceTrigger.
        return AlexCommandRegistration.controllerTestCommand("testinvisiblepush", "Invisible push",
                InvisiblePushController::forceTrigger, "Something unseen shoved %s toward the drop.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> footstepsBehindCommand() {
        return AlexCommandRegistration.controllerTestCommand("testfootstepsbehind", "Footsteps behind",
                FootstepsBehindController::trigger, "Footsteps are coming up behind %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> mobAlertCommand() {
        // The command only forwards to forceTrigger; finding and sending the far-away monsters is
        // the controller's work.
        return AlexCommandRegistration.controllerTestCommand("testmobalert", "Mob alert",
                MobAlertController::forceTrigger, "Far-away monsters noticed %s and are coming.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> tunnelPassByCommand() {
        // The message speaks of the target's passage; the command does not check for one itself.
        return AlexCommandRegistration.controllerTestCommand("testtunnelpassby", "Tunnel pass-by",
                TunnelPassByController::trigger, "Alex sprints across the exit of %s's passage.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> windowPeekCommand() {
        return AlexCommandRegistration.controllerTestCommand("testwindowpeek", "Window peek",
                AlexWindowPeekController::trigger, "Alex peeks at %s from the side of a window.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> caveSilhouetteCommand() {
        // Cave silhouette is forced with forceTrigger, unlike the trigger used by the similar
        // tunnel scares above.
        return AlexCommandRegistration.controllerTestCommand("testcavesilhouette", "Cave silhouette",
                CaveSilhouetteController::forceTrigger, "Alex stands at the end of the tunnel ahead of %s.");
    }

    static LiteralArgumentBuilder<CommandSourceStack> shesWatchingCommand() {
        // Per the message, a sleeping target sees Alex only once they wake.
        return AlexCommandRegistration.controllerTestCommand("testsheswatching", "She's watching",
                ShesWatchingController::forceTrigger, "Alex stands by %s's bed (if asleep, once they wake).");
    }

    /** testtheyarewatching [player] runs tier 2; "tier3 [player]" the stronger tier. */
    static LiteralArgumentBuilder<CommandSourceStack> theyAreWatchingCommand() {
        // The root runs forceTriggerTier2; the tier3 child is attached with .then, so it is typed
        // after testtheyarewatching and runs forceTriggerTier3 instead.
        return AlexCommandRegistration.controllerTestCommand("testtheyarewatching", "They are watching",
                        TheyAreWatchingController::forceTriggerTier2, "Every animal and mob near %s turns to watch them.")
                .then(AlexCommandRegistration.controllerTestCommand("tier3", "They are watching (tier 3)",
                        TheyAreWatchingController::forceTriggerTier3, "Everything near %s turns to watch."));
    }
}
