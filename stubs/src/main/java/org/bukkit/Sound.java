// Stand-in for Bukkit's Sound: the constants hClans and its shipped configs name.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP
}
