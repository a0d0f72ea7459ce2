/*
 * Expands placeholders in text for a player. It returns "" for null text, and the text unchanged
 * when there is no player or the PlaceholderAPI classes are absent at runtime.
 */
package ru.pelririx.hclans.utils;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public final class PlaceholderUtil {
    public static String setPlaceholders(Player player, String text) {
        if (text == null) return "";
        if (player == null) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (NoClassDefFoundError ignored) {
            return text;
        }
    }
}
