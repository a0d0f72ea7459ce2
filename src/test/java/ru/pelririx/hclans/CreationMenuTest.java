/*
 * Drives clan creation through the menu that /clan create opens: the command opens a 27-slot
 * inventory, clicks on fixed slots change the pending name style, slot 24 creates the clan and
 * slot 26 cancels it. The tests read each item's display name back to see the menu's state. They
 * then check the finished clan both through the clan manager and through the %hclans_clan%
 * placeholder. A draft outlives closing the inventory but not cancelling. Clicks from another
 * player or outside the menu leave everything as it was.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInInventory;
import standin.StandInPlayer;

/** /clan create through the creation menu of the shipped clanCreator.yml. */
class CreationMenuTest extends PluginTestBase {

    /**
     * Turns '§' into '&' so that expectations keep the config notation: a name stored as "§aText"
     * compares equal to "&aText". The slot must hold an item with meta.
     */
    private static String name(StandInInventory inventory, int slot) {
        return inventory.getItem(slot).getItemMeta().getDisplayName().replace('§', '&');
    }

    @Test
    void confirmCreatesTheClanWithTheChosenStyle() {
        StandInPlayer player = join("Steve");
        // type returns only the lines printed during this command, so index 0 is the inventory
        // header and the last line is the hint sent after opening.
        List<String> shown = type(player, "/clan create Wolves");
        assertEquals("[Steve] inventory: " + PREFIX + " &8Создание клана (27)", shown.get(0));
        // The confirm button previews the name one letter at a time, each letter with its own
        // legacy &x colour. The &F&F&5&5&5&5 form is #FF5555. Passing shown.toString() prints
        // every line if the slot is missing.
        assertTrue(shown.contains("[Steve]   slot 24: LIME_WOOL \"&aСоздать клан\" | &x&F&F&5&5&5&5W&x&F&F&7&7&3&3o&x&F&F&9&9&1&1l&x&F&F&B&B&1&1v&x&F&F&D&D&3&3e&x&F&F&F&F&5&5s"), shown.toString());
        assertEquals(message(player, "&7Настройте вид клана и нажмите «Создать клан»."), shown.get(shown.size() - 1));
        StandInInventory menu = player.getOpenInventory();

        // Slot 11 picks lower case, so slot 10 ("normal") turns grey. A plain click on 19 steps
        // the first colour from FF5555 to FFAA00. Slot 13 toggles bold and swaps its item to lime
        // dye.
        server.click(player, 11, false);
        assertEquals("&aМалые буквы", name(menu, 11));
        assertEquals("&7Обычный", name(menu, 10));
        server.click(player, 19, false);
        assertEquals("&x&F&F&A&A&0&0Первый цвет", name(menu, 19));
        server.click(player, 13, false);
        assertEquals("&a&lЖирный", name(menu, 13));
        assertEquals(Material.LIME_DYE, menu.getItem(13).getType());

        server.click(player, 24, false);

        assertNull(player.getOpenInventory());
        assertTrue(server.lines.contains(message(player, "&aКлан Wolves создан.")));
        assertEquals("#FFAA00&lᴡ#FFAA00&lᴏ#FFAA00&lʟ#FFBB11&lᴠ#FFDD33&lᴇ#FFFF55&lꜱ", plugin.clanManager.getClan("Wolves").orElseThrow().displayName());
        assertEquals("&x&F&F&A&A&0&0&lᴡ&x&F&F&A&A&0&0&lᴏ&x&F&F&A&A&0&0&lʟ&x&F&F&B&B&1&1&lᴠ&x&F&F&D&D&3&3&lᴇ&x&F&F&F&F&5&5&lꜱ",
                PlaceholderAPI.setPlaceholders(player, "%hclans_clan%").replace('§', '&'));
    }

    @Test
    void colourClicksWrapBothWaysAndStylesToggle() {
        StandInPlayer player = join("Steve");
        type(player, "/clan create Wolves");
        StandInInventory menu = player.getOpenInventory();
        // Clicks flagged true and false step the colour in opposite directions and wrap at the
        // list ends. From FF5555, a true click gives FFFFFF and a false click brings it back.
        server.click(player, 20, true);
        assertEquals("&x&F&F&5&5&5&5Второй цвет", name(menu, 20));
        server.click(player, 19, true);
        assertEquals("&x&F&F&F&F&F&FПервый цвет", name(menu, 19));
        server.click(player, 19, false);
        assertEquals("&x&F&F&5&5&5&5Первый цвет", name(menu, 19));
        // Italic is toggled once and underline twice, so italic ends on (green) and underline ends
        // off (red).
        server.click(player, 14, false);
        server.click(player, 15, false);
        server.click(player, 15, false);
        assertEquals("&a&oКурсив", name(menu, 14));
        assertEquals("&c&nПодчёркнутый", name(menu, 15));
    }

    @Test
    void closingKeepsADraftAndCancelDropsIt() {
        StandInPlayer player = join("Steve");
        type(player, "/clan create Wolves");
        server.click(player, 11, false);
        // Only the inventory closes; reopening with the same name shows lower case still chosen,
        // so the draft survived.
        player.closeInventory();
        type(player, "/clan create Wolves");
        assertEquals("&aМалые буквы", name(player.getOpenInventory(), 11));

        server.click(player, 26, false);
        assertTrue(server.lines.contains(message(player, "&cСоздание клана отменено.")));
        assertNull(player.getOpenInventory());
        assertFalse(plugin.clanManager.hasClan(player.getUniqueId()));
        // After the cancel at slot 26, reopening shows the default: "normal" (slot 10) is selected
        // again.
        type(player, "/clan create Wolves");
        assertEquals("&aОбычный", name(player.getOpenInventory(), 10));
    }

    @Test
    void foreignClicksChangeNothingAndInvalidNamesOpenNoMenu() {
        StandInPlayer player = join("Steve");
        StandInPlayer other = join("Alex");
        // "ab" has two characters, below the 3 to 16 range, so only the error is printed and no
        // menu opens.
        assertEquals(List.of(message(other, "&cНазвание: от 3 до 16 символов, шаблон [A-Za-z0-9_]+.")), type(other, "/clan create ab"));
        assertNull(other.getOpenInventory());

        type(player, "/clan create Wolves");
        StandInInventory menu = player.getOpenInventory();
        server.click(player, 40, false);
        other.openInventory(menu);
        server.click(other, 24, false);
        server.click(other, 19, false);
        assertEquals("&x&F&F&5&5&5&5Первый цвет", name(menu, 19));
        assertFalse(plugin.clanManager.hasClan(player.getUniqueId()));
        assertFalse(plugin.clanManager.hasClan(other.getUniqueId()));
        assertEquals(menu, player.getOpenInventory());
    }
}
