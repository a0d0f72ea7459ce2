/*
 * Builds HikariCP settings for a SQLite file named by config.storage_sqliteFileName inside the
 * plugin's data folder; unlike the MySQL variant it sets no user or password.
 */
package ru.pelririx.hclans.storage;

import com.zaxxer.hikari.HikariConfig;

import java.io.File;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.config.Config;

/**
 * Хранилище кланов в файле SQLite внутри папки плагина.
 */
final class SqliteClansDatabase extends AbstractHikariClansDatabase {

    SqliteClansDatabase(Main plugin, Config config) {
        super(plugin, config);
    }

    @Override
    protected HikariConfig createConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        File databaseFile = new File(plugin.getDataFolder(), config.storage_sqliteFileName);
        hikariConfig.setPoolName("hClans-SQLite");
        // The absolute path keeps the URL independent of the server's working directory, giving a
        // URL of the form jdbc:sqlite:/…/clans.db.
        hikariConfig.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        return hikariConfig;
    }
}
