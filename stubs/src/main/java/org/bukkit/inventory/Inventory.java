// Stand-in for Bukkit's Inventory.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    void clear();
}
