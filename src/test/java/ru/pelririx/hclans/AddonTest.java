/*
 * Builds addon jars under the plugin's addons folder before start-up. It checks how the plugin
 * loads, reloads and unloads them, and what an addon's class loader, config and resources can see.
 * It also checks how addon sub-commands join /clan. TestAddon.java is compiled during the test and
 * packed into the one valid jar; each other folder holds a jar that must be skipped or fail.
 * EVENTS and enabled are static so that code loaded from the jar can report back to the test.
 */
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.addon.ClansAddon;
import standin.StandInPlayer;

/** Addon jars in plugins/hClans/addons/NAME/. */
public class AddonTest extends PluginTestBase {
    /** What the addon, loaded from its jar alone, records and which instance is enabled. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    public static volatile ClansAddon enabled;
    private File addons;

    @Override
    protected void prepareDataFolder(File dataFolder) throws Exception {
        EVENTS.clear();
        addons = new File(dataFolder, "addons");
        File classes = new File(folder.toFile(), "addon-classes");
        // The compiler returns 0 on success; the test class path lets TestAddon.java compile
        // against ClansAddon.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), new File(getClass().getResource("/TestAddon.java").toURI()).getPath()));
        String good = "name: Good\nmain: ru.pelririx.hclans.TestAddon\nversion: 2.0\n";
        // good holds its description, a config with greeting and count, a data file and the
        // compiled classes. library.jar in lib and beside.jar next to good.jar each carry one text
        // file for the class-loader checks.
        jar(new File(addons, "good/good.jar"), Map.of("plugin.yml", good, "config.yml", "greeting: Привет\ncount: 3\n", "data/extra.txt", "extra"), classes);
        jar(new File(addons, "good/lib/library.jar"), Map.of("library.txt", "lib"), null);
        jar(new File(addons, "good/beside.jar"), Map.of("beside.txt", "beside"), null);
        // nomain has no main entry, wrongmain names a class that is not a ClansAddon, and broken
        // names a class whose static initializer throws.
        jar(new File(addons, "nomain/nomain.jar"), Map.of("plugin.yml", "name: NoMain\nversion: 1\n"), null);
        jar(new File(addons, "wrongmain/wrong.jar"), Map.of("plugin.yml", "name: WrongMain\nmain: java.lang.Object\n"), null);
        jar(new File(addons, "broken/broken.jar"), Map.of("plugin.yml", "name: Broken\nmain: ru.pelririx.hclans.AddonTest$BrokenAddon\n"), null);
    }

    /** A main class whose static initializer fails. */
    public static class BrokenAddon extends ClansAddon {
        static {
            // The always-true test on EVENTS lets the initializer throw, because Java rejects a
            // static initializer that cannot complete normally.
            if (EVENTS != null) throw new IllegalStateException("сломан");
        }
    }

    /**
     * Writes each text entry as UTF-8, then, when a class folder is given, every file directly
     * inside its ru/pelririx/hclans folder under the same path; a null folder adds no classes.
     */
    private static void jar(File file, Map<String, String> entries, File classes) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
            for (File compiled : classes == null ? new File[0] : new File(classes, "ru/pelririx/hclans").listFiles()) {
                out.putNextEntry(new JarEntry("ru/pelririx/hclans/" + compiled.getName()));
                out.write(Files.readAllBytes(compiled.toPath()));
            }
        }
    }

    @Test
    void addonsLoadEnableAndDisableWithThePlugin() throws Exception {
        // Only Good records load and enable. A jar without main gives a warning that names its
        // folder, while the wrong and failing main classes give SEVERE lines that name the
        // plugin.yml name.
        assertTrue(new File(addons, "README.txt").isFile());
        assertEquals(List.of("load Good", "enable Good"), EVENTS);
        ClansAddon addon = enabled;
        // Both extra jars, the one in lib and the one next to good.jar, are on the addon's class
        // path.
        assertNotNull(addon.classLoader.getResource("library.txt"));
        assertNotNull(addon.classLoader.getResource("beside.txt"));
        assertTrue(server.lines.contains("[hClans] WARNING: Аддон nomain пропущен: в plugin.yml внутри jar не указан main-класс."), server.lines.toString());
        assertTrue(server.lines.stream().anyMatch(line -> line.startsWith("[hClans] SEVERE: Не удалось загрузить аддон WrongMain")), server.lines.toString());
        assertTrue(server.lines.stream().anyMatch(line -> line.startsWith("[hClans] SEVERE: Не удалось загрузить аддон Broken")), server.lines.toString());

        // Reload disables the addon, then loads and enables a new instance.
        console("/hclans reload");
        assertEquals(List.of("load Good", "enable Good", "disable Good", "load Good", "enable Good"), EVENTS);
        server.disablePlugin(plugin);
        assertEquals("disable Good", EVENTS.get(5));

        // With addons.enable false after the restart nothing loads, so the count stays at the six
        // events so far.
        restartWith("config.yml", "  addons:\n    enable: true", "  addons:\n    enable: false");
        assertEquals(6, EVENTS.size());
    }

    @Test
    void addonConfigAndResourcesComeFromItsOwnJar() throws Exception {
        ClansAddon addon = enabled;
        File config = new File(addons, "good/config.yml");
        assertTrue(config.isFile());
        // The rewritten file lacks count, yet reloadConfig still yields 3, read from the config
        // inside the jar.
        Files.writeString(config.toPath(), "greeting: Здравствуй\n");
        addon.reloadConfig();
        assertEquals("Здравствуй", addon.getConfig().getString("greeting"));
        assertEquals(3, addon.getConfig().getInt("count"));

        // A leading slash is accepted, and the file lands inside the addon's own folder.
        addon.saveResource("/data/extra.txt", false);
        assertEquals("extra", Files.readString(new File(addons, "good/data/extra.txt").toPath()));
        try (InputStream description = addon.getResource("plugin.yml")) {
            assertTrue(new String(description.readAllBytes(), StandardCharsets.UTF_8).contains("name: Good"));
        }
        // The plugin's own clanCreator.yml cannot be reached through the addon's jar. Blank names,
        // paths leaving the folder and missing resources throw.
        assertNull(addon.getResource("clanCreator.yml"));
        assertThrows(IllegalArgumentException.class, () -> addon.getResource(" "));
        assertThrows(IllegalArgumentException.class, () -> addon.saveResource("../config.yml", true));
        assertThrows(IllegalArgumentException.class, () -> addon.saveResource("missing.txt", true));
    }

    @Test
    void addonSubCommandsRunAndComplete() {
        StandInPlayer player = join("Steve");
        StandInPlayer hidden = join("Hidden");
        // The addon's list sub-command answers with the greeting, the label and its arguments
        // joined by commas, and Hidden is not offered list. The sub-command name matches in any
        // case, and argument completions match the typed prefix regardless of case.
        assertEquals(List.of("[Steve] message: Привет clan a,B"), type(player, "/clan list a B"));
        assertEquals(List.of("create", "list"), server.tabComplete(player, "clan "));
        assertEquals(List.of("create"), server.tabComplete(hidden, "clan "));
        assertEquals(List.of("beta"), server.tabComplete(player, "clan list B"));
        assertEquals(List.of("alpha"), server.tabComplete(player, "clan LIST x a"));
        // An unknown word falls back to the help for a player with no clan.
        assertEquals(List.of(message(player, "&7Вы не в клане. &f/clan create <название> &7— создать клан.")), type(player, "/clan other"));
        // Built-in names are refused even when upper-cased and padded with spaces.
        for (String word : new String[] {"create", "delete", "invite", "kick", "accept", "deny", "leave"}) {
            assertThrows(IllegalArgumentException.class, () -> enabled.registerSubCommand(" " + word.toUpperCase() + " ", (p, l, a) -> { }), word);
        }
    }
}
