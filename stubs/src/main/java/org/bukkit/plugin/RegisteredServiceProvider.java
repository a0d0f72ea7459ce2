// Stand-in for Bukkit's RegisteredServiceProvider.
package org.bukkit.plugin;

/**
 * Takes plugin before priority, where Bukkit's constructor takes priority before plugin.
 */
public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
