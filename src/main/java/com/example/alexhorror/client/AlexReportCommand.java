/*
 * Registers a client command which, with or without free text, sends a report built from the end
 * of logs/latest.log. deliver builds a JSON body on a pool thread with the mod id, the redacted
 * description and the redacted log. It posts the body asynchronously and turns a 2xx JSON answer
 * into a Delivery. send turns the result into chat feedback on the client thread and shows the
 * returned URL when the receiver did not pass the report on. redact replaces dotted four-number
 * groups and the machine's names before anything is posted.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * /alexreport [words]: sends the game log, with what the player wrote, to the
 * developer. {@link #deliver} is the way every report leaves the game.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexReportCommand {
    private static final String DEFAULT_REPORT_URL = "https://mods.example/the-other-alex/report";
    /**
     * At most the last 5,000 lines of the log are sent.
     */
    private static final int LOG_TAIL_LINES = 5_000;
    /**
     * One client is shared by every report; only the connect step has a 10-second limit here, and
     * the 30-second limit is set on each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Either the developer has the report, or it was stored and {@code url} must be passed on by hand. */
    public record Delivery(boolean sentToDeveloper, String url) {
    }

    private AlexReportCommand() {
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // With no argument the message is empty; greedyString takes the rest of the line, spaces
        // included.
        event.getDispatcher().register(Commands.m_82127_("alexreport")
                .executes(ctx -> send(ctx.getSource(), ""))
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> send(ctx.getSource(), StringArgumentType.getString(ctx, "message")))));
    }

    private static int send(CommandSourceStack source, String message) {
        // This first line of feedback is shown right away; the result arrives later on another
        // thread.
        source.m_288197_(() -> Component.m_237113_("Sending the report..."), false);
        // A blank message becomes a fixed description, so the receiver never gets an empty one.
        String description = message.isBlank() ? "Report sent with /alexreport" : message;
        deliver(AlexReportCommand::gameLog, description)
                .whenComplete((delivery, error) -> Minecraft.m_91087_().execute(() -> {
                    if (error != null) {
                        AlexHorrorMod.LOGGER.warn("[AlexReport] send failed error={}", error.toString());
                        source.m_81352_(Component.m_237113_("Couldn't send the report. Please send logs/latest.log to the developer."));
                    } else if (delivery.sentToDeveloper()) {
                        source.m_288197_(() -> Component.m_237113_("Report sent to the developer. Thanks!"), false);
                    } else {
                        Minecraft.m_91087_().f_91068_.m_90911_(delivery.url());
                        source.m_288197_(() -> Component.m_237113_(
                                "Report uploaded. Send this link to the developer (copied): " + delivery.url()), false);
                    }
                }));
        // Returns 1 at once as the command result, long before delivery finishes.
        return 1;
    }

    /**
     * Posts the report, with IP addresses and the computer's name taken out,
     * to the report receiver. The text is made off the game thread.
     */
    public static CompletableFuture<Delivery> deliver(Supplier<String> reportText, String description) {
        // supplyAsync with no executor runs on the common ForkJoinPool; both reading the log
        // through reportText and redacting happen there.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("mod", AlexHorrorMod.MODID);
            body.addProperty("description", redact(description));
            body.addProperty("report", redact(reportText.get()));
            return HttpRequest.newBuilder(URI.create(reportUrl()))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        }).thenCompose(request -> HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)))
                .thenApply(response -> {
                    // Any status outside 200–299 becomes an exception, which fails the future and
                    // reaches send as error.
                    if (response.statusCode() / 100 != 2) {
                        throw new IllegalStateException("report receiver answered " + response.statusCode());
                    }
                    // A body that is not a JSON object also fails the future. A missing
                    // sentToDeveloper counts as false and a missing url as empty, so an answer of
                    // {} shows an upload with an empty link.
                    JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
                    return new Delivery(answer.has("sentToDeveloper") && answer.get("sentToDeveloper").getAsBoolean(),
                            answer.has("url") ? answer.get("url").getAsString() : "");
                });
    }

    /** The report receiver; the system property alexhorror.reportUrl points reports elsewhere. */
    private static String reportUrl() {
        return System.getProperty("alexhorror.reportUrl", DEFAULT_REPORT_URL);
    }

    static String redact(String text) {
        String out = text.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "[ip]");
        for (String name : computerNames()) {
            // Names of one character or fewer are skipped, so a one-letter name cannot turn every
            // such letter in the log into [computer].
            if (name != null && name.length() > 1) {
                out = out.replace(name, "[computer]");
            }
        }
        return out;
    }

    private static List<String> computerNames() {
        String host;
        try {
            // If the lookup fails, host stays null, and redact skips null names.
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = null;
        }
        // Either environment variable may be unset and so null; Arrays.asList accepts nulls. Each
        // redact call repeats these lookups.
        return Arrays.asList(System.getenv("COMPUTERNAME"), System.getenv("HOSTNAME"), host);
    }

    /** The last lines of this session's log. */
    private static String gameLog() {
        Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("latest.log");
        try {
            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            return "--- " + log.getFileName() + " ---\n"
                    + String.join("\n", lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size()));
        } catch (IOException e) {
            // A read failure becomes the report text itself, so a report is still sent, just
            // without the log.
            return "--- No game log could be read: " + e + " ---";
        }
    }
}
