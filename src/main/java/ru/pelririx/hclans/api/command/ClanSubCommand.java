/*
 * Extension point that lets addons add their own sub-commands under /clan. ClanCommand sends any
 * word that is not built in to the matching implementation. It passes the arguments that follow
 * the sub-command name and asks the implementation for tab suggestions. Both defaults below can be
 * kept as they are.
 */
package ru.pelririx.hclans.api.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Дополнительная под-команда плагина.
 * Используется для расширения интерфейса `/clan` без изменения ядра.
 */
public interface ClanSubCommand {

    /**
     * Выполняет под-команду.
     *
     * @param player игрок, который выполнил основную команду
     * @param baseCommand имя основной команды, под которой была выполнена под-команда
     * @param args аргументы после имени под-команды (в исходном регистре)
     */
    void execute(Player player, String baseCommand, String[] args);

    /**
     * Возвращает подсказки для таб-комплита дополнительной под-команды.
     *
     * @param player игрок, который запрашивает подсказки
     * @param args аргументы после имени под-команды
     * @return список подсказок или `null`, если подсказок нет
     */
    default List<String> tabComplete(Player player, String[] args) {
        // Default gives no suggestions. ClanCommand treats this empty list and a null return the
        // same way and offers nothing.
        return Collections.emptyList();
    }

    /**
     * Определяет, нужно ли показывать под-команду в подсказках для конкретного игрока.
     *
     * @param player игрок, для которого открывается таб-комплит
     * @return `true`, если под-команду нужно показывать
     */
    default boolean visibleInTabComplete(Player player) {
        // Default shows the sub-command to every player. ClanCommand checks this only when
        // building first-argument suggestions, never before running the sub-command.
        return true;
    }
}
