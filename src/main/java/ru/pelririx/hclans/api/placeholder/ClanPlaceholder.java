package ru.pelririx.hclans.api.placeholder;

import org.bukkit.OfflinePlayer;

/**
 * Placeholder аддона.
 */
public interface ClanPlaceholder {

    /**
     * Возвращает placeholder для оффлайнового игрока.
     *
     * @param player игрок, для которого запрашивается placeholder
     * @return значение placeholder или пустая строка
     */
    String onRequest(OfflinePlayer player);
}
