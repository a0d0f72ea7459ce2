// Stand-in for Bukkit's Server interface (an Adventure audience, as Paper's is).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.audience.Audience;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a subset of Bukkit's Server methods, so calls to the others fail to compile
 * against it.
 */
public interface Server extends Audience {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    Advancement getAdvancement(NamespacedKey key);

    UnsafeValues getUnsafe();

    Inventory createInventory(InventoryHolder holder, int size, String title);

    PlayerProfile createProfile(UUID id, String name);
}
