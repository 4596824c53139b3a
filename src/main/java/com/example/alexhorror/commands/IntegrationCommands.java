/*
 * Builds the admin-only Brigadier command trees that let an operator force, inspect or stop each
 * integration and anomaly scene. Each builder wraps a literal from AlexCommandRegistration and
 * routes execution to a private handler. Most handlers first resolve the player through
 * resolvePlayerTarget, passing null when no player argument was typed, and return 0 without
 * touching any controller if that yields null. A handler then calls one controller method
 * returning a ControllerResult, hands a failed result to failControllerResult, and on success
 * sends a feedback message and returns 1. Status and stop subcommands skip player resolution and
 * act on controller-wide state.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AnomalyRunWarningController;
import com.example.alexhorror.AnomalyShadowTreePeekController;
import com.example.alexhorror.AnomalyVoidStairwayController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.StructureThrowController;
import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.FromTheCavesBillySleepController;
import com.example.alexhorror.integration.LeaflessGroveLightningController;
import com.example.alexhorror.integration.MidnightGroveMeetingController;
import com.example.alexhorror.integration.TwilightInvitationController;
import com.example.alexhorror.integration.WhisperingSpiritsBridge;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin test commands for the mod integrations and anomaly scenes.
 */
final class IntegrationCommands {
    /**
     * Holds only static builders and handlers, so the private constructor keeps it from being
     * instantiated.
     */
    private IntegrationCommands() {}

    // --- Whispering Spirits bridge ---

    static LiteralArgumentBuilder<CommandSourceStack> spiritsCommand() {
        // adminPlayerTargetCommand hands testSpirits the source plus an optional target, which is
        // null when no player was given.
        return AlexCommandRegistration.adminPlayerTargetCommand("testspirits",
                IntegrationCommands::testSpirits);
    }

    // --- Leafless Grove lightning ---

    static LiteralArgumentBuilder<CommandSourceStack> leaflessGroveCommand() {
        // Same target handling as the spirits command, ending in testLeaflessGroveLightning.
        return AlexCommandRegistration.adminPlayerTargetCommand("testleaflessgrovelightning",
                IntegrationCommands::testLeaflessGroveLightning);
    }

    // --- Midnight Grove Meeting ---

    static LiteralArgumentBuilder<CommandSourceStack> midnightGroveCommand() {
        // Gives /testmidnightgrove three subcommands, invite, meet and status. The first two share
        // midnightGroveBranch because both run a controller action, while status is written inline
        // because it only reports.
        return AlexCommandRegistration.adminCommand("testmidnightgrove")
                .then(midnightGroveBranch("invite", MidnightGroveMeetingController::forceInviteDebug))
                .then(midnightGroveBranch("meet", MidnightGroveMeetingController::forceMeetDebug))
                .then(AlexCommandRegistration.adminPlayerTargetCommand("status",
                        (source, target) -> {
                            // Same resolution as the other handlers: a null player ends the
                            // command with 0 before status is read.
                            ServerPlayer p = AlexCommandRegistration.resolvePlayerTarget(source, target);
                            if (p == null) {
                                return 0;
                            }
                            // Read-only report, so it passes false here, unlike the action replies
                            // in this file, which pass true.
                            source.m_288197_(
                                    () -> Component.m_237113_("[Midnight Grove] "
                                            + MidnightGroveMeetingController.status(p)), false);
                            return 1;
                        }));
    }

    /**
     * name serves both as the subcommand literal and inside the messages, so "meet" gives the
     * literal meet and, on failure, "Midnight Grove meet failed".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> midnightGroveBranch(
            String name,
            java.util.function.Function<ServerPlayer, com.example.alexhorror.ControllerResult> action) {
        return AlexCommandRegistration.adminPlayerTargetCommand(name,
                (source, target) -> {
                    ServerPlayer p = AlexCommandRegistration.resolvePlayerTarget(source, target);
                    if (p == null) {
                        return 0;
                    }
                    // action is forceInviteDebug or forceMeetDebug, as bound in
                    // midnightGroveCommand.
                    com.example.alexhorror.ControllerResult result = action.apply(p);
                    // Only the success flag is checked here; on failure the command returns
                    // whatever failControllerResult returns, with the message in red.
                    if (!result.success) {
                        return AlexCommandRegistration.failControllerResult(
                                source, "Midnight Grove " + name + " failed",
                                result, ChatFormatting.RED);
                    }
                    // status(p) is called inside the supplier after action has already run, so the
                    // reply shows the state the action produced and not the state before it.
                    source.m_288197_(
                            () -> Component.m_237113_("Midnight Grove " + name + ": done. "
                                            + MidnightGroveMeetingController.status(p))
                                    .m_130940_(ChatFormatting.GREEN),
                            true);
                    return 1;
                });
    }

    // --- Structure throw ---

    static LiteralArgumentBuilder<CommandSourceStack> structureThrowCommand() {
        // Uses runDebug, so the reply on success is the fixed text "Structure throw started."
        return AlexCommandRegistration.adminPlayerTargetCommand("teststructurethrow",
                (source, target) -> runDebug(source, target, "Structure throw",
                        StructureThrowController::forceDebug));
    }

    /**
     * Goes through the same runDebug flow even though the controller method is trigger rather than
     * a debug-named one, giving "Twilight invitation started." on success.
     */
    static LiteralArgumentBuilder<CommandSourceStack> twilightInviteCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testtwilightinvite",
                (source, target) -> runDebug(source, target, "Twilight invitation",
                        TwilightInvitationController::trigger));
    }

    /**
     * Shared flow for one-shot scenes. It differs from midnightGroveBranch only in its success
     * text, which is "<name> started." with no status appended.
     */
    private static int runDebug(
            CommandSourceStack source,
            @Nullable ServerPlayer target,
            String name,
            java.util.function.Function<ServerPlayer, com.example.alexhorror.ControllerResult> action) {
        ServerPlayer p = AlexCommandRegistration.resolvePlayerTarget(source, target);
        if (p == null) {
            return 0;
        }
        com.example.alexhorror.ControllerResult result = action.apply(p);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, name + " failed", result,
                    ChatFormatting.RED);
        }
        // With name "Structure throw" this sends "Structure throw started." in green.
        source.m_288197_(() -> Component.m_237113_(name + " started.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    // --- Anomaly bridge (dark scene) ---

    static LiteralArgumentBuilder<CommandSourceStack> anomalyBridgeCommand() {
        // Eight executable paths: bare, player, radius, radius player, and the same four under the
        // force literal. radius defaults to 56 when absent, and force is true only on the force
        // branch. For example, "/testanomalybridge force 32 <player>" calls
        // testAnomalyBridge(source, 32, true, that player). The integer argument accepts only 4 to
        // 128, so a value such as 2 is rejected by the parser before the handler runs.
        return AlexCommandRegistration.adminCommand("testanomalybridge")
                .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, false, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, false,
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"), false, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"), false,
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("force")
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, true, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, true,
                                        EntityArgument.m_91474_(ctx, "player"))))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"), true, null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> testAnomalyBridge(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"), true,
                                                EntityArgument.m_91474_(ctx, "player"))))));
    }

    /**
     * Trigger with an optional player, plus status and stop literals. Neither status nor stop
     * takes a player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyRunWarningCommand() {
        return AlexCommandRegistration.adminCommand("testanomalyrunwarning")
                .executes(ctx -> testAnomalyRunWarning(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyRunWarning(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyRunWarningStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyRunWarningStop(ctx.getSource())));
    }

    /**
     * Same shape as the run warning command: optional player for the trigger, and player-less
     * status and stop.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyTreePeekCommand() {
        return AlexCommandRegistration.adminCommand("testanomalytreepeek")
                .executes(ctx -> testAnomalyTreePeek(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyTreePeek(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyTreePeekStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyTreePeekStop(ctx.getSource())));
    }

    /**
     * Same shape again, ending in the void stairway handlers.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyVoidStairwayCommand() {
        return AlexCommandRegistration.adminCommand("testanomalyvoidstairway")
                .executes(ctx -> testAnomalyVoidStairway(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyVoidStairway(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyVoidStairwayStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyVoidStairwayStop(ctx.getSource())));
    }

    /**
     * Same shape, except drag takes the place of stop. drag has no player argument, so it always
     * acts on the command's own player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> fromTheCavesBillySleepCommand() {
        return AlexCommandRegistration.adminCommand("testfromthecavesbillysleep")
                .executes(ctx -> testFromTheCavesBillySleep(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testFromTheCavesBillySleep(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> fromTheCavesBillySleepStatus(ctx.getSource())))
                .then(Commands.m_82127_("drag")
                        .executes(ctx -> testPaleDemonDrag(ctx.getSource())));
    }

    // --- Command implementations ---

    private static int testSpirits(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // The Whispering Spirits mod must be loaded
        if (!WhisperingSpiritsBridge.isWhisperingSpiritModPresent()) {
            // A missing mod is reported directly on the source instead of through
            // failControllerResult, and forceTrigger is never reached.
            source.m_81352_(Component.m_237113_("Whispering Spirits mod is not loaded!"));
            return 0;
        }

        // Reached only once the player is resolved and the mod check has passed.
        com.example.alexhorror.ControllerResult result = WhisperingSpiritsBridge.forceTrigger(player);
        if (result.success) {
            // The reply hedges about the area because the handler checks only result.success, not
            // the player's surroundings.
            source.m_288197_(() -> Component.m_237113_(
                    "Spirit circle triggered! (if you're in a valid open area)"), true);
            return 1;
        }

        // Uses the overload without a ChatFormatting argument, unlike the Leafless Grove handler
        // below.
        return AlexCommandRegistration.failControllerResult(
                source, "Spirit circle failed", result);
    }

    private static int testLeaflessGroveLightning(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // No mod-presence check here, unlike testSpirits. Any precondition is left to the
        // controller and comes back through result.
        com.example.alexhorror.ControllerResult result = LeaflessGroveLightningController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_(
                    "Leafless Grove lightning triggered! Treetops are being struck.")
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }

        // Passes ChatFormatting.RED, matching the green used for the success reply above.
        return AlexCommandRegistration.failControllerResult(
                source, "Leafless Grove lightning failed", result, ChatFormatting.RED);
    }

    private static int testAnomalyBridge(
            CommandSourceStack source,
            int radius,
            boolean force,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // radius is already 56 or a parsed value in 4 to 128, and force comes only from the force
        // literal.
        com.example.alexhorror.ControllerResult result =
                AnomalyBridge.debugTriggerNearPlayer(player, radius, force);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly dark scene failed", result);
        }

        // For the bare command this reads "Anomaly dark scene triggered (natural, radius=56)."
        source.m_288197_(() -> Component.m_237113_(
                "Anomaly dark scene triggered (" + (force ? "force" : "natural") + ", radius=" + radius + ")."), true);
        return 1;
    }

    private static int testAnomalyRunWarning(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // The scene is staged only for the resolved player. Any checks it makes are inside the
        // controller.
        com.example.alexhorror.ControllerResult result = AnomalyRunWarningController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Run Warning failed", result);
        }

        // The name comes from the resolved player, so it shows who was actually targeted even when
        // no player argument was typed.
        source.m_288197_(() -> Component.m_237113_(
                        "Anomaly Run Warning staged near " + player.m_6302_() + "."),
                true);
        return 1;
    }

    private static int anomalyRunWarningStatus(CommandSourceStack source) {
        // Needs no player and no ControllerResult, so this always returns 1.
        source.m_288197_(() -> Component.m_237113_(AnomalyRunWarningController.debugStatus()), false);
        return 1;
    }

    private static int anomalyRunWarningStop(CommandSourceStack source) {
        // stopAll receives source.m_81377_() rather than a player, which is why stop takes no
        // target.
        com.example.alexhorror.ControllerResult result = AnomalyRunWarningController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Run Warning stop failed", result);
        }

        // Sent only after stopAll reports success. A failed stop goes through failControllerResult
        // instead.
        source.m_288197_(() -> Component.m_237113_("Anomaly Run Warning scenes stopped."), true);
        return 1;
    }

    private static int testAnomalyTreePeek(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Same flow as the run warning trigger, with its own controller.
        com.example.alexhorror.ControllerResult result = AnomalyShadowTreePeekController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Shadow Tree Peek failed", result);
        }

        // Also names the resolved player, not the raw argument.
        source.m_288197_(() -> Component.m_237113_(
                        "Anomaly Shadow Tree Peek staged near " + player.m_6302_() + "."),
                true);
        return 1;
    }

    private static int anomalyTreePeekStatus(CommandSourceStack source) {
        // Like the run warning status, debugStatus here takes no argument, and the command always
        // returns 1.
        source.m_288197_(() -> Component.m_237113_(AnomalyShadowTreePeekController.debugStatus()), false);
        return 1;
    }

    private static int anomalyTreePeekStop(CommandSourceStack source) {
        // Stops through source.m_81377_(), so no player needs resolving.
        com.example.alexhorror.ControllerResult result = AnomalyShadowTreePeekController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Shadow Tree Peek stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Anomaly Shadow Tree Peek scenes stopped."), true);
        return 1;
    }

    private static int testAnomalyVoidStairway(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Same trigger flow as the other anomaly scenes.
        com.example.alexhorror.ControllerResult result = AnomalyVoidStairwayController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Void Stairway failed", result);
        }

        // Names the resolved player, as in the other staged replies.
        source.m_288197_(() -> Component.m_237113_(
                        "Anomaly Void Stairway staged near " + player.m_6302_() + "."),
                true);
        return 1;
    }

    private static int anomalyVoidStairwayStatus(CommandSourceStack source) {
        // Unlike the run warning and tree peek status calls, this debugStatus is given
        // source.m_81377_().
        source.m_288197_(() -> Component.m_237113_(
                AnomalyVoidStairwayController.debugStatus(source.m_81377_())), false);
        return 1;
    }

    private static int anomalyVoidStairwayStop(CommandSourceStack source) {
        // Same stop pattern as the other anomaly controllers.
        com.example.alexhorror.ControllerResult result = AnomalyVoidStairwayController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "Anomaly Void Stairway stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Anomaly Void Stairway scenes stopped."), true);
        return 1;
    }

    private static int testFromTheCavesBillySleep(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget
    ) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // The handler only arms the trigger and never checks whether the player is asleep, so the
        // reply below covers both outcomes.
        com.example.alexhorror.ControllerResult result =
                FromTheCavesBillySleepController.armDebugSleepTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                    source, "From the Caves Billy sleep event failed", result);
        }

        // Fixed wording that covers both the armed and the already-sleeping case, since result
        // does not tell the handler which one happened.
        source.m_288197_(() -> Component.m_237113_(
                        "From the Caves Billy sleep event armed for "
                                + player.m_6302_()
                                + ". If already sleeping, it started immediately."),
                true);
        return 1;
    }

    private static int testPaleDemonDrag(CommandSourceStack source) {
        // Uses requirePlayer instead of resolvePlayerTarget because the drag branch has no target
        // argument. A null result still ends the command with 0.
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // Calls the drag directly rather than arming it.
        com.example.alexhorror.ControllerResult result = FromTheCavesBillySleepController.forcePaleDemonDrag(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Pale Demon drag failed", result);
        }
        // The text is fixed and is sent only when result.success is true.
        source.m_288197_(() -> Component.m_237113_("The Pale Demon grabbed "
                + player.m_6302_()), true);
        return 1;
    }

    private static int fromTheCavesBillySleepStatus(CommandSourceStack source) {
        // Takes the same source.m_81377_() argument as the void stairway status, and always
        // returns 1.
        source.m_288197_(() ->
                Component.m_237113_(FromTheCavesBillySleepController.debugStatus(source.m_81377_())), false);
        return 1;
    }
}
