/*
 * Stand-in for Forge's ForgeConfigSpec (not the real class). The builder collects commented, ranged values under
 * pushed sections; when a world loads, each value absent from the file is written with its default, comment and
 * range, and get() then returns the file's value as it stands (Forge's own correction pass is not rebuilt).
 */
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<Section> sections;

    private record Section(List<String> path, String comment) {
    }

    private ForgeConfigSpec(List<ConfigValue<?>> values, List<Section> sections) {
        this.values = values;
        this.sections = sections;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        for (Section section : sections) {
            if (section.comment != null) {
                config.setComment(section.path, section.comment);
            }
        }
        for (ConfigValue<?> value : values) {
            if (!config.contains(value.path)) {
                config.set(value.path, value.defaultValue);
                config.setComment(value.path, value.comment);
            }
            value.config = config;
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Section> sections = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            sections.add(new Section(List.copyOf(currentPath), takeComment(null)));
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, takeComment(" Range: " + min + " ~ " + max)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, takeComment(" Range: " + min + " ~ " + max)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment(null)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), List.copyOf(sections));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private String takeComment(String range) {
            String taken = comment == null ? range : range == null ? comment : comment + "\n" + range;
            comment = null;
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private CommentedConfig config;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /**
         * When acceptConfig has not yet run, this stub returns the default, whereas Forge's get
         * throws IllegalStateException for a config that is not loaded.
         */
        protected Object raw() {
            Object value = config == null ? null : config.get(path);
            return value == null ? defaultValue : value;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        public Double get() {
            return ((Number) raw()).doubleValue();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        public Integer get() {
            return ((Number) raw()).intValue();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        public Boolean get() {
            return (Boolean) raw();
        }
    }
}
