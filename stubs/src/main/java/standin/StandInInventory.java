// Stand-in server's inventory: a holder, a title and its slots.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    boolean changed;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        // Stores the caller's stack itself rather than a copy as Bukkit does, so later edits to
        // that stack show here without setting changed.
        items[slot] = item;
        changed = true;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
        changed = true;
    }

    /** The lines that show this inventory to a player. */
    List<String> render(String playerName) {
        List<String> lines = new ArrayList<>();
        lines.add("[" + playerName + "] inventory: " + title + " (" + items.length + ")");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                ItemMeta meta = items[slot].getItemMeta();
                StringBuilder line = new StringBuilder("[" + playerName + "]   slot " + slot + ": " + items[slot].getType()
                        + " \"" + (meta.getDisplayName() == null ? "" : meta.getDisplayName()) + "\"");
                meta.getLore().forEach(lore -> line.append(" | ").append(lore));
                lines.add(line.toString());
            }
        }
        changed = false;
        return lines;
    }
}
