// Stand-in for Bukkit's static facade: forwards to the one stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This replaces any server already set, whereas Bukkit's own setServer throws once a server
     * has been set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static Advancement getAdvancement(NamespacedKey key) {
        return server.getAdvancement(key);
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static PlayerProfile createProfile(UUID id, String name) {
        return server.createProfile(id, name);
    }
}
