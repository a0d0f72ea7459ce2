// Stand-in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration(Map<String, Object> values) {
        super(values, null);
    }

    /**
     * Null is accepted here and clears the defaults, whereas Bukkit rejects it.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
