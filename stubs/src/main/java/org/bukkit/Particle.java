// Stand-in for Bukkit's Particle: the constants hClans and its shipped configs name, and dust options.
package org.bukkit;

public enum Particle {
    REDSTONE, CRIT_MAGIC;

    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
