// Stand-in for Bukkit's HumanEntity: the inventory a player has open.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends Entity {
    void openInventory(Inventory inventory);

    void closeInventory();
}
