/*
 * Checks that enabling hClans writes config.yml and clanCreator.yml, registers the three API
 * services, the commands and the placeholder expansion. Disabling then removes the expansion and
 * makes a manager reference kept from before refuse work.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import standin.StandInPlayer;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableWritesConfigsAndRegistersEverythingThatDisableRemoves() {
        File dataFolder = new File(folder.toFile(), "plugins/hClans");
        // If enabling failed, the message prints every server line so that the cause is visible.
        assertTrue(plugin.isEnabled(), String.join("\n", server.lines));
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "clanCreator.yml").isFile());
        assertSame(plugin.clanManager, Bukkit.getServicesManager().load(ClanApi.class));
        assertNotNull(Bukkit.getServicesManager().load(ClanSkullAPI.class));
        assertNotNull(Bukkit.getServicesManager().load(ClanDatabaseApi.class));
        assertNotNull(server.getPluginCommand("clan").getExecutor());
        assertNotNull(server.getPluginCommand("hclans").getTabCompleter());
        StandInPlayer player = join("Steve");
        assertEquals("нет", PlaceholderAPI.setPlaceholders(player, "%hclans_has_clan%"));

        ClanApi api = plugin.clanManager;
        // After this, %hclans_has_clan% is left as plain text. The ClanApi held from before
        // refuses to create clans and finds none.
        server.disablePlugin(plugin);

        assertEquals("%hclans_has_clan%", PlaceholderAPI.setPlaceholders(player, "%hclans_has_clan%"));
        assertFalse(api.createClan(player.getUniqueId(), "Wolves").success);
        assertTrue(api.getClan("Wolves").isEmpty());
    }
}
