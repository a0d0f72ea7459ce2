/*
 * Builds the HikariCP settings for a MySQL server from the host, port, database, parameters,
 * username and password entries of config.mysql; createConfig is the hook this class fills in for
 * AbstractHikariClansDatabase.
 */
package ru.pelririx.hclans.storage;

import com.zaxxer.hikari.HikariConfig;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.config.Config;

/**
 * Хранилище кланов на сервере MySQL из settings.storage.mysql.
 */
final class MysqlClansDatabase extends AbstractHikariClansDatabase {

    MysqlClansDatabase(Main plugin, Config config) {
        super(plugin, config);
    }

    @Override
    protected HikariConfig createConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        String parameters = config.mysql.get("parameters");
        hikariConfig.setPoolName("hClans-MySQL");
        hikariConfig.setJdbcUrl("jdbc:mysql://" + config.mysql.get("host") + ":" + config.mysql.get("port") + "/" + config.mysql.get("database")
                + (parameters == null || parameters.isBlank() ? "" : "?" + parameters));
        hikariConfig.setUsername(config.mysql.get("username"));
        hikariConfig.setPassword(config.mysql.get("password"));
        return hikariConfig;
    }
}
