// Stand-in for Bukkit's MemorySection: a section over a map, falling back to a defaults section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> values;
    protected ConfigurationSection defaults;

    public MemorySection(Map<String, Object> values, ConfigurationSection defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only this level's keys come back, whereas Bukkit with deep
        // true also lists nested paths such as a.b.
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        if (value == null && defaults != null) {
            return defaults.get(path);
        }
        if (value instanceof Map<?, ?> map) {
            Object fallback = defaults == null ? null : defaults.get(path);
            return new MemorySection((Map<String, Object>) map, fallback instanceof ConfigurationSection section ? section : null);
        }
        return value;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        return (int) getLong(path);
    }

    @Override
    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null && !(element instanceof Map) && !(element instanceof List)) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (String element : getStringList(path)) {
            try {
                result.add(Integer.parseInt(element.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /** Copies a parsed YAML tree, turning every map key into its text as Bukkit does. */
    protected static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> child ? stringKeys(child) : value));
        return result;
    }
}
