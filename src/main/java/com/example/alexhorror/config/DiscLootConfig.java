/*
 * Declares the mod's Forge config spec, built once in a static block with two sections, events and
 * apiKeys, and exposes each value through a static getter that normalizes case or whitespace where
 * needed. SPEC is what gets registered; the getters read the current values.
 */
package com.example.alexhorror.config;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/** The mod's settings (alexhorror-common.toml in the config folder), registered by the mod class. */
public final class DiscLootConfig {
    /**
     * Allowed intensities; the validator compares against these after upper-casing, so lower-case
     * entries in the file pass.
     */
    private static final List<String> INTENSITIES = List.of("CALM", "NORMAL", "INTENSE", "NIGHTMARE");

    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.ConfigValue<String> HORROR_INTENSITY;
    private static final ForgeConfigSpec.DoubleValue SIGN_RATE_SCALE;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_EVENTS;
    private static final ForgeConfigSpec.BooleanValue CREATOR_SHOWCASE_ENABLED;
    private static final ForgeConfigSpec.ConfigValue<String> GROQ_API_KEY_OVERRIDE;
    private static final ForgeConfigSpec.ConfigValue<String> ASSEMBLY_AI_API_KEY_OVERRIDE;
    private static final ForgeConfigSpec.BooleanValue USE_SERVER_API_KEYS_FOR_MULTIPLAYER;

    static {
        // Every field must be assigned before build() at the end, since SPEC is built from what
        // the builder holds at that point.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push and pop open and close a TOML table: values defined in between sit under [events]
        // here and under [apiKeys] below.
        builder.push("events");
        HORROR_INTENSITY = builder
                .comment("How often and how hard Alex acts: one of " + String.join(", ", INTENSITIES) + ".")
                .define("horrorIntensity", "NORMAL", o -> o instanceof String s && INTENSITIES.contains(s.toUpperCase(Locale.ROOT)));
        SIGN_RATE_SCALE = builder
                .comment("Scales how many signs Alex leaves (1.0 = normal, 0.5 = half, 2.0 = double).")
                .defineInRange("signRateScale", 1.0, 0.0, 5.0);
        DISABLED_EVENTS = builder
                .comment("Event ids that never run, e.g. [\"NECK_SNAP\", \"MOOG_CITY\"]. Ids are listed in the mod's event descriptions.")
                .defineList("disabledEvents", List.of(), o -> o instanceof String);
        CREATOR_SHOWCASE_ENABLED = builder
                .comment("Creator showcase: the director picks from every tier, favouring events not seen yet, and ignores the story's intent gate.")
                .define("creatorShowcaseEnabled", false);
        // Closes events before apiKeys opens, so the two sections do not nest.
        builder.pop();
        builder.push("apiKeys");
        GROQ_API_KEY_OVERRIDE = builder
                .comment("Groq API key for Alex's sign replies. Empty: none set here.")
                .define("groqApiKeyOverride", "");
        ASSEMBLY_AI_API_KEY_OVERRIDE = builder
                .comment("AssemblyAI API key for voice transcription. Empty: none set here.")
                .define("assemblyAiApiKeyOverride", "");
        USE_SERVER_API_KEYS_FOR_MULTIPLAYER = builder
                .comment("Let every player on a multiplayer server use the keys above (they are metered).")
                .define("useServerApiKeysForMultiplayer", false);
        builder.pop();
        SPEC = builder.build();
    }

    private DiscLootConfig() {
    }

    /** CALM, NORMAL, INTENSE or NIGHTMARE. */
    public static String horrorIntensity() {
        // Upper-cases on each read, so a value stored as intense still returns INTENSE.
        return HORROR_INTENSITY.get().toUpperCase(Locale.ROOT);
    }

    public static double signRateScale() {
        return SIGN_RATE_SCALE.get();
    }

    /** Disabled event ids, upper case. */
    public static Set<String> disabledEvents() {
        Set<String> ids = new HashSet<>();
        for (String id : DISABLED_EVENTS.get()) {
            // Trim then upper-case, e.g. " neck_snap" becomes NECK_SNAP; entries equal after that
            // collapse into one set entry.
            ids.add(id.trim().toUpperCase(Locale.ROOT));
        }
        // A new set on each call, so callers may change it without touching the config.
        return ids;
    }

    public static boolean creatorShowcaseEnabled() {
        return CREATOR_SHOWCASE_ENABLED.get();
    }

    public static String groqApiKeyOverride() {
        // Trimmed so surrounding spaces or a pasted line break are not part of the returned key.
        return GROQ_API_KEY_OVERRIDE.get().trim();
    }

    public static String assemblyAiApiKeyOverride() {
        return ASSEMBLY_AI_API_KEY_OVERRIDE.get().trim();
    }

    public static boolean useServerApiKeysForMultiplayer() {
        return USE_SERVER_API_KEYS_FOR_MULTIPLAYER.get();
    }
}
