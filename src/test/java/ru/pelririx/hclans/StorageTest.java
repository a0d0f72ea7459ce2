/*
 * Checks that clan data written through the plugin survives restarts and reloads, on SQLite and,
 * when a MySQL host is given, on MySQL. A test changes config.yml through restartWith. The
 * arguments after the file name pair a shipped setting with its replacement. The test then works
 * through the clan API or typed commands, restarts, and reads the state back from the new
 * instance. Other checks cover table-name prefixing, upgrading a database built with two bare
 * tables, and a storage that cannot be opened.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import standin.StandInPlayer;

class StorageTest extends PluginTestBase {
    /** Where the MySQL server is, from -Dhclans.mysql.host / -Dhclans.mysql.port (set by .ci/run). */
    private static final String MYSQL_HOST = System.getProperty("hclans.mysql.host");
    /**
     * Defaults to 3306 when the property is absent. The host has no default, and a null host makes
     * useMysql skip the test.
     */
    private static final String MYSQL_PORT = System.getProperty("hclans.mysql.port", "3306");

    /**
     * Switches storage to MySQL with the given table prefix and password by restarting with an
     * edited config. When no host was given, assumeTrue aborts the calling test as skipped rather
     * than failed. The database becomes hclans_test and the connection timeout drops from 10000 to
     * 3000 ms.
     */
    private void useMysql(String prefix, String password) throws Exception {
        assumeTrue(MYSQL_HOST != null, "no MySQL server given");
        restartWith("config.yml", "type: SQLITE", "type: MYSQL", "tablePrefix: 'hclans_'", "tablePrefix: '" + prefix + "'",
                "host: localhost", "host: " + MYSQL_HOST, "port: 3306", "port: " + MYSQL_PORT,
                "database: hclans", "database: hclans_test", "password: ''", "password: '" + password + "'",
                "connectionTimeoutMs: 10000", "connectionTimeoutMs: 3000");
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL"})
    void clansSurviveARestartAndTablesCarryThePrefix(String type) throws Exception {
        // A fresh prefix per run keeps tables left by earlier runs out of the row count below; for
        // example a nanoTime of 255 gives "tff_".
        String prefix = "t" + Long.toHexString(System.nanoTime()) + "_";
        if (type.equals("MYSQL")) {
            useMysql(prefix, "hclans");
        } else {
            restartWith("config.yml", "tablePrefix: 'hclans_'", "tablePrefix: '" + prefix + "'");
        }
        ClanApi api = plugin.clanManager;
        StandInPlayer owner = join("Owner");
        StandInPlayer member = join("Member");
        StandInPlayer kicked = join("Kicked");
        UUID bearOwner = join("BearOwner").getUniqueId();
        assertTrue(api.createClan(owner.getUniqueId(), "Wolves", "&6Wolves").success);
        // Both players join Wolves, and Kicked is removed afterwards, so only Member should remain
        // beside the owner.
        for (StandInPlayer player : new StandInPlayer[] {member, kicked}) {
            assertTrue(api.invitePlayer("Wolves", owner.getUniqueId(), player.getUniqueId()).success);
            assertTrue(api.acceptInvite(player.getUniqueId(), "wolves").success);
        }
        // 150 exp is expected to read back as level 2 after the restart.
        assertTrue(api.addClanExp("Wolves", 150).success);
        assertTrue(api.kickMember("Wolves", owner.getUniqueId(), kicked.getUniqueId()).success);
        assertTrue(api.createClan(bearOwner, "Bears").success);
        assertTrue(api.setClanColor("Bears", "#FDBE00").success);
        assertTrue(api.createClan(join("FoxOwner").getUniqueId(), "Foxes").success);
        // Foxes is created and deleted before the restart so the check below shows that the
        // deletion reached storage.
        assertTrue(api.deleteClan("Foxes").success);

        // Everything below reads from the restarted plugin, so each value must come from storage.
        ClanDatabaseApi database = restart().clanManager.getDatabaseApi();

        // Looking up the lower-case key still finds the clan stored as Wolves. The owner counts
        // among the member ids, while Kicked does not.
        Clan wolves = plugin.clanManager.getClan("wolves").orElseThrow();
        assertEquals("Wolves", wolves.name());
        assertEquals(owner.getUniqueId(), wolves.ownerId());
        assertEquals(Set.of(owner.getUniqueId(), member.getUniqueId()), wolves.memberIds());
        assertEquals(2, wolves.level());
        assertEquals(150L, wolves.exp());
        assertEquals("&6Wolves", wolves.displayName());
        assertEquals("#FDBE00", plugin.clanManager.getClan("Bears").orElseThrow().color());
        assertFalse(plugin.clanManager.getClan("Foxes").isPresent());

        // Qualifying trims the name, turns - and . into _, and prepends the run's prefix, so "
        // my-roles.1 " becomes prefix + "my_roles_1".
        assertEquals(prefix + "my_roles_1", database.qualifyTableName(" my-roles.1 "));
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
             ResultSet members = statement.executeQuery("SELECT COUNT(*) FROM " + database.qualifyTableName("members"))) {
            assertTrue(members.next());
            // Three member rows remain: Owner and Member of Wolves, plus BearOwner of Bears.
            // Kicked was removed, and Foxes was deleted along with its owner's row.
            assertEquals(3, members.getInt(1));
        }
    }

    @Test
    void reloadKeepsClansAndMembership() {
        StandInPlayer owner = join("Owner");
        StandInPlayer member = join("Member");
        type(owner, "/clan create Wolves");
        // The owner clicks slot 24 of the open inventory between create and invite; the invite and
        // accept that follow need the clan to exist.
        server.click(owner, 24, false);
        type(owner, "/clan invite Member");
        type(member, "/clan accept Wolves");

        // The reply is matched as the console receives it, with colour codes still in & form.
        assertTrue(console("/hclans reload").contains("[console] &8[&6Кланы&8] &ahClans перезагружен."));

        assertEquals("Wolves", plugin.clanManager.getClanByPlayer(member.getUniqueId()).orElseThrow().name());
        assertTrue(plugin.clanManager.isOwner(owner.getUniqueId()));
    }

    @Test
    void oldDatabaseIsUpgradedAndKeepsItsRows() throws Exception {
        // The plugin is disabled before its clans.db is deleted and rebuilt by hand. The new file
        // has a clans table without level, exp or color columns, plus a members table.
        server.disablePlugin(plugin);
        File database = new File(folder.toFile(), "plugins/hClans/clans.db");
        database.delete();
        UUID owner = UUID.randomUUID();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE hclans_clans (clan_key VARCHAR(64) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL, owner_uuid VARCHAR(36) NOT NULL)");
            statement.executeUpdate("CREATE TABLE hclans_members (clan_key VARCHAR(64) NOT NULL, member_uuid VARCHAR(36) NOT NULL, PRIMARY KEY (clan_key, member_uuid))");
            // Only the clan row is inserted; the owner gets no members row.
            statement.executeUpdate("INSERT INTO hclans_clans VALUES ('old', 'Old', '" + owner + "')");
        }

        // Enabling on this file has to upgrade the tables while keeping the existing row.
        plugin = enable();

        Clan old = plugin.clanManager.getClan("Old").orElseThrow();
        assertEquals(owner, old.ownerId());
        // The missing columns read back as level 1 and an empty color.
        assertEquals(1, old.level());
        assertEquals("", old.color());
        // Adding 100 exp and then restarting gives level 2, which shows the new columns are both
        // written and read.
        assertTrue(plugin.clanManager.addClanExp("Old", 100).success);
        restart();
        assertEquals(2, plugin.clanManager.getClan("Old").orElseThrow().level());
    }

    @Test
    void storageThatCannotBeOpenedLeavesThePluginDisabled() throws Exception {
        // A wrong password makes the MySQL connection fail during enable. The test is skipped when
        // no MySQL host is set.
        useMysql("refused_", "wrong-password");

        assertFalse(plugin.isEnabled());
        // The failure must leave the plugin disabled and log a SEVERE line from hClans; if the
        // check fails, the message dumps every server line.
        assertTrue(server.lines.stream().anyMatch(line -> line.startsWith("[hClans] SEVERE: Не удалось инициализировать")), String.join("\n", server.lines));
    }
}
