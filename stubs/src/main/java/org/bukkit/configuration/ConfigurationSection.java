// Stand-in for Bukkit's ConfigurationSection: reads of a YAML tree by dotted path.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    boolean contains(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    int getInt(String path);

    long getLong(String path);

    boolean getBoolean(String path);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);
}
