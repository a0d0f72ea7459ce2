/*
 * Covers the /hclans admin command. Reload re-reads config.yml from disk, builds a new clan
 * manager and registers it as a service again. A failed reload keeps the old manager and leaves
 * the plug-in enabled. The levels subcommand changes a clan's level and experience within the
 * configured bounds, and the member limit follows the current level. Each test reads back the
 * console or player lines that a command produced.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.managers.ClanManager;
import standin.StandInInventory;
import standin.StandInPlayer;

/** /hclans reload and /hclans levels, and clan size by level. */
class HclansCommandTest extends PluginTestBase {
    /**
     * Swapped into config.yml in place of PREFIX, so that replies show whether the reload really
     * used the edited file.
     */
    private static final String NEW_PREFIX = "&8[&bНовые&8]";

    /**
     * The config written at startup; tests edit it in place and then reload.
     */
    private File config() {
        return new File(folder.toFile(), "plugins/hClans/config.yml");
    }

    @Test
    void reloadPutsTheChangedConfigInForceAndRegistersEverythingAgain() throws Exception {
        StandInPlayer player = join("Steve");
        type(player, "/clan create Wolves");
        StandInInventory oldMenu = player.getOpenInventory();
        ClanManager oldManager = plugin.clanManager;
        // The file changes on disk only; nothing sees the new prefix until the reload below.
        Files.writeString(config().toPath(), Files.readString(config().toPath()).replace(PREFIX, NEW_PREFIX));

        assertEquals(List.of("[console] " + NEW_PREFIX + " &ahClans перезагружен."), console("/hclans reload"));

        // Reload makes a new ClanManager. Each API service must then resolve to the new objects,
        // not the ones from before.
        assertNotSame(oldManager, plugin.clanManager);
        assertSame(plugin.clanManager, Bukkit.getServicesManager().load(ClanApi.class));
        assertSame(plugin.clanSkullAPI, Bukkit.getServicesManager().load(ClanSkullAPI.class));
        assertSame(plugin.database, Bukkit.getServicesManager().load(ClanDatabaseApi.class));
        assertEquals("нет", PlaceholderAPI.setPlaceholders(player, "%hclans_has_clan%"));
        assertEquals("[Steve] message: " + NEW_PREFIX + " &7Вы не в клане. &f/clan create <название> &7— создать клан.", type(player, "/clan").get(0));
        // Menus and drafts from before the reload no longer react: the old inventory's slot 19
        // stays FF5555. A menu opened after the reload steps to FFAA00.
        server.click(player, 19, false);
        assertEquals("§x§F§F§5§5§5§5Первый цвет", oldMenu.getItem(19).getItemMeta().getDisplayName());
        type(player, "/clan create Wolves");
        server.click(player, 19, false);
        assertEquals("§x§F§F§A§A§0§0Первый цвет", player.getOpenInventory().getItem(19).getItemMeta().getDisplayName());
    }

    @Test
    void reloadNeedsThePermissionAndFailsWithoutChangingState() throws Exception {
        StandInPlayer player = join("Steve");
        restartWith("clanCreator.yml", "enable: true", "enable: false");
        type(player, "/clan create Wolves");
        assertEquals(List.of("[Steve] message: " + PREFIX + " &cНет прав."), type(player, "/hclans reload"));
        player.addPermission("hclans.reload");
        // An unclosed flow sequence makes the YAML unreadable, so the reload fails.
        Files.writeString(config().toPath(), "settings: [broken");
        ClanManager manager = plugin.clanManager;

        List<String> shown = type(player, "/hclans reload");

        assertEquals("[Steve] message: " + PREFIX + " &cНе удалось перезагрузить hClans, смотрите консоль.", shown.get(shown.size() - 1));
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[hClans] SEVERE: Не удалось перезагрузить hClans")), shown.toString());
        // The failure leaves the earlier manager, the plug-in state and the clan data in place.
        assertSame(manager, plugin.clanManager);
        assertTrue(plugin.isEnabled());
        assertEquals(message(player, "&7Вы глава клана &fWolves&7, участников: &f1"), type(player, "/clan").get(0));
    }

    @Test
    void levelsChangeLevelAndExp() {
        plugin.clanManager.createClan(join("Steve").getUniqueId(), "Wolves");
        // The clan name is matched regardless of case: "wolves" finds Wolves. Adding 150
        // experience moves the clan from level 1 to level 2.
        assertEquals(List.of("[console] " + PREFIX + " &aКлан Wolves: уровень 2, опыт 150."), console("/hclans levels wolves addexp 150"));
    }

    @Test
    void levelRulesAndBounds() {
        StandInPlayer player = join("Steve");
        plugin.clanManager.createClan(player.getUniqueId(), "Wolves");
        // With the config written at startup, the level stays between 1 and 3: addlvl 5 stops at 3
        // and removelvl 10 stops at 1. setlevel leaves the experience at 0. setexp derives the
        // level from the total: 300 gives level 3, 299 gives level 2 and 0 gives level 1.
        // removeexp never goes below 0.
        assertEquals(success(3, 0), console("/hclans levels Wolves addlvl 5"));
        assertEquals(success(1, 0), console("/hclans levels Wolves removelvl 10"));
        assertEquals(success(2, 0), console("/hclans levels Wolves setlevel 2"));
        assertEquals(success(3, 300), console("/hclans levels Wolves setexp 300"));
        assertEquals(success(2, 299), console("/hclans levels Wolves removeexp 1"));
        assertEquals(success(1, 0), console("/hclans levels Wolves removeexp 1000"));
        assertEquals(success(1, 0), console("/hclans levels Wolves setexp 0"));
        assertEquals(success(3, 0), console("/hclans levels Wolves setlevel 7"));
        String invalid = "[console] " + PREFIX + " &cКоличество должно быть положительным числом.";
        assertEquals(List.of(invalid), console("/hclans levels Wolves addexp abc"));
        assertEquals(List.of(invalid), console("/hclans levels Wolves addlvl 0"));
        assertEquals(List.of(invalid), console("/hclans levels Wolves setexp -5"));
        String usage = "[console] " + PREFIX + " &7/hclans levels <клан> <addlvl|addexp|removelvl|removeexp|setlevel|setexp> <количество>";
        assertEquals(List.of(usage), console("/hclans levels Wolves jump 5"));
        assertEquals(List.of("[console] " + PREFIX + " &cКлан не найден."), console("/hclans levels Bears addexp 5"));
        // Without an action and amount, the help lines are printed.
        assertEquals(List.of("[console] " + PREFIX + " &7/hclans reload &8— &fперезагрузить плагин", usage), console("/hclans levels Wolves"));
        // A player without the permission is refused, while the console may use the command.
        assertEquals(List.of(message(player, "&cНет прав.")), type(player, "/hclans levels Wolves addexp 5"));
        // Both sides are sorted because the completion order is not part of the contract. Clan
        // names complete from a lower-case start.
        assertEquals(List.of("levels", "reload").stream().sorted().toList(), server.tabComplete(player, "hclans ").stream().sorted().toList());
        assertEquals(List.of("Wolves"), server.tabComplete(player, "hclans levels w"));
        assertEquals(List.of("setlevel", "setexp"), server.tabComplete(player, "hclans levels Wolves se"));
    }

    /**
     * The single console line expected after a successful levels change on Wolves.
     */
    private static List<String> success(int level, long exp) {
        return List.of("[console] " + PREFIX + " &aКлан Wolves: уровень " + level + ", опыт " + exp + ".");
    }

    @Test
    void clanSizeFollowsTheLevelsMaxMembers() throws Exception {
        // Only the level entry with exp 0 is edited, and its limit is cut to 1, so the owner alone
        // fills the clan.
        restartWith("config.yml", "exp: 0\n        maxMembers: 5", "exp: 0\n        maxMembers: 1");
        ClanApi api = plugin.clanManager;
        StandInPlayer owner = join("Owner");
        StandInPlayer joiner = join("Joiner");
        api.createClan(owner.getUniqueId(), "Wolves");
        api.invitePlayer("Wolves", owner.getUniqueId(), joiner.getUniqueId());
        assertEquals(List.of(message(joiner, "&cВ клане нет свободных мест.")), type(joiner, "/clan accept Wolves"));
        // At level 3 the limit rises, and the invite still stands, so the second accept succeeds.
        console("/hclans levels Wolves setlevel 3");
        assertTrue(type(joiner, "/clan accept Wolves").contains(message(joiner, "&aВы вступили в клан Wolves.")));
    }
}
