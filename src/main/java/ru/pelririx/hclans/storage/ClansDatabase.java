/*
 * A storage contract for clans: initialize once, then load all clans, save or replace one, delete
 * by name, and close.
 */
package ru.pelririx.hclans.storage;

import java.sql.SQLException;
import java.util.List;

import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.utils.SimpleClan;

public interface ClansDatabase extends ClanDatabaseApi, AutoCloseable {
    void initialize() throws SQLException;

    List<SimpleClan> loadClans() throws SQLException;

    void saveClan(SimpleClan clan) throws SQLException;

    void deleteClan(String clanName) throws SQLException;

    @Override
    void close();
}
