// Stand-in for Bukkit's Effect: the constants hClans and its shipped configs name.
package org.bukkit;

public enum Effect {
    WITHER_SPAWNED
}
