// Stand-in for Bukkit's NamespacedKey: plugin namespace plus key.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String value;

    /**
     * Any key text is accepted here; Bukkit throws on invalid characters.
     */
    public NamespacedKey(Plugin plugin, String key) {
        this.value = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey key && key.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
