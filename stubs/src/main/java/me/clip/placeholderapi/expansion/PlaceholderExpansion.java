// Stand-in for PlaceholderAPI's PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Registers straight away, skipping the canRegister check PlaceholderAPI makes first.
     */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }

    public void unregister() {
        PlaceholderAPI.unregister(this);
    }
}
