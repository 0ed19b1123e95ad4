// Part of the stand-in for the Paper server API: a FileConfiguration read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        // Bukkit throws the checked InvalidConfigurationException here, not
        // IllegalArgumentException.
        if (loaded != null && !(loaded instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        root = loaded == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) loaded);
    }

    /** A missing or unreadable file gives an empty configuration, with the error logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | RuntimeException error) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, error);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader lines = new BufferedReader(reader)) {
            config.loadFromString(lines.lines().collect(Collectors.joining("\n")));
        } catch (IOException | RuntimeException error) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", error);
        }
        return config;
    }
}
