// Stand-in for Vault's Economy: balances by player.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    void depositPlayer(OfflinePlayer player, double amount);

    void withdrawPlayer(OfflinePlayer player, double amount);
}
