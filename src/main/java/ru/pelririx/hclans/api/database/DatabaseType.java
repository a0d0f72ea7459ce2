/*
 * Storage backends the plugin can run on: SQLite or MySQL.
 */
package ru.pelririx.hclans.api.database;

/**
 * Поддерживаемые типы хранилища плагина.
 */
public enum DatabaseType {
    SQLITE,
    MYSQL
}
