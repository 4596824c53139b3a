/*
 * Splits sign text into at most maxLines lines of at most maxChars characters, wrapping each
 * explicit paragraph on its own.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;

/** Lays sign text out in lines: explicit line breaks are kept, words wrap, over-long words are cut. */
final class SignTextLayout {

    private SignTextLayout() {
    }

    static List<String> wrapLines(String text, int maxChars, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        for (String paragraph : text.split("\\R")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                // An over-long word is cut into maxChars pieces after the current line is flushed.
                // With maxChars 15, "a abcdefghijklmnopqrst" gives "a", then "abcdefghijklmno",
                // then "pqrst" starts the next line. maxChars must be at least 1, or this loop
                // never shortens the word.
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                // A blank paragraph splits into one empty word and produces no line.
                if (word.isEmpty()) {
                    continue;
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }
        // Lines past maxLines are dropped, not merged.
        return lines.size() > maxLines ? new ArrayList<>(lines.subList(0, maxLines)) : lines;
    }
}
