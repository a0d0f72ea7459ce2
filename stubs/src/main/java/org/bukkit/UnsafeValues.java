// Stand-in for Bukkit's UnsafeValues: only advancement loading.
package org.bukkit;

import org.bukkit.advancement.Advancement;

public interface UnsafeValues {
    Advancement loadAdvancement(NamespacedKey key, String json);
}
