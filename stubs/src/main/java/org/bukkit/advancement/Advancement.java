// Stand-in for Bukkit's Advancement.
package org.bukkit.advancement;

public interface Advancement {
}
