/*
 * Builds the Brigadier command trees for signs and for Alex's chat memory and language-model keys,
 * handing each action to SignController and using AlexCommandRegistration builders for the command
 * roots and player targets. Each executor returns 1 on success and 0 when no player could be
 * resolved, the sign type is unknown or no sign was placed, and reports the outcome to the command
 * source. Keys are passed straight to SignController, either per player by UUID or as one shared
 * key.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.commands.AlexCommandRegistration;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The sign commands: the sign test, Alex's chat memory, and the Groq key for her replies. */
public final class SignCommands {
    private SignCommands() {
    }

    /** testsign [player] (the director's sign path) | type &lt;type&gt; [player] (a sign of that type behind them). */
    public static LiteralArgumentBuilder<CommandSourceStack> testSignCommand() {
        // The base testsign behaviour comes from controllerTestCommand with forceTrigger; the
        // added type branch takes one word and an optional player, both paths ending in spawnType,
        // with a null target when no player is given.
        return AlexCommandRegistration.controllerTestCommand("testsign", "Sign",
                        SignController::forceTrigger, "Alex left a sign for %s.")
                .then(Commands.m_82127_("type")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(ctx -> spawnType(ctx.getSource(), StringArgumentType.getString(ctx, "type"), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> spawnType(ctx.getSource(), StringArgumentType.getString(ctx, "type"),
                                                EntityArgument.m_91474_(ctx, "player"))))));
    }

    /** clearchat [player]: Alex forgets what the player said to her. */
    public static LiteralArgumentBuilder<CommandSourceStack> clearChatCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("clearchat", (source, target) -> {
            // A null from resolvePlayerTarget ends the command with result 0.
            ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, target);
            if (player == null) {
                return 0;
            }
            // The count is read before clearing, since afterwards it would no longer reflect what
            // was forgotten.
            int size = SignController.getChatHistorySize(player);
            SignController.clearChatHistory(player);
            source.m_288197_(() -> Component.m_237113_("Alex forgot " + size + " chat message(s) from "
                    + player.m_6302_() + "."), true);
            return 1;
        });
    }

    /** chatinfo [player]: how much Alex remembers of the player's chat, and how she is listening. */
    public static LiteralArgumentBuilder<CommandSourceStack> chatInfoCommand() {
        // The status text joins the remembered message count with getListeningDebugStatus for the
        // same player.
        return AlexCommandRegistration.playerStatusCommand("chatinfo", "Alex chat", player ->
                player.m_6302_() + ": " + SignController.getChatHistorySize(player) + " message(s) remembered, "
                        + SignController.getListeningDebugStatus(player));
    }

    /**
     * alexllm [status] | key &lt;key&gt; | clearkey (the player's own Groq key for this session)
     * | serverkey &lt;key&gt; | clearserverkey (operators: the key shared by everyone, for this session).
     */
    public static LiteralArgumentBuilder<CommandSourceStack> alexLlmCommand() {
        // Running alexllm with no argument and alexllm status both show the same status line.
        return AlexCommandRegistration.publicCommand("alexllm")
                .executes(ctx -> llmStatus(ctx.getSource()))
                .then(Commands.m_82127_("status").executes(ctx -> llmStatus(ctx.getSource())))
                .then(Commands.m_82127_("key")
                        .then(Commands.m_82129_("key", StringArgumentType.word()).executes(ctx -> {
                            // requirePlayer yields null for a source it cannot treat as a player,
                            // and the key is then not stored.
                            ServerPlayer player = AlexCommandRegistration.requirePlayer(ctx.getSource());
                            if (player == null) {
                                return 0;
                            }
                            // The key must be a single unquoted word, since
                            // StringArgumentType.word() stops at characters outside letters,
                            // digits and _ - . +; it is stored under the player's UUID.
                            SignController.setTemporaryGroqApiKey(player.m_20148_(), StringArgumentType.getString(ctx, "key"));
                            return reply(ctx.getSource(), "Your Groq key is set for this session.");
                        })))
                .then(Commands.m_82127_("clearkey").executes(ctx -> {
                    ServerPlayer player = AlexCommandRegistration.requirePlayer(ctx.getSource());
                    if (player == null) {
                        return 0;
                    }
                    SignController.clearTemporaryGroqApiKey(player.m_20148_());
                    return reply(ctx.getSource(), "Your Groq key is cleared.");
                }))
                .then(AlexCommandRegistration.adminCommand("serverkey")
                        .then(Commands.m_82129_("key", StringArgumentType.word()).executes(ctx -> {
                            // serverkey and clearserverkey use the SignController overloads
                            // without a player id, which act on the one shared key.
                            SignController.setTemporaryGroqApiKey(StringArgumentType.getString(ctx, "key"));
                            return reply(ctx.getSource(), "Shared Groq key set for this session.");
                        })))
                .then(AlexCommandRegistration.adminCommand("clearserverkey").executes(ctx -> {
                    SignController.clearTemporaryGroqApiKey();
                    return reply(ctx.getSource(), "Shared Groq key cleared.");
                }));
    }

    private static int spawnType(CommandSourceStack source, String typeName, @Nullable ServerPlayer target) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, target);
        if (player == null) {
            return 0;
        }
        SignController.SignType type;
        try {
            // Type names match case-insensitively, so "fixed_message" becomes FIXED_MESSAGE; an
            // unknown name lists every type in lower case.
            type = SignController.SignType.valueOf(typeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Unknown sign type '" + typeName + "'. Types: "
                    + Arrays.toString(SignController.SignType.values()).toLowerCase(Locale.ROOT)));
            return 0;
        }
        // forceSpawnSign reporting false is turned into an error and result 0.
        if (!SignController.forceSpawnSign(player, type)) {
            source.m_81352_(Component.m_237113_("No " + type.name().toLowerCase(Locale.ROOT)
                    + " sign could be placed behind " + player.m_6302_() + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("A " + type.name().toLowerCase(Locale.ROOT)
                + " sign stands behind " + player.m_6302_() + "."), true);
        return 1;
    }

    private static int llmStatus(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // A source with no player gets only the shared status line, without the per-player key
        // state.
        String yours = player == null ? "" : "key for you=" + (SignController.hasGroqApiKeyConfigured(player) ? "set" : "missing") + ", ";
        return reply(source, "[Alex LLM] " + yours + SignController.getLlmStatusLine());
    }

    private static int reply(CommandSourceStack source, String message) {
        // Passes false for every status reply, unlike the clearchat and spawnType messages, which
        // pass true.
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }
}
