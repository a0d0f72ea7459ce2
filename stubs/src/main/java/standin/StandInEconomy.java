// Stand-in for a Vault economy provider: a balance a player, kept in memory.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0D);
    }

    @Override
    public void depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
    }

    /**
     * Never refuses, so balances can go negative; Vault returns an EconomyResponse instead.
     */
    @Override
    public void withdrawPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), -amount, Double::sum);
    }
}
