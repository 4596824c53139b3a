package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** The shared pieces of the mod's commands: command roots, player targets, failure replies, registration. */
public final class AlexCommandRegistration {
    /** Permission level of the admin commands (the level of /gamemode and the other cheat commands). */
    private static final int ADMIN_PERMISSION = 2;

    /** What a player-target command does: target is the named player, or null when none was named. */
    @FunctionalInterface
    public interface PlayerTargetAction {
        /**
         * May throw, so errors from resolving the player argument reach the command source.
         */
        int run(CommandSourceStack source, @Nullable ServerPlayer target) throws CommandSyntaxException;
    }

    private AlexCommandRegistration() {
    }

    /** A command anyone may run. */
    public static LiteralArgumentBuilder<CommandSourceStack> publicCommand(String name) {
        // No requirement is attached, so every source may run it.
        return Commands.m_82127_(name);
    }

    /** A command only operators may run. */
    public static LiteralArgumentBuilder<CommandSourceStack> adminCommand(String name) {
        // Sources below level 2 can neither see nor run the command or anything under it.
        return Commands.m_82127_(name).requires(source -> source.m_6761_(ADMIN_PERMISSION));
    }

    /** An operator command with an optional target player: "name" or "name &lt;player&gt;". */
    public static LiteralArgumentBuilder<CommandSourceStack> adminPlayerTargetCommand(String name, PlayerTargetAction action) {
        // The bare form passes null; the player form passes whatever the player argument resolves
        // to.
        return adminCommand(name)
                .executes(ctx -> action.run(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> action.run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    /** The player running the command; tells the source and returns null when it is not a player. */
    @Nullable
    public static ServerPlayer requirePlayer(CommandSourceStack source) {
        // Callers return 0 on null; the message has already been sent.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("This command must be run by a player."));
        }
        return player;
    }

    /** The named player, else the player running the command; tells the source and returns null when neither. */
    @Nullable
    public static ServerPlayer resolvePlayerTarget(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        // A named player always wins over the player running the command.
        if (explicitTarget != null) {
            return explicitTarget;
        }
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("No target player: name one, or run this command as a player."));
        }
        return player;
    }

    /** Tells the source that the controller failed, with its reason; returns 0 (the command failed). */
    public static int failControllerResult(CommandSourceStack source, String message, ControllerResult result) {
        // Example: message "Cave crying failed" and reason X give "Cave crying failed: X".
        source.m_81352_(Component.m_237113_(message + ": " + result.reason));
        return 0;
    }

    public static int failControllerResult(CommandSourceStack source, String message, ControllerResult result,
                                           ChatFormatting color) {
        // The same reply as above, drawn in the given color.
        source.m_81352_(Component.m_237113_(message + ": " + result.reason).m_130940_(color));
        return 0;
    }

    /**
     * An operator command "name [player]" that runs a controller on the target and says in chat what happened:
     * done (with %s for the player's name) on success, "event failed: REASON" otherwise.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> controllerTestCommand(
            String name, String event, Function<ServerPlayer, ControllerResult> action, String done) {
        // Every test command shares this shape, so the optional player and the level-2 check come
        // from adminPlayerTargetCommand.
        return adminPlayerTargetCommand(name, (source, target) -> {
            ServerPlayer player = resolvePlayerTarget(source, target);
            if (player == null) {
                return 0;
            }
            ControllerResult result = action.apply(player);
            // Example: event "Behind you" with reason X gives the red line "Behind you failed: X".
            if (!result.success) {
                return failControllerResult(source, event + " failed", result, ChatFormatting.RED);
            }
            // done is a format string: "Alex is behind %s." for a player named P reads "Alex is
            // behind P."
            source.m_288197_(() -> Component.m_237113_(String.format(done, player.m_6302_()))
                    .m_130940_(ChatFormatting.GREEN), true);
            // 1 tells Brigadier that the command succeeded; every failure path returns 0.
            return 1;
        });
    }

    /** An operator command "name [player]" that prints "[label] " and the controller's status line for the target. */
    public static LiteralArgumentBuilder<CommandSourceStack> playerStatusCommand(
            String name, String label, Function<ServerPlayer, String> status) {
        return adminPlayerTargetCommand(name, (source, target) -> {
            ServerPlayer player = resolvePlayerTarget(source, target);
            if (player == null) {
                return 0;
            }
            // Example: label "Director" gives "[Director] " followed by the status line.
            source.m_288197_(() -> Component.m_237113_("[" + label + "] " + status.apply(player)), false);
            return 1;
        });
    }

    /** Registers every command root on the event's dispatcher. */
    @SafeVarargs
    public static void registerAll(RegisterCommandsEvent event, LiteralArgumentBuilder<CommandSourceStack>... commands) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Roots are registered in argument order.
        for (LiteralArgumentBuilder<CommandSourceStack> command : commands) {
            dispatcher.register(command);
        }
    }
}
