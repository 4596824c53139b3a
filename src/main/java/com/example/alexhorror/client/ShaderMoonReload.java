/*
 * Forces the active Iris/Oculus shader pack to draw the vanilla moon while the moon eyes effect
 * runs, then puts the pack's own value back. Switching on reads the pack's options by reflection
 * and picks either the sun/moon style option or the vanilla moon boolean. It then saves the
 * original value to a recovery properties file in the config directory, shows a black frame, and
 * queues the forced value with a pack reload. Switching off, or the end-glitch countdown run by
 * the client tick, calls restore: it applies the saved value live or writes it into the pack's
 * settings file, then deletes the recovery file. The tick handler also runs a one-time startup
 * check that finishes a recovery left by an earlier session, waiting a bounded time for the shader
 * config first.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Switches the active shader pack's sun/moon option to the vanilla moon while
 * the moon eyes are active and restores the original value afterwards. A
 * recovery file keeps the original value so it can be restored on the next
 * startup if the game exits first.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShaderMoonReload {

    /**
     * Only these two keys are accepted as a saved key by readRecovery, and optionToForce prefers
     * SUN_MOON_STYLE when both exist.
     */
    static final String SUN_MOON_STYLE = "SUN_MOON_STYLE_DEFINE";
    static final String VANILLA_MOON = "VANILLA_MOON";
    /**
     * Values that select the vanilla moon: the style option is used only if "1" is among its
     * allowed values, and the boolean option is set to "true".
     */
    private static final String STYLE_ON = "1";
    private static final String MOON_ON = "true";
    /**
     * 400 ticks, which is 20 seconds at 20 ticks per second: how long the startup check waits for
     * the shader config before restoring anyway.
     */
    private static final int STARTUP_GIVE_UP_TICKS = 20 * 20;
    /**
     * Used both as the flicker length and as the countdown loaded into ticksUntilRestore, so the
     * two end on the same tick.
     */
    private static final int END_GLITCH_TICKS = 40;
    /**
     * Set once the startup recovery check has restored, skipped or given up; after that,
     * onClientTick stops looking at the recovery file.
     */
    private static boolean startupDone;
    private static int startupTicks;
    /**
     * -1 means no restore is pending; a positive value drops by one each client tick. It stays at
     * 0 after finishing, so scheduleRestoreAfterGlitch keeps returning true until onMoonEyes
     * resets it to -1.
     */
    private static int ticksUntilRestore = -1;
    /**
     * Name of the pack already switched in the current moon eyes run; null makes the next
     * applyCurrentPack switch again.
     */
    private static String appliedPack;

    private ShaderMoonReload() {
    }

    /** Which supported option should be forced to the vanilla moon, or null when the pack has neither. */
    static String optionToForce(boolean hasSunMoonStyle,
                                boolean sunMoonStyleAllowsVanillaMoon,
                                boolean hasVanillaMoon) {
        // The style option wins only when it exists and allows "1"; e.g. (true, false, true) falls
        // through to VANILLA_MOON, and (false, false, false) gives null.
        if (hasSunMoonStyle && sunMoonStyleAllowsVanillaMoon) {
            return SUN_MOON_STYLE;
        }
        if (hasVanillaMoon) {
            return VANILLA_MOON;
        }
        return null;
    }

    /** The value that makes the given option draw the vanilla moon. */
    static String forcedValue(String option) {
        // Any other option, including null, maps to null, which then fails safeOptionValue in
        // needsSwitch.
        if (SUN_MOON_STYLE.equals(option)) {
            return STYLE_ON;
        }
        if (VANILLA_MOON.equals(option)) {
            return MOON_ON;
        }
        return null;
    }

    /** Returns false when already correct or when the current value is unknown. */
    static boolean needsSwitch(String current, String forced) {
        // Null or unusual values fail safeOptionValue and block the switch; e.g. current "2" and
        // forced "1" gives true, while current "1" gives false.
        return safeOptionValue(current) && safeOptionValue(forced) && !forced.equals(current);
    }

    /**
     * A glitch is only played when a saved original exists to restore and a pack is rendering
     * right now.
     */
    static boolean shouldGlitchBeforeRestore(boolean recoveryExists, boolean shadersInUse) {
        return recoveryExists && shadersInUse;
    }

    /**
     * Pack names become file names under the shaderpacks directory (name + ".txt"). Blank names,
     * names over 180 characters, "..", either slash and control characters are therefore rejected.
     */
    static boolean safePackName(String name) {
        return name != null
                && !name.isBlank()
                && name.length() <= 180
                && !name.contains("..")
                && !name.contains("/")
                && !name.contains("\\")
                && name.chars().noneMatch(ch -> ch < 32);
    }

    static boolean safeOptionValue(String value) {
        // Accepts 1 to 32 characters from letters, digits and "-._+"; null fails. Keys and values
        // pass this check before they reach the Iris option queue or a properties file.
        return value != null && value.length() <= 32 && value.matches("[-A-Za-z0-9._+]+");
    }

    /**
     * Both branches clear the countdown and the applied pack first: a start switches the current
     * pack afresh, and a stop cancels any running glitch countdown. Any throwable is handed to
     * warn rather than thrown.
     */
    public static void onMoonEyes(boolean on) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            // When this check is false, the same call is passed to execute and run again from
            // there; nothing else happens now.
            if (!minecraft.m_18695_()) {
                minecraft.execute(() -> onMoonEyes(on));
                return;
            }
            if (on) {
                ticksUntilRestore = -1;
                appliedPack = null;
                applyCurrentPack();
            } else {
                ticksUntilRestore = -1;
                appliedPack = null;
                restore();
            }
        } catch (Throwable throwable) {
            warn(throwable);
        }
    }

    static boolean packSpreadsEyes() {
        return shaderPackNamed("photon");
    }

    static boolean packDrawsSeparateOriginalEyes() {
        return shaderPackNamed("unbound");
    }

    /**
     * Needs shaders enabled and a configured pack name containing the marker, ignoring case; e.g.
     * marker "abc" matches a pack named "XAbC.zip".
     */
    private static boolean shaderPackNamed(String marker) {
        if (!shadersEnabled()) {
            return false;
        }
        String pack = packName();
        return pack != null && pack.toLowerCase(Locale.ROOT).contains(marker);
    }

    private static void applyCurrentPack() {
        // Without an active pack nothing is switched and appliedPack is left unchanged, so a pack
        // enabled later is still switched on the next tick.
        if (!ShaderPackStatus.inUse()) {
            return;
        }
        // Only switch once per pack; a pack change switches the new pack too.
        String name = packName();
        if (name != null && !name.equals(appliedPack)) {
            // Set before the switch, so a pack whose switch is skipped or fails is not retried
            // every tick; only onMoonEyes clears this.
            appliedPack = name;
            forceVanillaMoon(readHeld());
        }
    }

    /**
     * Plays the end glitch and ends the moon eyes once it is over. Returns
     * false when there is no pending restore under an active shader pack.
     */
    public static boolean scheduleRestoreAfterGlitch() {
        // A countdown that is running, or has already reached 0, counts as handled, so the glitch
        // is not started twice.
        if (ticksUntilRestore >= 0) {
            return true;
        }
        boolean recoveryExists = Files.isRegularFile(recoveryFile());
        if (!shouldGlitchBeforeRestore(recoveryExists, ShaderPackStatus.inUse())) {
            return false;
        }
        // The sky renderer is switched off by onClientTick when this countdown reaches 0, on the
        // same tick the 40-tick flicker ends.
        MoonEyesScreenFlicker.start(END_GLITCH_TICKS);
        ticksUntilRestore = END_GLITCH_TICKS;
        return true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick in the END phase only. It advances the glitch countdown, keeps the
        // pack switched while the sky effect is active, and then runs the one-time startup
        // recovery check.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Decrements only while positive; the tick that brings it to 0 switches the sky renderer
        // off. For example, a value of 40 does this on the 40th tick.
        if (ticksUntilRestore > 0 && --ticksUntilRestore == 0) {
            MoonEyesSkyRenderer.setActive(false);
        }
        if (MoonEyesSkyRenderer.isActive()) {
            try {
                // Checked every tick, so a pack changed in the middle of the effect is switched as
                // well.
                applyCurrentPack();
            } catch (Throwable throwable) {
                warn(throwable);
            }
        }
        if (startupDone) {
            return;
        }
        Path stateFile = recoveryFile();
        if (!Files.isRegularFile(stateFile)) {
            startupDone = true;
            return;
        }
        // A running effect keeps the leftover file as the record of the original value, because
        // forceVanillaMoon never overwrites an existing recovery file for the same pack.
        if (MoonEyesSkyRenderer.isActive()) {
            startupDone = true;
            return;
        }
        Class<?> iris = irisClass();
        // Without Iris/Oculus, restore can only write the pack's settings file in the game
        // directory's shaderpacks folder.
        if (iris == null) {
            startupDone = true;
            restore();
            return;
        }
        // Wait for Iris to load its config, but not forever.
        if (!irisReady(iris) && ++startupTicks <= STARTUP_GIVE_UP_TICKS) {
            return;
        }
        startupDone = true;
        restore();
    }

    /**
     * The original value is saved to disk before anything changes, so a crash after the switch
     * still leaves the recovery file for the next startup.
     */
    private static void forceVanillaMoon(Held held) {
        if (!ShaderPackStatus.inUse() || held == null || !needsSwitch(held.current, held.forced)) {
            return;
        }
        Saved previous = readRecovery(recoveryFile());
        // A recovery for a different pack is written back to that pack's settings file and deleted
        // first. If that fails, the new switch is abandoned so the older original is not lost.
        if (previous != null && !previous.pack.equals(held.pack)) {
            try {
                // A previous run modified another pack but did not get to restore it.
                writeOptionFile(shaderpacksDir().resolve(previous.pack + ".txt"), previous.key, previous.value);
                deleteRecovery();
            } catch (IOException exception) {
                warn(exception);
                return;
            }
        } else if (previous == null && Files.isRegularFile(recoveryFile())) {
            return;
        }
        // A recovery for this same pack is kept, so the stored value stays the pack's true
        // original rather than an already forced value.
        if (!Files.isRegularFile(recoveryFile())) {
            // If this throws, the method stops before the reload, so the pack is never switched
            // without a saved original.
            writeRecovery(held.pack, held.key, held.current);
        }
        presentBlack();
        queueAndReload(held.key, held.forced);
        AlexHorrorMod.LOGGER.info("[MoonEyes] shader pack is recompiling with the Minecraft moon");
    }

    /**
     * Reload live only when the saved pack is the configured one, shaders are on and the option
     * exists in the loaded pack; otherwise only the settings file is edited. The recovery file is
     * deleted only after one of these paths succeeds.
     */
    private static void restore() {
        Path stateFile = recoveryFile();
        Saved recovery = readRecovery(stateFile);
        if (recovery == null) {
            return;
        }
        try {
            String activePack = packName();
            boolean activeFile = activePack != null && activePack.equals(recovery.pack)
                    && shadersEnabled() && optionExists(recovery.key);
            // The active pack already holds the saved value, so only the file is removed.
            if (activeFile && recovery.value.equals(currentValue(recovery.key))) {
                deleteRecovery();
                return;
            }
            if (activeFile) {
                presentBlack();
                queueAndReload(recovery.key, recovery.value);
            } else {
                writeOptionFile(shaderpacksDir().resolve(recovery.pack + ".txt"), recovery.key, recovery.value);
            }
            deleteRecovery();
            AlexHorrorMod.LOGGER.info("[MoonEyes] shader pack moon option restored");
        } catch (Throwable throwable) {
            // Any failure, including a failed live reload, falls back to writing the saved value
            // straight into the pack's settings file.
            warn(throwable);
            try {
                writeOptionFile(shaderpacksDir().resolve(recovery.pack + ".txt"), recovery.key, recovery.value);
            } catch (Throwable ignored) {
                // The recovery file remains for the next startup.
            }
        }
    }

    /**
     * Snapshot of the active pack: its configured name, the option to force, that option's current
     * value and the value that forces the vanilla moon.
     */
    private record Held(String pack, String key, String current, String forced) {
    }

    /**
     * Returns null when Iris or a loaded pack is missing, the name fails safePackName, neither
     * option exists, the current value fails safeOptionValue, or any reflective call throws
     * (logged once through warn).
     */
    private static Held readHeld() {
        try {
            Class<?> iris = irisClass();
            Object pack = currentPack(iris);
            String packName = packName();
            if (iris == null || pack == null || !safePackName(packName)) {
                return null;
            }
            Object options = pack.getClass().getMethod("getShaderPackOptions").invoke(pack);
            Object values = options.getClass().getMethod("getOptionValues").invoke(options);
            Object set = options.getClass().getMethod("getOptionSet").invoke(options);
            // Both maps are keyed by option name; their values are the merged option objects that
            // stringValue, booleanValue and allowed unwrap.
            Map<String, ?> strings = (Map<String, ?>) set.getClass().getMethod("getStringOptions").invoke(set);
            Map<String, ?> booleans = (Map<String, ?>) set.getClass().getMethod("getBooleanOptions").invoke(set);
            // E.g. a style option allowing 0, 1 and 2 gives SUN_MOON_STYLE; a style option
            // allowing only 0 and 2, together with a VANILLA_MOON boolean, gives VANILLA_MOON.
            String key = optionToForce(strings.containsKey(SUN_MOON_STYLE),
                    strings.containsKey(SUN_MOON_STYLE)
                            && allowed(strings.get(SUN_MOON_STYLE)).contains(STYLE_ON),
                    booleans.containsKey(VANILLA_MOON));
            if (key == null) {
                return null;
            }
            String current = SUN_MOON_STYLE.equals(key)
                    ? stringValue(values, strings.get(key), key)
                    : booleanValue(values, booleans.get(key), key);
            if (!safeOptionValue(current)) {
                return null;
            }
            return new Held(packName, key, current, forcedValue(key));
        } catch (Throwable throwable) {
            warn(throwable);
            return null;
        }
    }

    private static String stringValue(Object values, Object merged, String key)
            throws ReflectiveOperationException {
        // A user-set value, a String inside a present Optional, wins; otherwise the default value
        // from the option's definition is returned.
        Object opt = values.getClass().getMethod("getStringValue", String.class).invoke(values, key);
        if (opt instanceof Optional<?> optional && optional.isPresent()
                && optional.get() instanceof String actual) {
            return actual;
        }
        Object defined = merged.getClass().getMethod("getOption").invoke(merged);
        return (String) defined.getClass().getMethod("getDefaultValue").invoke(defined);
    }

    private static String booleanValue(Object values, Object merged, String key)
            throws ReflectiveOperationException {
        // The result is matched by constant name: TRUE gives "true", FALSE gives "false", and any
        // other constant falls back to the option's default via Boolean.toString.
        Object tri = values.getClass().getMethod("getBooleanValue", String.class).invoke(values, key);
        String name = (String) tri.getClass().getMethod("name").invoke(tri);
        if ("TRUE".equals(name)) {
            return MOON_ON;
        }
        if ("FALSE".equals(name)) {
            return "false";
        }
        Object defined = merged.getClass().getMethod("getOption").invoke(merged);
        boolean fallback = (Boolean) defined.getClass()
                .getMethod("getDefaultValue")
                .invoke(defined);
        return Boolean.toString(fallback);
    }

    private static List<String> allowed(Object merged) throws ReflectiveOperationException {
        Object defined = merged.getClass().getMethod("getOption").invoke(merged);
        Object value = defined.getClass().getMethod("getAllowedValues").invoke(defined);
        // Each allowed value becomes a string through String.valueOf. A non-List result gives an
        // empty list, which makes readHeld pass over the style option.
        if (value instanceof List<?> values) {
            ArrayList<String> out = new ArrayList<>();
            for (Object entry : values) {
                out.add(String.valueOf(entry));
            }
            return out;
        }
        return List.of();
    }

    /** Queues one option value in Iris/Oculus and reloads the shader pack. */
    private static void queueAndReload(String key, String value) {
        // Checked here as well as by the callers, so nothing outside the safe character set is
        // ever put into the Iris option queue.
        if (!safeOptionValue(key) || !safeOptionValue(value)) {
            throw new IllegalArgumentException("refusing shader option");
        }
        try {
            Class<?> iris = irisClass();
            if (iris == null) {
                throw new IllegalStateException("Oculus is not loaded");
            }
            @SuppressWarnings("unchecked")
            Map<String, String> queue = (Map<String, String>) iris
                    .getMethod("getShaderPackOptionQueue")
                    .invoke(null);
            // The queue is a Map, so a second value queued for the same key replaces the first.
            queue.put(key, value);
            try {
                iris.getMethod("reload").invoke(null);
            } finally {
                // Bind the main render target again, even if the reload failed.
                rebindGameTarget();
            }
        } catch (ReflectiveOperationException exception) {
            // Reflection wraps failures thrown inside Iris; the cause is unwrapped so warn, which
            // logs toString, names the real failure.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw new IllegalStateException(cause);
        }
    }

    /** Sets one option in a pack's settings file, written through a temporary file. */
    static void writeOptionFile(Path optionFile, String key, String value) throws IOException {
        // The parent directory must already exist and is never created here, so a missing
        // shaderpacks folder gives an IOException.
        if (!safeOptionValue(key) || !safeOptionValue(value)
                || optionFile.getParent() == null || !Files.isDirectory(optionFile.getParent())) {
            throw new IOException("refusing shader option file");
        }
        Properties properties = new Properties();
        // A missing file starts empty; otherwise existing keys are loaded and kept, and only this
        // one key changes. Comments in the original file are lost, because Properties.store
        // rewrites the whole file.
        if (Files.isRegularFile(optionFile)) {
            try (InputStream input = Files.newInputStream(optionFile)) {
                properties.load(input);
            }
        }
        properties.setProperty(key, value);
        // The temporary file sits next to the target; a plain replacing move is used when the file
        // system cannot move atomically.
        Path temporary = optionFile.resolveSibling(optionFile.getFileName() + ".alexhorror-tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "alexhorror moon eyes");
        }
        try {
            Files.move(temporary, optionFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, optionFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void writeRecovery(String pack, String key, String original) {
        // IO failures surface as IllegalStateException, which stops forceVanillaMoon before it
        // reloads the pack.
        if (!safePackName(pack) || !safeOptionValue(key) || !safeOptionValue(original)) {
            throw new IllegalArgumentException("refusing recovery file");
        }
        Properties properties = new Properties();
        properties.setProperty("pack", pack);
        properties.setProperty("key", key);
        properties.setProperty("value", original);
        Path file = recoveryFile();
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "alexhorror moon eyes recovery");
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns null for a missing file, a read error, or content that fails the checks: pack name
     * through safePackName, key one of the two known options, value through safeOptionValue. An
     * invalid file is logged but not deleted.
     */
    static Saved readRecovery(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IOException exception) {
            warn(exception);
            return null;
        }
        String pack = properties.getProperty("pack");
        String key = properties.getProperty("key");
        String value = properties.getProperty("value");
        if (safePackName(pack)
                && (SUN_MOON_STYLE.equals(key) || VANILLA_MOON.equals(key))
                && safeOptionValue(value)) {
            return new Saved(pack, key, value);
        }
        warn(new IllegalArgumentException("moon shader recovery file is unusable"));
        return null;
    }

    private static void deleteRecovery() throws IOException {
        Files.deleteIfExists(recoveryFile());
    }

    private static Path recoveryFile() {
        return FMLPaths.CONFIGDIR.get().resolve("alexhorror-moon-shader-restore.properties");
    }

    private static void rebindGameTarget() {
        // Failures are logged and swallowed, so running in queueAndReload's finally block never
        // replaces an exception already on its way out.
        try {
            RenderTarget target = Minecraft.m_91087_().m_91385_();
            if (target != null) {
                target.m_83947_(true);
            }
        } catch (Throwable throwable) {
            warn(throwable);
        }
    }

    /** Shows one black frame so the reload happens behind a blank screen. */
    private static void presentBlack() {
        // Every step is inside the try, so a rendering failure is only logged and the caller still
        // goes on to reload.
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            RenderTarget target = minecraft.m_91385_();
            // Skips when there is no target or either checked field is zero or negative.
            if (target == null || target.f_83915_ <= 0 || target.f_83916_ <= 0) {
                return;
            }
            target.m_83947_(true);
            RenderSystem.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // 16384 is GL_COLOR_BUFFER_BIT.
            RenderSystem.clear(16384, Minecraft.f_91002_);
            target.m_83970_();
            target.m_83938_(minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
            minecraft.m_91268_().m_85435_();
        } catch (Throwable throwable) {
            warn(throwable);
        }
    }

    /**
     * Looks in both the string and the boolean option maps of the loaded pack; a reflective
     * failure counts as absent, which sends restore to the file path.
     */
    private static boolean optionExists(String key) {
        try {
            Object pack = currentPack(irisClass());
            if (pack == null) {
                return false;
            }
            Object options = pack.getClass().getMethod("getShaderPackOptions").invoke(pack);
            Object set = options.getClass().getMethod("getOptionSet").invoke(options);
            Map<?, ?> strings = (Map<?, ?>) set.getClass().getMethod("getStringOptions").invoke(set);
            Map<?, ?> booleans = (Map<?, ?>) set.getClass().getMethod("getBooleanOptions").invoke(set);
            return strings.containsKey(key) || booleans.containsKey(key);
        } catch (Throwable throwable) {
            warn(throwable);
            return false;
        }
    }

    /**
     * Only answers for the key readHeld would force now. If the pack's preferred option differs
     * from the saved key, null comes back and restore reloads with the saved value.
     */
    private static String currentValue(String key) {
        Held held = readHeld();
        return held != null && key.equals(held.key) ? held.current : null;
    }

    /**
     * Null when Iris is absent or getCurrentPack does not return a present Optional.
     */
    private static Object currentPack(Class<?> iris) throws ReflectiveOperationException {
        if (iris == null) {
            return null;
        }
        Object optional = iris.getMethod("getCurrentPack").invoke(null);
        if (optional instanceof Optional<?> value && value.isPresent()) {
            return value.get();
        }
        return null;
    }

    /**
     * Gives the configured pack name even when shaders are off; callers that care check
     * shadersEnabled separately. Any failure yields null.
     */
    private static String packName() {
        try {
            Class<?> iris = irisClass();
            if (iris == null) {
                return null;
            }
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            if (config == null) {
                return null;
            }
            Object name = config.getClass().getMethod("getShaderPackName").invoke(config);
            if (!(name instanceof Optional<?> optional) || !optional.isPresent()
                    || !(optional.get() instanceof String actual)) {
                return null;
            }
            return actual;
        } catch (Throwable throwable) {
            warn(throwable);
            return null;
        }
    }

    private static boolean shadersEnabled() {
        try {
            Class<?> iris = irisClass();
            if (iris == null) {
                return false;
            }
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            // Only a Boolean TRUE counts; null, a missing config or any reflective failure gives
            // false.
            return config != null && Boolean.TRUE.equals(
                    config.getClass().getMethod("areShadersEnabled").invoke(config));
        } catch (Throwable throwable) {
            warn(throwable);
            return false;
        }
    }

    /**
     * Falls back to the shaderpacks folder in the game directory when Iris is absent, its answer
     * is not a Path, or the lookup throws.
     */
    private static Path shaderpacksDir() {
        try {
            Class<?> iris = irisClass();
            if (iris != null) {
                Object dir = iris.getMethod("getShaderpacksDirectory").invoke(null);
                if (dir instanceof Path path) {
                    return path;
                }
            }
        } catch (Throwable throwable) {
            warn(throwable);
        }
        return FMLPaths.GAMEDIR.get().resolve("shaderpacks");
    }

    /**
     * Ready means getIrisConfig returns a non-null object; a lookup error counts as not ready, so
     * the startup check waits until the give-up limit.
     */
    private static boolean irisReady(Class<?> iris) {
        try {
            return iris.getMethod("getIrisConfig").invoke(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The net.irisshaders package is tried before net.coderbot; null means neither class can be
     * loaded.
     */
    private static Class<?> irisClass() {
        try {
            return Class.forName("net.irisshaders.iris.Iris");
        } catch (ClassNotFoundException ignored) {
        }
        try {
            return Class.forName("net.coderbot.iris.Iris");
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Shared by every method here: only the first warning of the session is logged, and later
     * failures, such as one repeating each tick, are dropped.
     */
    private static boolean warned;

    private static void warn(Throwable throwable) {
        if (warned) {
            return;
        }
        warned = true;
        AlexHorrorMod.LOGGER.warn("[MoonEyes] shader moon switch skipped: {}", throwable.toString());
    }

    /** A pack's original option value, kept on disk until it has been restored. */
    record Saved(String pack, String key, String value) {
    }
}
