// Stand-in for Bukkit's SkullMeta (with Paper's player profile).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
