/*
 * Covers ClanSkullAPI, loaded from the services manager, for heads made from textures and from
 * players. Texture input may be a full or partial texture URL, a bare hash, a "basehead-" form or
 * a Base64 value, and getHeadValue reads the same Base64 value back. Player heads carry an owning
 * player and an empty value. createHead hands out separate copies, and metas that are not skulls
 * are returned unchanged. The last test checks that the creation menu puts such a head in slot 4.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.ClanSkullAPI;
import standin.StandInPlayer;

/** ClanSkullAPI on the stand-in, where its own fallback (SkullMeta owner, AuthLibHook profile) makes the heads. */
class SkullTest extends PluginTestBase {
    private static final String HASH = "9631597dce4e4051e8d5a543641966ab54fbf25a0ed6047f11e6140d88bf48f";
    /**
     * The Base64 value that every texture form of HASH should come back as.
     */
    private static final String ENCODED = encoded(HASH);

    /**
     * Builds the Base64 of the JSON that points to the texture URL for a hash, the same text
     * getHeadValue should return.
     */
    private static String encoded(String hash) {
        return Base64.getEncoder().encodeToString(
                ("{\"textures\":{\"SKIN\":{\"url\":\"https://textures.minecraft.net/texture/" + hash + "\"}}}").getBytes(StandardCharsets.UTF_8));
    }

    private ClanSkullAPI skulls() {
        return Bukkit.getServicesManager().load(ClanSkullAPI.class);
    }

    private static SkullMeta meta(ItemStack head) {
        assertEquals(Material.PLAYER_HEAD, head.getType());
        return (SkullMeta) head.getItemMeta();
    }

    @Test
    void headsFromTexturesCarryTheEncodedValue() throws Exception {
        ClanSkullAPI skulls = skulls();
        assertEquals(ENCODED, skulls.getHeadValue(skulls.createHead(ENCODED)));
        // Each form with a texture of its own, so that none is answered from the cache of another.
        String[] forms = {"https://textures.minecraft.net/texture/", "http://textures.minecraft.net/texture/", "textures.minecraft.net/texture/", "", "basehead-"};
        // Each form gets HASH plus its index, so one form cannot pass by reusing another's cached
        // head.
        for (int index = 0; index < forms.length; index++) {
            String hash = HASH + index;
            assertEquals(encoded(hash), skulls.getHeadValue(skulls.createHead(forms[index] + hash)), forms[index]);
        }
        assertEquals(ENCODED, skulls.getHeadValue(skulls.createHeadAsync(HASH).get()));
        // Applying a texture to an AIR stack still returns a head carrying that value.
        assertEquals(ENCODED, skulls.getHeadValue(skulls.applyHead(new ItemStack(Material.AIR), HASH)));
        assertEquals(ENCODED, skulls.getHeadValue(skulls.applyHeadAsync(new ItemStack(Material.PLAYER_HEAD), HASH).get()));
        assertEquals(ENCODED, skulls.getHeadValue(skulls.applyHead(new ItemStack(Material.PLAYER_HEAD).getItemMeta(), ENCODED)));
        assertEquals(ENCODED, skulls.getHeadValue(skulls.applyHeadAsync(new ItemStack(Material.PLAYER_HEAD).getItemMeta(), ENCODED).get()));
        // A blank string is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> skulls.createHead(" "));
    }

    @Test
    void headsFromPlayersAreOwnedByThem() throws Exception {
        ClanSkullAPI skulls = skulls();
        StandInPlayer steve = join("Steve");
        assertEquals("Notch", meta(skulls.createHead("Notch")).getOwningPlayer().getName());
        assertEquals(steve.getUniqueId(), meta(skulls.createHead(steve.getUniqueId().toString())).getOwningPlayer().getUniqueId());
        assertSame(steve, meta(skulls.createHead(steve)).getOwningPlayer());
        assertSame(steve, meta(skulls.createHeadAsync(steve).get()).getOwningPlayer());
        assertEquals("Alex", meta(skulls.createHeadAsync("skull-Alex").get()).getOwningPlayer().getName());
        // A head made from a player name has no texture value and reads as "".
        assertEquals("", skulls.getHeadValue(skulls.createHead("Notch")));
    }

    @Test
    void createdHeadsAreCopiesAndOtherMetasStayUnchanged() {
        ClanSkullAPI skulls = skulls();
        ItemStack first = skulls.createHead(HASH);
        ItemMeta renamed = first.getItemMeta();
        renamed.setDisplayName("Изменено");
        first.setItemMeta(renamed);
        // Renaming one created head does not affect the next one for the same hash, so each call
        // returns a separate copy.
        assertNotEquals("Изменено", skulls.createHead(HASH).getItemMeta().getDisplayName());

        ItemMeta stone = new ItemStack(Material.STONE).getItemMeta();
        // A non-skull meta comes back as the same object and gains no value.
        assertSame(stone, skulls.applyHead(stone, HASH));
        assertEquals("", skulls.getHeadValue(stone));
    }

    @Test
    void baseheadMaterialPutsThatHeadIntoTheCreationMenu() {
        StandInPlayer player = join("Steve");
        type(player, "/clan create Wolves");
        // Slot 4 of the creation menu is built from the basehead material in clanCreator.yml.
        assertEquals(ENCODED, skulls().getHeadValue(player.getOpenInventory().getItem(4)));
    }
}
