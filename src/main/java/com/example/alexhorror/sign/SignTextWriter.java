/*
 * Puts text on the front of a sign, with every path building four line components and ending in
 * write. Some paths go through setLinesAndSync (BLACK dye, m_276887_ false). Others go through
 * setPlainLinesWithGlowAndSync (WHITE dye, m_276887_ true). The colour helpers style parts of a
 * line with colored before passing them to setLinesAndSync.
 */
package com.example.alexhorror.sign;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/** Writes text on the front of a sign and sends the sign to the players who can see it. */
public final class SignTextWriter {

    private static final int LINES = 4;

    private SignTextWriter() {
    }

    /** Up to four lines as given, dark text. */
    public static void setLinesAndSync(Level level, BlockPos pos, BlockState state, SignBlockEntity sign,
                                       Component... lines) {
        SignText text = new SignText().m_276895_(DyeColor.BLACK).m_276887_(false);
        for (int i = 0; i < LINES; i++) {
            // All four lines are always set: extra components are ignored, and missing or null
            // ones become Component.m_237119_().
            text = text.m_276913_(i, i < lines.length && lines[i] != null ? lines[i] : Component.m_237119_());
        }
        write(level, pos, state, sign, text);
    }

    /** Wrapped lines, glowing white. */
    static void setPlainLinesWithGlowAndSync(Level level, BlockPos pos, BlockState state, SignBlockEntity sign,
                                             List<String> lines) {
        SignText text = new SignText().m_276895_(DyeColor.WHITE).m_276887_(true);
        for (int i = 0; i < LINES; i++) {
            // Entries past the fourth are dropped, and missing ones are written as empty literals.
            text = text.m_276913_(i, Component.m_237113_(i < lines.size() ? lines.get(i) : ""));
        }
        write(level, pos, state, sign, text);
    }

    /** Wrapped lines where every occurrence of the token is drawn in its colour. */
    static void setLinesWithColoredTokenAndSync(Level level, BlockPos pos, BlockState state, SignBlockEntity sign,
                                                List<String> lines, String token, int tokenColor) {
        // Only the first four lines become components.
        Component[] components = new Component[Math.min(LINES, lines.size())];
        for (int i = 0; i < components.length; i++) {
            String line = lines.get(i);
            MutableComponent component = Component.m_237119_();
            int from = 0;
            // Matches are found left to right without overlap, resuming after each one. For "run
            // ALEX run" with token "ALEX", the parts are "run ", the coloured "ALEX", then " run".
            // An empty token is never searched, so the line stays plain.
            for (int at = token.isEmpty() ? -1 : line.indexOf(token); at >= 0; at = line.indexOf(token, from)) {
                component.m_7220_(Component.m_237113_(line.substring(from, at))).m_7220_(colored(token, tokenColor));
                from = at + token.length();
            }
            components[i] = component.m_7220_(Component.m_237113_(line.substring(from)));
        }
        setLinesAndSync(level, pos, state, sign, components);
    }

    /** One line in two colours, e.g. a red first word. */
    static void setTwoColorLineAndSync(Level level, BlockPos pos, BlockState state, SignBlockEntity sign,
                                       String first, int firstColor, String second, int secondColor) {
        // The first line is left blank and both coloured parts share the second line; lines three
        // and four are blank too.
        setLinesAndSync(level, pos, state, sign, Component.m_237119_(),
                Component.m_237119_().m_7220_(colored(first, firstColor)).m_7220_(colored(second, secondColor)));
    }

    /** The text wrapped over the sign in one colour. */
    static void setColoredSingleLineAndSync(Level level, BlockPos pos, BlockState state, SignBlockEntity sign,
                                            String text, int color) {
        // Wraps at 15 characters over at most four lines, so text longer than that is cut after
        // the fourth line.
        List<String> lines = SignTextLayout.wrapLines(text, 15, LINES);
        Component[] components = new Component[lines.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] = colored(lines.get(i), color);
        }
        setLinesAndSync(level, pos, state, sign, components);
    }

    private static MutableComponent colored(String text, int rgb) {
        // The given colour int is applied through the style on a literal of the text.
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    private static void write(Level level, BlockPos pos, BlockState state, SignBlockEntity sign, SignText text) {
        // The sign holds the new text before m_6596_ and the level call with flag 3 run.
        sign.m_276956_(text, true);
        sign.m_6596_();
        level.m_7260_(pos, state, state, 3);
    }
}
