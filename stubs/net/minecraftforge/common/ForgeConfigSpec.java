// Stand-in for Forge's ForgeConfigSpec: a config built from a Builder, read from and written to a TOML file (NightConfig).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
        values.forEach(v -> v.spec = this);
    }

    /** Takes the loaded file's data: reads each value, puts defaults where absent or invalid, writes comments, saves. */
    public void setConfig(CommentedConfig config) {
        this.config = config;
        levelComments.forEach(config::setComment);
        values.forEach(v -> v.load(config));
        // Saves on every load; Forge saves only when it had to correct the file.
        save();
    }

    public boolean isLoaded() {
        return config != null;
    }

    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        /**
         * Popping more levels than were pushed throws IndexOutOfBoundsException here; Forge's
         * Builder checks the count first and throws IllegalArgumentException.
         */
        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(V value) {
            values.add(value);
            return value;
        }

        private <T> ConfigValue<T> value(String path, T defaultValue, Predicate<Object> validator, Function<Object, T> convert, String note) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            String text = comment == null ? note : note == null ? comment : comment + "\n" + note;
            comment = null;
            return new ConfigValue<>(List.copyOf(full), defaultValue, validator, convert, text);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(value(path, defaultValue, validator, o -> (T) o, null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(value(path, defaultValue, o -> true, o -> o instanceof Boolean b ? b : null, null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // A stored number that is not whole or does not fit an int converts to null here, so
            // load falls back to the default; for example 2.5 or 3000000000 gives the default.
            return add(new IntValue(value(path, defaultValue, o -> (Integer) o >= min && (Integer) o <= max,
                    o -> o instanceof Number n && n.longValue() == n.doubleValue() && n.longValue() == n.intValue() ? n.intValue() : null,
                    "Range: " + min + " ~ " + max)));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(value(path, defaultValue, o -> (Long) o >= min && (Long) o <= max,
                    o -> o instanceof Number n && n.longValue() == n.doubleValue() ? n.longValue() : null,
                    "Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(value(path, defaultValue, o -> (Double) o >= min && (Double) o <= max,
                    o -> o instanceof Number n ? n.doubleValue() : null, "Range: " + min + " ~ " + max)));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(value(path, defaultValue, o -> ((List<?>) o).stream().allMatch(elementValidator),
                    o -> o instanceof List<?> l ? (List<? extends T>) new ArrayList<>(l) : null, null));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(value(path, defaultValue, o -> true,
                    o -> Arrays.stream(type.getEnumConstants()).filter(c -> c.name().equalsIgnoreCase(String.valueOf(o))).findFirst().orElse(null),
                    "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", ")))));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(levelComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, T> convert;
        private final String comment;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Object, T> convert, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.convert = convert;
            this.comment = comment;
        }

        ConfigValue(ConfigValue<T> from) {
            this(from.path, from.defaultValue, from.validator, from.convert, from.comment);
        }

        private void load(CommentedConfig config) {
            Object raw = config.get(path);
            T read = raw == null ? null : convert.apply(raw);
            if (read == null || !validator.test(read)) {
                read = defaultValue;
                config.set(path, stored(read));
            }
            value = read;
            if (comment != null) {
                config.setComment(path, comment);
            }
        }

        private static Object stored(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }

        public List<String> getPath() {
            return path;
        }

        /** The loaded value; the default while the config is not loaded. */
        @Override
        public T get() {
            // Returns the default before setConfig runs; Forge's ConfigValue.get throws
            // IllegalStateException when the config is not loaded.
            return spec == null || spec.config == null ? defaultValue : value;
        }

        /**
         * Before setConfig the new value is kept but get still returns the default; Forge's set
         * requires a loaded config and throws otherwise.
         */
        public void set(T newValue) {
            value = newValue;
            if (spec != null && spec.config != null) {
                spec.config.set(path, stored(newValue));
            }
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ConfigValue<Boolean> from) {
            super(from);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ConfigValue<Integer> from) {
            super(from);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(ConfigValue<Long> from) {
            super(from);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ConfigValue<Double> from) {
            super(from);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(ConfigValue<T> from) {
            super(from);
        }
    }
}
