// Stand-in for Bukkit's Material: the constants hClans and its shipped configs name.
package org.bukkit;

public enum Material {
    AIR, STONE, PLAYER_HEAD, PAPER, LIME_DYE, GRAY_DYE, MAGENTA_DYE, LIME_WOOL, RED_WOOL
}
