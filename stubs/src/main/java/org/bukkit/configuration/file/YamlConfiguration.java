// Stand-in for Bukkit's YamlConfiguration, parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration(new LinkedHashMap<>());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, exception);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            Object root = new Yaml().load(reader);
            // A top level that is not a map silently gives an empty configuration, where Bukkit
            // logs an invalid-configuration error.
            return new YamlConfiguration(root instanceof Map<?, ?> map ? stringKeys(map) : new LinkedHashMap<>());
        } catch (YAMLException exception) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration", exception);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }
}
