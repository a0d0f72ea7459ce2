package ru.pelririx.hclans.api.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Публичный API для работы с базой данных плагина.
 * Позволяет аддонам открывать собственные JDBC-соединения.
 */
public interface ClanDatabaseApi {

    /**
     * Возвращает тип используемой базы данных.
     *
     * @return тип базы данных
     */
    DatabaseType getDatabaseType();

    /**
     * Возвращает активный префикс таблиц.
     *
     * @return префикс таблиц
     */
    String getTablePrefix();

    /**
     * Добавляет к имени таблицы текущий префикс.
     *
     * @param tableName базовое имя таблицы
     * @return полное имя таблицы с префиксом
     */
    String qualifyTableName(String tableName);

    /**
     * Открывает новое соединение с базой данных.
     * Соединение обязательно нужно закрывать вызовом {@link Connection#close()}.
     *
     * @return новое JDBC-соединение
     * @throws SQLException если базу не удалось инициализировать или открыть соединение
     */
    Connection getConnection() throws SQLException;
}
