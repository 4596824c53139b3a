/*
 * Finds the newest crash file from an earlier launch and offers a screen that sends it, together
 * with the end of the previous session's log. newestCrashSince scans the game-written txt reports
 * in crash-reports and the hs_err_pid logs in the game directory, keeping only those modified
 * after a given millisecond time. readMarker and writeMarker keep such a time in a file as a
 * decimal string, and any read failure counts as zero. Prompt keeps the game directory and crash
 * path, and builds the report text with reportText only when its send button hands a supplier to
 * AlexReportCommand.deliver; it then shows the outcome as a coloured status line.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Offers to send the crash report of the previous launch to the mod's
 * developer. Crash detection is currently switched off (see ENABLED).
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrashReportOffer {

    // Crash detection and the crash report prompt are switched off.
    private static final boolean ENABLED = false;

    // File that stores the time of the last crash check.
    private static final String MARKER_FILE = "alexhorror-crash-check.txt";

    // How much of the previous session's log gets shipped with the report. The
    // run-up to the crash is the part that diagnoses it. Line-count tail, so the
    // slice lands on a clean line boundary instead of cutting mid-character the
    // way a byte tail would.
    private static final int LOG_TAIL_LINES = 5_000;

    private static boolean checkedThisLaunch;

    private CrashReportOffer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
    }

    /**
     * The newest crash file written after {@code sinceMs} - both report kinds,
     * the game-written txt and a native-code hs_err_pid log. Pure, independent
     * of the client classes.
     */
    static Optional<Path> newestCrashSince(Path game, long sinceMs) {
        // Both listings are closed by try-with-resources because Files.list keeps a directory
        // handle open. A missing folder gives an empty stream, so a game with no crashes yields
        // Optional.empty.
        try (Stream<Path> reports = listOrEmpty(game.resolve("crash-reports"));
             Stream<Path> javaCrashes = listOrEmpty(game)) {
            // The time test is strict, and unreadable files count as time 0. With sinceMs 0,
            // meaning no marker, every readable crash file qualifies and the newest one wins.
            return Stream.concat(
                    reports.filter(p -> p.getFileName().toString().endsWith(".txt")),
                    javaCrashes.filter(p -> p.getFileName().toString().matches("hs_err_pid\\d+\\.log")))
                    .filter(p -> modified(p) > sinceMs)
                    .max(Comparator.comparingLong(CrashReportOffer::modified));
        }
    }

    /** The last lines of the previous launch's log, then the crash file itself. */
    private static String reportText(Path game, Path crash) {
        StringBuilder text = new StringBuilder();
        // Closing this listing releases the logs directory handle; the chosen path is still usable
        // after the stream closes.
        try (Stream<Path> logs = listOrEmpty(game.resolve("logs"))) {
            // The newest compressed log is the just-crashed session; latest.log at
            // this point is the restart's, which has nothing useful yet.
            Optional<Path> previousLog = logs
                    .filter(p -> p.getFileName().toString().endsWith(".log.gz"))
                    .max(Comparator.comparingLong(CrashReportOffer::modified));
            // With no .log.gz present, the report holds only the crash file.
            if (previousLog.isPresent()) {
                try (InputStream in = new GZIPInputStream(Files.newInputStream(previousLog.get()))) {
                    // The whole decompressed log is read into memory before slicing. A limit of -1
                    // keeps trailing empty strings, so a final newline counts as one element.
                    // Example: 12,000 lines plus a final newline give length 12,001, and the slice
                    // starts at 7,001. A 300-line log starts at 0 because of Math.max.
                    String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
                    String tail = String.join("\n", Arrays.copyOfRange(lines,
                            Math.max(0, lines.length - LOG_TAIL_LINES), lines.length));
                    text.append("--- End of the game log before the crash (")
                            .append(previousLog.get().getFileName()).append(") ---\n")
                            .append(tail).append("\n\n");
                } catch (IOException e) {
                    // A missing log should not cost the crash report itself.
                    text.append("--- Could not read the previous game log: ").append(e).append(" ---\n\n");
                }
            }
        }
        // Unlike the log, an unreadable crash file aborts the whole report with an unchecked
        // exception out of the supplier.
        try {
            text.append("--- Crash file: ").append(crash.getFileName()).append(" ---\n")
                    .append(new String(Files.readAllBytes(crash), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("could not read " + crash.getFileName(), e);
        }
        return text.toString();
    }

    /**
     * The caller must close the returned stream. A listing IOException is swallowed and turned
     * into no entries.
     */
    private static Stream<Path> listOrEmpty(Path dir) {
        try {
            return Files.isDirectory(dir) ? Files.list(dir) : Stream.empty();
        } catch (IOException e) {
            return Stream.empty();
        }
    }

    /**
     * Returning 0 keeps an unreadable file below any positive threshold in both the crash and log
     * selection.
     */
    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Catching Exception also covers a missing file and NumberFormatException. strip() lets a
     * trailing newline in the stored text still parse.
     */
    private static long readMarker(Path marker) {
        try {
            return Long.parseLong(Files.readString(marker, StandardCharsets.UTF_8).strip());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The parent directory is created first so the first write can succeed. A failure is only
     * logged, so the caller goes on as if the time were saved.
     */
    private static void writeMarker(Path marker, long nowMs) {
        try {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, Long.toString(nowMs), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("[CrashReportOffer] could not save {}", marker, e);
        }
    }

    private static final class Prompt extends Screen {
        private static final Component MESSAGE = Component.m_237113_(
                "Want to send the crash report to the developer of The Other Alex? "
                        + "It helps get problems fixed fast. IP addresses and your computer's name "
                        + "are removed. It's fine to send it even if another mod caused the crash.");

        /**
         * Restored by m_7379_, which both buttons reach when closing.
         */
        private final Screen previous;
        private final Path game;
        private final Path crash;
        /**
         * Both buttons are kept in fields so send() can disable one and relabel the other.
         */
        private Button send;
        private Button close;
        private String status = "";
        private int statusColor = 0xFFA0A0A0;

        Prompt(Screen previous, Path game, Path crash) {
            super(Component.m_237113_("Your game crashed last time"));
            this.previous = previous;
            this.game = game;
            this.crash = crash;
        }

        @Override
        protected void m_7856_() {
            // Each button is 110 wide, with 4 pixels between it and the centre. Example: with
            // f_96543_ at 400, send starts at x 86 and close at x 204.
            int half = 110;
            int y = this.f_96544_ / 2 + 30;
            this.send = this.m_142416_(Button.m_253074_(Component.m_237113_("Send report"), b -> send())
                    .m_252987_(this.f_96543_ / 2 - half - 4, y, half, 20).m_253136_());
            // Declining and closing are the same button.
            this.close = this.m_142416_(Button.m_253074_(Component.m_237113_("Don't send"), b -> m_7379_())
                    .m_252987_(this.f_96543_ / 2 + 4, y, half, 20).m_253136_());
        }

        private void send() {
            // One send per prompt.
            this.send.f_93623_ = false;
            // The same button still closes the screen, but after a send there is nothing left to
            // decline.
            this.close.m_93666_(Component.m_237113_("Close"));
            this.status = "Sending...";
            this.statusColor = 0xFFFFDD55;
            // The report text is passed as a supplier, so the log and crash file are read only
            // when deliver runs it. The completion is handed to the client's executor before
            // status and statusColor change.
            AlexReportCommand.deliver(() -> reportText(game, crash),
                    "Crash on the previous launch (" + crash.getFileName() + ")")
                    .whenComplete((delivery, error) -> Minecraft.m_91087_().execute(() -> {
                        // There are three outcomes: a failure points the player to the crash file,
                        // a direct send thanks them, and any other delivery shows its URL.
                        if (error != null) {
                            AlexHorrorMod.LOGGER.warn("[CrashReportOffer] send failed error={}", error.toString());
                            this.status = "Couldn't send it. Please send the file "
                                    + crash.getFileName() + " to the developer.";
                            this.statusColor = 0xFFFF5555;
                        } else if (delivery.sentToDeveloper()) {
                            this.status = "Sent to the developer. Thanks!";
                            this.statusColor = 0xFF55FF55;
                        } else {
                            // The link is also written into the status text so it stays visible
                            // even if the player missed it.
                            Minecraft.m_91087_().f_91068_.m_90911_(delivery.url());
                            this.status = "Uploaded. Send this link to the developer (copied): "
                                    + delivery.url();
                            this.statusColor = 0xFF55FF55;
                        }
                    }));
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            m_280273_(graphics);
            // The wrap width is capped at 360 with a 20-pixel margin on each side. Example:
            // f_96543_ of 300 gives 260.
            int width = Math.min(360, this.f_96543_ - 40);
            int y = this.f_96544_ / 2 - 50;
            // The title sits 50 above the middle, and message lines follow 18 below it at 11-pixel
            // spacing.
            graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y, 0xFFFF6A6A);
            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(MESSAGE, width);
            for (int i = 0; i < lines.size(); i++) {
                graphics.m_280364_(this.f_96547_, lines.get(i), this.f_96543_ / 2, y + 18 + i * 11, 0xFFE6E0E0);
            }
            // Status is rewrapped every frame, so text set by send() shows on the next draw. It
            // starts 28 below the buttons' top, leaving 8 pixels under the 20-tall buttons.
            List<FormattedCharSequence> statusLines = this.f_96547_.m_92923_(Component.m_237113_(this.status), width);
            for (int i = 0; i < statusLines.size(); i++) {
                graphics.m_280364_(this.f_96547_, statusLines.get(i), this.f_96543_ / 2,
                        this.f_96544_ / 2 + 58 + i * 11, this.statusColor);
            }
            // Called last so the buttons draw over the text.
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_7379_() {
            this.f_96541_.m_91152_(this.previous);
        }
    }
}
