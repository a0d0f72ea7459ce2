/*
 * Covers the %hclans_*% placeholders. The built-in ones answer for owners, members and invited
 * players without a clan. Placeholders registered by addons go through
 * ClanApi.registerPlaceholder, and configurable texts replace empty and zero answers.
 * createConditions in config.yml compare placeholder values before /clan create goes ahead.
 * Helpers restart and reload the plug-in with a condition block, then register the kills and hours
 * placeholders. The values come from a map that tests fill per player, so one flow is tested with
 * the creation menu both off and on.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.utils.ExpressionChecker;
import standin.StandInPlayer;

/** %hclans_*% placeholders and the create conditions built on them. */
class PlaceholderTest extends PluginTestBase {
    /**
     * All twelve placeholders joined with '|', so that a single call checks them in a fixed order.
     */
    private static final String ALL = "%hclans_has_clan%|%hclans_invite_clan%|%hclans_clan%|%hclans_name%|%hclans_owner%|%hclans_owner_uuid%"
            + "|%hclans_members%|%hclans_member_count%|%hclans_is_owner%|%hclans_roles%|%hclans_role_ids%|%hclans_role_count%";

    /**
     * Replaces '§' with '&' so that results compare against config notation.
     */
    private static String papi(StandInPlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text).replace('§', '&');
    }

    @Test
    void builtInPlaceholdersForOwnerMemberAndPlayerWithoutClan() {
        ClanApi api = plugin.clanManager;
        StandInPlayer owner = join("Owner");
        StandInPlayer member = join("Member");
        StandInPlayer invited = join("Invited");
        api.createClan(owner.getUniqueId(), "Wolves");
        api.invitePlayer("Wolves", owner.getUniqueId(), member.getUniqueId());
        api.acceptInvite(member.getUniqueId(), "Wolves");
        api.invitePlayer("Wolves", owner.getUniqueId(), invited.getUniqueId());

        String uuid = owner.getUniqueId().toString();
        // The invited player counts as having no clan: has_clan is "no" and the names read "no
        // clan". Only invite_clan shows Wolves, while owner_uuid and role_ids are empty.
        assertEquals("да|нет|Wolves|Wolves|Owner|" + uuid + "|2|2|да|&6Глава|owner|1", papi(owner, ALL));
        assertEquals("да|нет|Wolves|Wolves|Owner|" + uuid + "|2|2|нет|&7Участник|member|1", papi(member, ALL));
        assertEquals("нет|Wolves|без клана|без клана|нет||0|0|нет|нет||0", papi(invited, ALL));
    }

    @Test
    void colourPrefixAndDisplayNameAreShown() {
        ClanApi api = plugin.clanManager;
        StandInPlayer coloured = join("Coloured");
        StandInPlayer styled = join("Styled");
        api.createClan(coloured.getUniqueId(), "Wolves");
        api.setClanColor("Wolves", "&6");
        // A #RRGGBB colour in the display name comes out in the &x form, and the &l after "Be"
        // stays in place.
        api.createClan(styled.getUniqueId(), "Bears", "#FDBE00Be&lars");
        assertEquals("&6Wolves", papi(coloured, "%hclans_clan%"));
        assertEquals("&x&F&D&B&E&0&0Be&lars", papi(styled, "%hclans_name%"));
    }

    @Test
    void addonPlaceholdersAnswerWithTheCustomTexts() throws Exception {
        // The empty and zero answers are replaced by the texts set in config: "5" passes through,
        // "" becomes the empty text and "0" becomes the zero text.
        restartWith("config.yml", "    custom:\n      empty: ''\n      zero: '0'", "    custom:\n      empty: 'пусто'\n      zero: 'ноль'");
        ClanApi api = plugin.clanManager;
        Map<String, String> values = Map.of("First", "5", "Second", "", "Third", "0");
        // Registered as "Online" but looked up as %hclans_online%, so keys are matched in lower
        // case.
        api.registerPlaceholder("Online", player -> values.get(player.getName()));
        api.registerPlaceholder("broken", player -> {
            throw new IllegalStateException("boom");
        });
        assertEquals("5", papi(join("First"), "%hclans_online%"));
        assertEquals("пусто", papi(join("Second"), "%hclans_online%"));
        assertEquals("ноль", papi(join("Third"), "%hclans_online%"));
        // A placeholder that throws answers with the empty text and logs a warning naming it.
        assertEquals("пусто", papi(join("Fourth"), "%hclans_broken%"));
        assertTrue(server.lines.stream().anyMatch(line -> line.startsWith("[hClans] WARNING: Плейсхолдер hclans_broken завершился с ошибкой")));
        // "Clan" clashes with the built-in %hclans_clan%, and "online" is already taken, so both
        // are refused.
        assertThrows(IllegalArgumentException.class, () -> api.registerPlaceholder("Clan", player -> "x"));
        assertThrows(IllegalArgumentException.class, () -> api.registerPlaceholder("online", player -> "x"));
        // getPlaceholders keeps registration order and lower-cased keys.
        assertEquals(List.of("online", "broken"), List.copyOf(api.getPlaceholders()));
    }

    /** Two conditions on addon placeholders: key 2 and key 10, checked in that order. */
    private final Map<String, String> levels = new ConcurrentHashMap<>();

    /**
     * Each line of the text block after the first is indented two more spaces so that it nests
     * where "createConditions: {}" stood. Key '10' is written first, but the field's note gives
     * the order in which they are checked.
     */
    private void withConditions(String creatorEnable) throws Exception {
        restartWith("config.yml", "createConditions: {}", """
                createConditions:
                    '10':
                      check: '%hclans_kills%'
                      type: '>='
                      value: 3
                      actions:
                        - '[MESSAGE] Нужно 3 убийства'
                    '2':
                      check: '%hclans_hours%'
                      type: '>'
                      value: 1.5
                      actions:
                        - '[MESSAGE] Нужно больше 1.5 часов'""".replace("\n", "\n  "));
        // clanCreator.yml is rewritten from the shipped copy and reloaded. The kills and hours
        // placeholders are then registered on the manager that exists after the reload.
        writeConfig(new File(folder.toFile(), "plugins/hClans"), "clanCreator.yml", "enable: true", "enable: " + creatorEnable);
        console("/hclans reload");
        // The map is read at each lookup, so values put later still count; a missing entry reads
        // "0".
        plugin.clanManager.registerPlaceholder("kills", player -> levels.getOrDefault(player.getName() + ".kills", "0"));
        plugin.clanManager.registerPlaceholder("hours", player -> levels.getOrDefault(player.getName() + ".hours", "0"));
    }

    /**
     * Neither fails key 2 (0 > 1.5 is false) and sees only that message. HoursOnly passes key 2 (2
     * > 1.5) but fails key 10 (0 >= 3). Both passes, and with the menu on, the clan is created
     * only after clicking confirm.
     */
    private void check(String menu) throws Exception {
        withConditions(menu);
        StandInPlayer neither = join("Neither");
        StandInPlayer hoursOnly = join("HoursOnly");
        StandInPlayer both = join("Both");
        levels.put("HoursOnly.hours", "2");
        levels.put("Both.hours", "2");
        levels.put("Both.kills", "3");
        assertEquals(List.of("[Neither] message: Нужно больше 1.5 часов"), type(neither, "/clan create Wolves"));
        assertEquals(List.of("[HoursOnly] message: Нужно 3 убийства"), type(hoursOnly, "/clan create Wolves"));
        type(both, "/clan create Wolves");
        if (menu.equals("true")) {
            server.click(both, 24, false);
        }
        assertTrue(plugin.clanManager.isOwner(both.getUniqueId()));
    }

    @Test
    void createConditionsWithTheMenuOff() throws Exception {
        check("false");
    }

    @Test
    void createConditionsWithTheMenuOn() throws Exception {
        check("true");
    }

    @Test
    void conditionOperatorsCompareNumbers() {
        StandInPlayer player = join("Steve");
        // -1 means every expression held. Otherwise the result is the key of the failing one, here
        // always 1.
        assertEquals(-1, ExpressionChecker.check(player, Map.of(1, "5 >= 5", 2, "4 <= 5", 3, "5 == 5.0", 4, "6 > 5", 5, "4 < 5")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "4 >= 5")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "6 <= 5")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "5 == 6")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "5 > 5")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "5 < 5")));
        // A player with no clan gets a non-numeric text from %hclans_clan%, which fails the
        // comparison, as does a line with no operator.
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "%hclans_clan% >= 0")));
        assertEquals(1, ExpressionChecker.check(player, Map.of(1, "no operator")));
    }
}
