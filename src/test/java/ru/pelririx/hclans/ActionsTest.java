/*
 * Drives every action type of the config lists through /clan and checks what the player, the
 * world, the console and the economy get back. prepareDataFolder turns the creation menu off and
 * rewrites config.yml. After that, the owner's help runs one line of each action type, and the
 * create, invite and kick usage lists run VAULT, timed display and CLOSE actions. Tests type
 * commands, read the lines the server printed, and advance ticks to watch the timed displays run
 * out.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Every action type of the config lists, run by the owner's /clan help (actions.help.owner) and usage lists. */
class ActionsTest extends PluginTestBase {
    private static final String OWNER_HELP = """
                  - '[MESSAGE] {prefix} &7Вы глава клана &f{clan}&7, участников: &f{members}'
                  - '[MESSAGE] {prefix} &f/clan invite <игрок>&7, &f/clan kick <игрок>&7, &f/clan delete {clan}'
            """;

    @Override
    protected void prepareDataFolder(File dataFolder) throws Exception {
        writeConfig(dataFolder, "clanCreator.yml", "enable: true", "enable: false");
        // The [UNKNOWN] line and the empty entry are expected to print nothing in the first test.
        writeConfig(dataFolder, "config.yml", OWNER_HELP.replace("            ", ""), """
                      - '[MESSAGE] {prefix} #FDBE00Привет &l{player} из {clan} (%hclans_members%)'
                      - '[MESSAGE] Принять [HoverText:cmd /clan accept {clan}, text: &aНажми]'
                      - '[MESSAGE] Ввести [HoverText:suggest /clan invite , text: Подсказка]'
                      - '[MESSAGE] Сайт [HoverText:url https://example.org, text: Ссылка]'
                      - '[UNKNOWN] ничего'
                      - ''
                      - '[TITLE] &aЗаголовок {clan} <> &7Подзаголовок && ticks:40 && updating:false'
                      - '[ACTIONBAR] &eПанель && ticks:30 && updating:true'
                      - '[BOSSBAR] &cПолоса %hclans_counter% && ticks:40 && updating:true && color:RED'
                      - '[SOUND] sound:ENTITY_EXPERIENCE_ORB_PICKUP && volume:0.5 && pitch:2'
                      - '[PARTICLE] particle:REDSTONE && count:5 && color:#FF0000'
                      - '[PARTICLE] particle:CRIT_MAGIC && count:3'
                      - '[EFFECT] effect:WITHER_SPAWNED'
                      - '[FIREWORK] type:STAR && color:#00FF00 && power:2 && count:2'
                      - '[ACHIVEMENT] title:Клан "{clan}" && icon:diamond'
                      - '[CONSOLE] hclans levels {clan} addexp 10'
                      - '[PLAYER] execute:/clan leave'
                      - '[BROADCAST] &eВсем привет от {player}'
                      - '[VAULT] action:give && count:100'
                      - '[VAULT] action:take && count:30'
                """.replace("                ", "      "),
                "      - '[MESSAGE] {prefix} &7Использование: &f/clan create <название>'", """
                      - '[VAULT] action:set && count:50'
                      - '[TITLE] Первый <> Под && ticks:40'
                      - '[ACTIONBAR] Первая && ticks:40'
                      - '[BOSSBAR] Первая && ticks:40'
                """.stripTrailing(),
                "      - '[MESSAGE] {prefix} &7Использование: &f/clan invite <игрок>'", """
                      - '[VAULT] action:clear'
                      - '[TITLE] Второй <> Под && ticks:100'
                      - '[ACTIONBAR] Вторая && ticks:100'
                      - '[BOSSBAR] Вторая && ticks:100'
                """.stripTrailing(),
                "      - '[MESSAGE] {prefix} &7Использование: &f/clan kick <игрок>'", "      - '[CLOSE]'");
    }

    @Test
    void everyActionTypeReachesThePlayerOrTheWorld() throws Exception {
        StandInPlayer owner = join("Owner");
        StandInPlayer other = join("Other");
        type(owner, "/clan create Wolves");
        AtomicInteger counter = new AtomicInteger();
        // The placeholder counts its own calls, so the boss bar reads 1 on its first render and 2
        // only if updating:true renders it again.
        plugin.clanManager.registerPlaceholder("counter", player -> String.valueOf(counter.incrementAndGet()));

        List<String> shown = type(owner, "/clan");

        // Expected output: the hex colour comes out as &x&f&d&b&e&0&0 and the title has a 2000 ms
        // fade-in. FIREWORK count:2 yields two lines, while PARTICLE color, [UNKNOWN] and the
        // empty entry leave no trace. The CONSOLE line adds 10 exp, and PLAYER runs /clan leave,
        // which the owner is refused.
        assertEquals(List.of(
                "[Owner] message: " + PREFIX + " &x&f&d&b&e&0&0Привет &lOwner из Wolves (1)",
                "[Owner] message: Принять  (hover: &aНажми; click: run_command /clan accept Wolves)",
                "[Owner] message: Ввести  (hover: Подсказка; click: suggest_command /clan invite)",
                "[Owner] message: Сайт  (hover: Ссылка; click: open_url https://example.org)",
                "[Owner] title: &aЗаголовок Wolves | &7Подзаголовок, fade-in 2000 ms",
                "[Owner] actionbar: &eПанель",
                "[Owner] bossbar: &cПолоса 1",
                "[Owner] sound: ENTITY_EXPERIENCE_ORB_PICKUP 0.5 2.0",
                "[world] particle: REDSTONE x 5",
                "[world] particle: CRIT_MAGIC x 3",
                "[world] effect: WITHER_SPAWNED",
                "[world] firework: STAR #00FF00 power 2",
                "[world] firework: STAR #00FF00 power 2",
                "[Owner] advancement: Клан \"Wolves\"",
                "[console] " + PREFIX + " &aКлан Wolves: уровень 1, опыт 10.",
                "[Owner] performs: clan leave",
                message(owner, "&cГлава не может покинуть клан, удалите его."),
                "[broadcast] &eВсем привет от Owner"), shown);
        assertEquals(10L, plugin.clanManager.getClan("Wolves").orElseThrow().exp());
        // Giving 100 and then taking 30 leaves 70 for the owner, and the other player's balance
        // shows that the VAULT actions touch only the player running the list.
        assertEquals(70D, server.economy.getBalance(owner));
        assertEquals(0D, server.economy.getBalance(other));

        int start = server.lines.size();
        // Both real time and ticks advance here. The updating action bar is sent at least twice
        // more, and the boss bar is rendered again with 2 before it is hidden once its 40 ticks
        // end.
        Thread.sleep(1100);
        server.tick(60);
        List<String> later = server.lines.subList(start, server.lines.size());
        assertTrue(later.stream().filter("[Owner] actionbar: &eПанель"::equals).count() >= 2, later.toString());
        assertTrue(later.contains("[Owner] bossbar: &cПолоса 2"), later.toString());
        assertTrue(later.contains("[Owner] bossbar hidden"), later.toString());
        start = server.lines.size();
        // A further 60 ticks print nothing, so every timed display has ended.
        server.tick(60);
        assertEquals(List.of(), server.lines.subList(start, server.lines.size()));
        // Running the list again shows the advancement again while the server still holds only
        // one, so the second run reuses it.
        assertTrue(type(owner, "/clan").contains("[Owner] advancement: Клан \"Wolves\""));
        assertEquals(1, server.advancements.size());
    }

    @Test
    void laterTitleActionBarAndBossBarOutlastTheEarlierOnes() {
        StandInPlayer player = join("Steve");
        type(player, "/clan create");
        server.tick(20);
        type(player, "/clan invite");
        int invited = server.lines.size();
        server.tick(30);
        int start = server.lines.size();
        server.tick(30);
        List<String> later = server.lines.subList(start, server.lines.size());
        assertTrue(later.contains("[Steve] title: Второй | Под, fade-in 0 ms"), later.toString());
        assertTrue(later.contains("[Steve] actionbar: Вторая"), later.toString());
        assertFalse(server.lines.subList(invited, server.lines.size()).contains("[Steve] bossbar hidden"));
    }

    @Test
    void vaultSetAndClearAndClose() {
        StandInPlayer player = join("Steve");
        type(player, "/clan create");
        assertEquals(50D, server.economy.getBalance(player));
        type(player, "/clan invite");
        assertEquals(0D, server.economy.getBalance(player));
        player.openInventory(org.bukkit.Bukkit.createInventory(null, 9, "Другое"));
        type(player, "/clan kick");
        assertNull(player.getOpenInventory());
    }
}
