/*
 * Picks the MySQL-backed storage when config.useMySQL is set, and the SQLite-backed storage
 * otherwise.
 */
package ru.pelririx.hclans.storage;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.config.Config;

public final class ClansDatabaseFactory {
    public static ClansDatabase create(Main plugin, Config config) {
        if (config.useMySQL) {
            return new MysqlClansDatabase(plugin, config);
        }
        return new SqliteClansDatabase(plugin, config);
    }
}
