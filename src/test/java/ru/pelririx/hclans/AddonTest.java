package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Addon jars in plugins/hClans/addons/NAME/. */
class AddonTest extends PluginTestBase {
    private File addons;

    @Override
    protected void prepareDataFolder(File dataFolder) throws Exception {
        TestAddon.EVENTS.clear();
        addons = new File(dataFolder, "addons");
        String good = "name: Good\nmain: " + TestAddon.class.getName() + "\nversion: 2.0\n";
        jar(new File(addons, "good/good.jar"), Map.of("plugin.yml", good, "config.yml", "greeting: Привет\ncount: 3\n", "data/extra.txt", "extra"), true);
        jar(new File(addons, "good/lib/library.jar"), Map.of("library.txt", "lib"), false);
        jar(new File(addons, "good/beside.jar"), Map.of("beside.txt", "beside"), false);
        jar(new File(addons, "nomain/nomain.jar"), Map.of("plugin.yml", "name: NoMain\nversion: 1\n"), false);
        jar(new File(addons, "wrongmain/wrong.jar"), Map.of("plugin.yml", "name: WrongMain\nmain: java.lang.Object\n"), false);
    }

    private static void jar(File file, Map<String, String> entries, boolean withAddonClass) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
            if (withAddonClass) {
                for (String name : new String[] {"TestAddon.class", "TestAddon$1.class"}) {
                    out.putNextEntry(new JarEntry("ru/pelririx/hclans/" + name));
                    try (InputStream in = TestAddon.class.getResourceAsStream(name)) {
                        out.write(in.readAllBytes());
                    }
                }
            }
        }
    }

    @Test
    void addonsLoadEnableAndDisableWithThePlugin() throws Exception {
        assertTrue(new File(addons, "README.txt").isFile());
        assertEquals(List.of("load Good", "enable Good"), TestAddon.EVENTS);
        TestAddon addon = TestAddon.enabled;
        assertEquals("2.0", addon.description.version());
        assertNotNull(addon.classLoader.getResource("library.txt"));
        assertNotNull(addon.classLoader.getResource("beside.txt"));
        assertTrue(server.lines.contains("[hClans] WARNING: Аддон nomain пропущен: в plugin.yml внутри jar не указан main-класс."), server.lines.toString());
        assertTrue(server.lines.stream().anyMatch(line -> line.startsWith("[hClans] SEVERE: Не удалось загрузить аддон WrongMain")), server.lines.toString());

        console("/hclans reload");
        assertEquals(List.of("load Good", "enable Good", "disable Good", "load Good", "enable Good"), TestAddon.EVENTS);
        server.disablePlugin(plugin);
        assertEquals("disable Good", TestAddon.EVENTS.get(5));

        restartWith("config.yml", "  addons:\n    enable: true", "  addons:\n    enable: false");
        assertEquals(6, TestAddon.EVENTS.size());
    }

    @Test
    void addonConfigAndResourcesComeFromItsOwnJar() throws Exception {
        TestAddon addon = TestAddon.enabled;
        File config = new File(addons, "good/config.yml");
        assertTrue(config.isFile());
        Files.writeString(config.toPath(), "greeting: Здравствуй\n");
        addon.reloadConfig();
        assertEquals("Здравствуй", addon.getConfig().getString("greeting"));
        assertEquals(3, addon.getConfig().getInt("count"));

        addon.saveResource("/data/extra.txt", false);
        assertEquals("extra", Files.readString(new File(addons, "good/data/extra.txt").toPath()));
        try (InputStream description = addon.getResource("plugin.yml")) {
            assertTrue(new String(description.readAllBytes(), StandardCharsets.UTF_8).contains("name: Good"));
        }
        assertNull(addon.getResource("clanCreator.yml"));
        assertThrows(IllegalArgumentException.class, () -> addon.getResource(" "));
        assertThrows(IllegalArgumentException.class, () -> addon.saveResource("../config.yml", true));
        assertThrows(IllegalArgumentException.class, () -> addon.saveResource("missing.txt", true));
    }

    @Test
    void addonSubCommandsRunAndComplete() {
        StandInPlayer player = join("Steve");
        StandInPlayer hidden = join("Hidden");
        assertEquals(List.of("[Steve] message: Привет clan a,B"), type(player, "/clan list a B"));
        assertEquals(List.of("create", "list"), server.tabComplete(player, "clan "));
        assertEquals(List.of("create"), server.tabComplete(hidden, "clan "));
        assertEquals(List.of("beta"), server.tabComplete(player, "clan list B"));
        assertEquals(List.of("alpha"), server.tabComplete(player, "clan LIST x a"));
        assertEquals(List.of(message(player, "&7Вы не в клане. &f/clan create <название> &7— создать клан.")), type(player, "/clan other"));
        for (String word : new String[] {"create", "delete", "invite", "kick", "accept", "deny", "leave"}) {
            assertThrows(IllegalArgumentException.class, () -> TestAddon.enabled.registerSubCommand(" " + word.toUpperCase() + " ", (p, l, a) -> { }), word);
        }
    }
}
