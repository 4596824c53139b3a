/*
 * Builds the Brigadier trees for the voice features: testvoiceecho, a top-level command with one
 * optional player argument, and the "voice" branch, which is returned unattached so that another
 * command can mount it (the config tests reach it as /alexdirector voice). Every executor returns
 * 1 when it reports success and 0 after sending an error to the source. The voice subcommands
 * forward to static methods of VoiceAssemblyAiTranscriptionService, and they read its status line
 * back for the reply. No state is held here.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.VoiceChatCompat;
import com.example.alexhorror.VoiceEchoController;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The voice commands: the voice echo test and the voice branch of the director command. */
public final class VoiceCommands {
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private VoiceCommands() {
    }

    /** /testvoiceecho [player]: Alex plays back the player's own voice. */
    public static LiteralArgumentBuilder<CommandSourceStack> testVoiceEchoCommand() {
        // The bare form passes a null target, which makes testVoiceEcho fall back to the player
        // who ran the command. The player form passes the resolved entity. Both forms sit behind
        // the same requires check.
        return Commands.m_82127_("testvoiceecho")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> testVoiceEcho(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testVoiceEcho(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    /** voice [status|on|off|key &lt;key&gt;|clearkey|run]: the transcription service. */
    public static LiteralArgumentBuilder<CommandSourceStack> alexVoiceBranch() {
        // A bare "voice" runs the same status report as "voice status". Because the key argument
        // uses StringArgumentType.word(), only an unquoted single token parses, so a key
        // containing spaces or other characters outside Brigadier's unquoted set is rejected
        // before this code runs.
        return Commands.m_82127_("voice")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("on").executes(ctx -> setEnabled(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> setEnabled(ctx.getSource(), false)))
                .then(Commands.m_82127_("key")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .executes(ctx -> {
                                    VoiceAssemblyAiTranscriptionService.setApiKey(StringArgumentType.getString(ctx, "key"));
                                    return reply(ctx.getSource(), "AssemblyAI key set for this session.");
                                })))
                .then(Commands.m_82127_("clearkey").executes(ctx -> {
                    VoiceAssemblyAiTranscriptionService.clearApiKey();
                    return reply(ctx.getSource(), "AssemblyAI session key cleared.");
                }))
                .then(Commands.m_82127_("run").executes(ctx -> {
                    // The status line is read only after runCycleNow returns, so the reply
                    // describes the service as it stands after the call.
                    VoiceAssemblyAiTranscriptionService.runCycleNow();
                    return reply(ctx.getSource(), "Transcription cycle run: " + VoiceAssemblyAiTranscriptionService.getStatusLine());
                }));
    }

    /**
     * The target falls back to the source's player, which is null when the command comes from the
     * console or a command block with no target given. That null check comes before the install
     * check, so such a source gets "A player target is required." even when Simple Voice Chat is
     * absent.
     */
    private static int testVoiceEcho(CommandSourceStack source, @Nullable ServerPlayer target) {
        ServerPlayer player = target != null ? target : source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("A player target is required."));
            return 0;
        }
        if (!VoiceChatCompat.isVoiceChatInstalled()) {
            source.m_81352_(Component.m_237113_("Simple Voice Chat is not installed!"));
            return 0;
        }
        // ControllerResult carries a success flag and a reason. The reason is printed as it is on
        // failure, which lets the tests match text such as INVALID_SPAWN.
        ControllerResult result = VoiceEchoController.forceTrigger(player);
        if (!result.success) {
            source.m_81352_(Component.m_237113_("Voice echo failed: " + result.reason));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Voice echo triggered for " + player.m_6302_() + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // The API key is resolved for the caller's UUID, or for null when no player ran the
        // command. keyForYou is true only for a non-null, non-blank key, so an override set to ""
        // reports false, as ConfigTest checks.
        String key = VoiceAssemblyAiTranscriptionService.resolveApiKeyForVoiceService(player == null ? null : player.m_20148_());
        return reply(source, "[Voice] voiceChatInstalled=" + VoiceChatCompat.isVoiceChatInstalled()
                + ", keyForYou=" + (key != null && !key.isBlank()) + ", "
                + VoiceAssemblyAiTranscriptionService.getStatusLine());
    }

    /**
     * The reply is sent and 1 is returned whatever setEnabled does; nothing here checks whether
     * the state actually changed.
     */
    private static int setEnabled(CommandSourceStack source, boolean enabled) {
        VoiceAssemblyAiTranscriptionService.setEnabled(enabled);
        return reply(source, "Voice transcription " + (enabled ? "enabled." : "disabled."));
    }

    /**
     * reply returns 1 so that executor lambdas can return it directly as a success result. Unlike
     * the echo confirmation, it passes false as the second argument.
     */
    private static int reply(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }
}
