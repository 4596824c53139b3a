package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;

/** The voice pipeline's log: step-by-step traces at debug level, problems as warnings. */
public final class VoiceDebug {
    private VoiceDebug() {
    }

    public static void log(String format, Object... args) {
        // The prefix is joined to the format string, so its {} placeholders still line up with
        // args.
        AlexHorrorMod.LOGGER.debug("[Voice] " + format, args);
    }

    public static void warn(String format, Object... args) {
        AlexHorrorMod.LOGGER.warn("[Voice] " + format, args);
    }
}
