/*
 * Stand-in for Forge's ConfigTracker (not the real class): keeps the registered configs and, when a world loads,
 * reads each SERVER config from <world>/serverconfig/<file> with night-config, writing defaults when absent.
 */
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ModConfig config : configs) {
            if (config.type() == type) {
                try (CommentedFileConfig file = CommentedFileConfig.builder(configDir.resolve(config.fileName()),
                        TomlFormat.instance()).build()) {
                    file.load();
                    config.spec().acceptConfig(file);
                    file.save();
                }
            }
        }
    }
}
