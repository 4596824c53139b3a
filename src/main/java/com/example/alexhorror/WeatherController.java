package com.example.alexhorror;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Weather changes that events need, e.g. rain under Alex's theme. */
public final class WeatherController {
    /** Rain started here lasts five minutes: the theme and its finale play out under it. */
    private static final int RAIN_DURATION_TICKS = 20 * 60 * 5;

    private WeatherController() {
    }

    /** Makes it rain in the overworld (keeps any thunder); succeeds at once when it already rains. */
    public static ControllerResult ensureRain(ServerLevel level, String reason) {
        if (level == null) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (level.m_46472_() != Level.f_46428_) {
            return ControllerResult.failure("NOT_OVERWORLD");
        }
        // When it is already raining, the current rain and its duration are left as they are.
        if (level.m_46471_()) {
            return ControllerResult.success();
        }
        // 20 * 60 * 5 = 6000 ticks of rain, with the current thunder state passed back unchanged.
        level.m_8606_(0, RAIN_DURATION_TICKS, true, level.m_46470_());
        // Success is read back after the request rather than assumed.
        if (!level.m_6106_().m_6533_()) {
            return ControllerResult.failure("RAIN_NOT_STARTED");
        }
        AlexHorrorMod.LOGGER.info("[Weather] rain started for {} ({} ticks)", reason, RAIN_DURATION_TICKS);
        return ControllerResult.success();
    }
}
