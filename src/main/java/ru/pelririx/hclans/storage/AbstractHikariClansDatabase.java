/*
 * Stores clans and their members in two prefixed SQL tables behind a Hikari connection pool, with
 * the database-specific pool setup left to subclasses. initialize must run first: it builds the
 * pool and then creates or upgrades the tables and indexes. Until then, and again after close,
 * getConnection throws. Each load, save or delete borrows its own pooled connection, and clan rows
 * are matched by the lower-cased clan name.
 */
package ru.pelririx.hclans.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.database.DatabaseType;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.SimpleClan;

/**
 * Subclasses supply only the Hikari configuration and an optional per-connection setup hook; the
 * table layout and all clan reads and writes are fixed here.
 */
abstract class AbstractHikariClansDatabase implements ClansDatabase {
    protected final Main plugin;
    protected final Config config;
    private HikariDataSource dataSource;

    protected AbstractHikariClansDatabase(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public final void initialize() throws SQLException {
        // The pool settings are applied after the subclass config is built, so they override any
        // size or timeout values that createConfig set.
        HikariConfig hikariConfig = createConfig();
        applyPoolSettings(hikariConfig);
        dataSource = new HikariDataSource(hikariConfig);

        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            configureConnection(statement);
            // The clans table is created before the members table because the members table
            // declares a foreign key that references it.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + clansTable() + " ("
                    + "clan_key VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(64) NOT NULL, "
                    + "color VARCHAR(255) NOT NULL DEFAULT '', "
                    + "display_name TEXT NOT NULL DEFAULT '', "
                    + "level INT NOT NULL DEFAULT 1, "
                    + "exp BIGINT NOT NULL DEFAULT 0, "
                    + "owner_uuid VARCHAR(36) NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + membersTable() + " ("
                    + "clan_key VARCHAR(64) NOT NULL, "
                    + "member_uuid VARCHAR(36) NOT NULL, "
                    + "PRIMARY KEY (clan_key, member_uuid), "
                    + "FOREIGN KEY (clan_key) REFERENCES " + clansTable() + " (clan_key) ON DELETE CASCADE"
                    + ")");
            // Upgrade tables created before these columns existed; already present columns are ignored
            ensureClanColorColumn(statement);
            ensureClanDisplayNameColumn(statement);
            ensureClanLevelColumn(statement);
            ensureClanExpColumn(statement);
            // Both indexes are created without IF NOT EXISTS, so on every start after the first
            // they fail and are skipped by the message check.
            ensureIndexes(statement);
        }
    }

    @Override
    public final List<SimpleClan> loadClans() throws SQLException {
        // A LinkedHashMap keeps the name order from the first query, so the returned list is
        // sorted by name.
        Map<String, ClanRow> clans = new LinkedHashMap<>();

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT clan_key, name, color, display_name, level, exp, owner_uuid FROM " + clansTable() + " ORDER BY name ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String clanKey = resultSet.getString("clan_key");
                // UUID.fromString throws IllegalArgumentException on a malformed stored value,
                // which aborts the whole load.
                UUID ownerId = UUID.fromString(resultSet.getString("owner_uuid"));
                ClanRow row = new ClanRow(
                        resultSet.getString("name"),
                        resultSet.getString("color"),
                        resultSet.getString("display_name"),
                        resultSet.getInt("level"),
                        resultSet.getLong("exp"),
                        ownerId
                );
                // The owner is added before any member rows, so the owner is always first in
                // memberIds. If the owner also appears in the members table, the set drops the
                // repeat.
                row.memberIds.add(ownerId);
                clans.put(clanKey, row);
            }
        }

        // Members are read on a second pooled connection, with no transaction shared with the
        // first query.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT clan_key, member_uuid FROM " + membersTable() + " ORDER BY clan_key ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ClanRow row = clans.get(resultSet.getString("clan_key"));
                // Member rows whose clan_key has no matching clan row are skipped.
                if (row == null) {
                    continue;
                }
                row.memberIds.add(UUID.fromString(resultSet.getString("member_uuid")));
            }
        }

        List<SimpleClan> result = new ArrayList<>(clans.size());
        for (ClanRow row : clans.values()) {
            result.add(new SimpleClan(row.name, row.color, row.displayName, row.level, row.exp, row.ownerId, row.memberIds));
        }
        return result;
    }

    @Override
    public final void saveClan(SimpleClan clan) throws SQLException {
        // The key is the lower-cased name, so "Dragons" and "DRAGONS" map to the same row
        // "dragons" and overwrite each other.
        String clanKey = normalizeKey(clan.name());
        try (Connection connection = getConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            // Auto-commit is turned off so the member wipe, the clan upsert and the member inserts
            // commit or roll back together.
            connection.setAutoCommit(false);
            try (PreparedStatement deleteMembers = connection.prepareStatement("DELETE FROM " + membersTable() + " WHERE clan_key = ?");
                 PreparedStatement updateClan = connection.prepareStatement("UPDATE " + clansTable() + " SET name = ?, color = ?, display_name = ?, level = ?, exp = ?, owner_uuid = ? WHERE clan_key = ?");
                 PreparedStatement insertClan = connection.prepareStatement("INSERT INTO " + clansTable() + " (clan_key, name, color, display_name, level, exp, owner_uuid) VALUES (?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement insertMember = connection.prepareStatement("INSERT INTO " + membersTable() + " (clan_key, member_uuid) VALUES (?, ?)") ) {
                deleteMembers.setString(1, clanKey);
                // All existing member rows are removed first, so the saved member list exactly
                // matches clan.memberIds() with no leftovers.
                deleteMembers.executeUpdate();

                updateClan.setString(1, clan.name());
                updateClan.setString(2, clan.color());
                updateClan.setString(3, clan.displayName());
                updateClan.setInt(4, clan.level());
                updateClan.setLong(5, clan.exp());
                updateClan.setString(6, clan.ownerId().toString());
                updateClan.setString(7, clanKey);
                // This is an update-then-insert upsert. An update count of 0 means no row has this
                // key yet, so the clan is inserted with the same values.
                if (updateClan.executeUpdate() == 0) {
                    insertClan.setString(1, clanKey);
                    insertClan.setString(2, clan.name());
                    insertClan.setString(3, clan.color());
                    insertClan.setString(4, clan.displayName());
                    insertClan.setInt(5, clan.level());
                    insertClan.setLong(6, clan.exp());
                    insertClan.setString(7, clan.ownerId().toString());
                    insertClan.executeUpdate();
                }

                for (UUID memberId : clan.memberIds()) {
                    insertMember.setString(1, clanKey);
                    insertMember.setString(2, memberId.toString());
                    insertMember.addBatch();
                }
                // Every member, including the owner if present in memberIds, is sent in one batch.
                // An empty set sends an empty batch.
                insertMember.executeBatch();

                connection.commit();
            } catch (SQLException exception) {
                // Only SQLException triggers a rollback here; the exception is rethrown to the
                // caller after rolling back.
                connection.rollback();
                throw exception;
            } finally {
                // The previous auto-commit mode is restored before the connection goes back to the
                // pool.
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    @Override
    public final void deleteClan(String clanName) throws SQLException {
        try (Connection connection = getConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (PreparedStatement deleteMembers = connection.prepareStatement("DELETE FROM " + membersTable() + " WHERE clan_key = ?");
                 PreparedStatement deleteClan = connection.prepareStatement("DELETE FROM " + clansTable() + " WHERE clan_key = ?") ) {
                String clanKey = normalizeKey(clanName);
                deleteMembers.setString(1, clanKey);
                // Member rows are deleted explicitly before the clan row, so removal does not
                // depend on ON DELETE CASCADE being enforced. A name with no stored clan deletes
                // nothing and still commits.
                deleteMembers.executeUpdate();
                deleteClan.setString(1, clanKey);
                deleteClan.executeUpdate();
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    @Override
    public final void close() {
        if (dataSource != null) {
            // Setting the field to null makes a repeated close a no-op, and makes later
            // getConnection calls throw.
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public final DatabaseType getDatabaseType() {
        return config.useMySQL ? DatabaseType.MYSQL : DatabaseType.SQLITE;
    }

    @Override
    public final String getTablePrefix() {
        return config.storage_tablePrefix;
    }

    @Override
    public final String qualifyTableName(String logicalName) {
        // Surrounding spaces are trimmed and every other character outside letters, digits and
        // underscore becomes "_". For example, " clan members " becomes "clan_members", which is
        // then prefixed. Null becomes "", which is rejected.
        String sanitized = logicalName == null ? "" : logicalName.trim().replaceAll("[^A-Za-z0-9_]", "_");
        if (sanitized.isEmpty()) {
            throw new IllegalArgumentException("Логическое имя таблицы не может быть пустым");
        }
        return config.storage_tablePrefix + sanitized;
    }

    private void applyPoolSettings(HikariConfig hikariConfig) {
        // The non-MySQL path pins the pool to exactly one connection, so all operations share a
        // single connection. Only the timeout is taken from config.
        if (!config.useMySQL) {
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);
            hikariConfig.setConnectionTimeout(config.storage_poolConnectionTimeoutMillis);
            return;
        }

        hikariConfig.setMaximumPoolSize(config.storage_poolMaximumPoolSize);
        // Minimum idle is clamped to the maximum size. For example, configured idle 10 with max 4
        // gives 4.
        hikariConfig.setMinimumIdle(Math.min(config.storage_poolMinimumIdle, config.storage_poolMaximumPoolSize));
        hikariConfig.setConnectionTimeout(config.storage_poolConnectionTimeoutMillis);
        // Leak detection is enabled only for positive thresholds; zero or negative leaves Hikari's
        // default.
        if (config.storage_poolLeakDetectionThresholdMillis > 0L) {
            hikariConfig.setLeakDetectionThreshold(config.storage_poolLeakDetectionThresholdMillis);
        }
    }

    @Override
    public final Connection getConnection() throws SQLException {
        // The pool exists only between initialize and close.
        if (dataSource == null) {
            throw new SQLException("База данных не была инициализирована.");
        }
        return dataSource.getConnection();
    }

    private String clansTable() {
        return qualifyTableName("clans");
    }

    private String membersTable() {
        return qualifyTableName("members");
    }

    private String normalizeKey(String clanName) {
        // Lower-casing uses Locale.ROOT so keys do not change with the server's default locale. A
        // null name becomes "".
        return clanName == null ? "" : clanName.toLowerCase(Locale.ROOT);
    }

    private void ensureClanColorColumn(Statement statement) throws SQLException {
        try {
            statement.executeUpdate("ALTER TABLE " + clansTable() + " ADD COLUMN color VARCHAR(255) NOT NULL DEFAULT ''");
        } catch (SQLException exception) {
            // An error whose message reports a duplicate column means the column is already there
            // and is ignored; any other error fails initialization.
            if (shouldThrowColumnMigrationException(exception)) {
                throw exception;
            }
        }
    }

    private void ensureClanDisplayNameColumn(Statement statement) throws SQLException {
        try {
            statement.executeUpdate("ALTER TABLE " + clansTable() + " ADD COLUMN display_name TEXT NOT NULL DEFAULT ''");
        } catch (SQLException exception) {
            if (shouldThrowColumnMigrationException(exception)) {
                throw exception;
            }
        }
    }



    private void ensureClanLevelColumn(Statement statement) throws SQLException {
        try {
            statement.executeUpdate("ALTER TABLE " + clansTable() + " ADD COLUMN level INT NOT NULL DEFAULT 1");
        } catch (SQLException exception) {
            if (shouldThrowColumnMigrationException(exception)) {
                throw exception;
            }
        }
    }



    private void ensureClanExpColumn(Statement statement) throws SQLException {
        try {
            statement.executeUpdate("ALTER TABLE " + clansTable() + " ADD COLUMN exp BIGINT NOT NULL DEFAULT 0");
        } catch (SQLException exception) {
            if (shouldThrowColumnMigrationException(exception)) {
                throw exception;
            }
        }
    }

    private void ensureIndexes(Statement statement) throws SQLException {
        try {
            // The index name uses the raw table prefix, not a sanitized logical name.
            statement.executeUpdate("CREATE INDEX " + config.storage_tablePrefix + "clans_owner_uuid_idx ON " + clansTable() + " (owner_uuid)");
        } catch (SQLException exception) {
            if (shouldThrowIndexMigrationException(exception)) {
                throw exception;
            }
        }

        try {
            statement.executeUpdate("CREATE INDEX " + config.storage_tablePrefix + "members_member_uuid_idx ON " + membersTable() + " (member_uuid)");
        } catch (SQLException exception) {
            if (shouldThrowIndexMigrationException(exception)) {
                throw exception;
            }
        }
    }

    private boolean shouldThrowColumnMigrationException(SQLException exception) {
        String message = exception.getMessage();
        if (message == null) {
            // With no message, the error cannot be classed as a duplicate, so it is treated as a
            // real failure.
            return true;
        }

        String lowered = message.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive substring search on the driver's message text; the second
        // phrase is already covered by the first.
        boolean duplicateColumn = lowered.contains("duplicate column")
                || lowered.contains("duplicate column name")
                || lowered.contains("column already exists");
        return !duplicateColumn;
    }

    private boolean shouldThrowIndexMigrationException(SQLException exception) {
        String message = exception.getMessage();
        if (message == null) {
            return true;
        }

        String lowered = message.toLowerCase(Locale.ROOT);
        // The phrase "already exists" alone covers the last alternative, and also matches any
        // other driver error containing those words.
        boolean duplicateIndex = lowered.contains("already exists")
                || lowered.contains("duplicate key name")
                || lowered.contains("duplicate index")
                || lowered.contains("index already exists");
        return !duplicateIndex;
    }

    /**
     * Called once by initialize, before the pool exists, to supply the connection settings for the
     * concrete database.
     */
    protected abstract HikariConfig createConfig();

    /**
     * A hook run once during initialize on the setup statement, before the tables are created; the
     * default does nothing.
     */
    protected void configureConnection(Statement statement) throws SQLException {
    }

    /**
     * Holds one clan's columns while member rows are collected, before the SimpleClan is built.
     */
    private static final class ClanRow {
        private final String name;
        private final String color;
        private final String displayName;
        private final int level;
        private final long exp;
        private final UUID ownerId;
        private final Set<UUID> memberIds = new LinkedHashSet<>();

        private ClanRow(String name, String color, String displayName, int level, long exp, UUID ownerId) {
            this.name = name;
            // Null color and display name become "", and level and exp are clamped to at least 1
            // and 0. For example, a stored level of 0 loads as 1.
            this.color = color == null ? "" : color;
            this.displayName = displayName == null ? "" : displayName;
            this.level = Math.max(1, level);
            this.exp = Math.max(0L, exp);
            this.ownerId = ownerId;
        }
    }
}
