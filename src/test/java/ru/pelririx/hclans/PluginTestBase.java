package ru.pelririx.hclans;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server in a fresh folder and enables hClans on it, as the console does. */
public abstract class PluginTestBase {
    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected Main plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(folder.toFile(), null);
        prepareDataFolder(new File(folder.toFile(), "plugins/hClans"));
        plugin = enable();
    }

    @AfterEach
    void stopServer() {
        server.getPlugins().forEach(server::disablePlugin);
    }

    /** Lets a test write configs before the plug-in starts. */
    protected void prepareDataFolder(File dataFolder) throws Exception {
    }

    protected Main enable() throws Exception {
        return (Main) server.enablePlugin(Main.class.getClassLoader(), Main.class.getClassLoader().getResource("plugin.yml"));
    }

    /** Disables the plug-in, writes a shipped config with the replacements and enables it again. */
    protected Main restartWith(String name, String... replacements) throws Exception {
        server.disablePlugin(plugin);
        writeConfig(new File(folder.toFile(), "plugins/hClans"), name, replacements);
        plugin = enable();
        return plugin;
    }

    protected Main restart() throws Exception {
        server.disablePlugin(plugin);
        plugin = enable();
        return plugin;
    }

    /** Writes a shipped config with the given replacements into the data folder. */
    protected static void writeConfig(File dataFolder, String name, String... replacements) throws Exception {
        String text = new String(Main.class.getClassLoader().getResourceAsStream(name).readAllBytes());
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            if (!text.contains(replacements[index])) throw new IllegalArgumentException(replacements[index]);
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, name).toPath(), text);
    }

    /** A message line the player is shown from a config action starting with {prefix}. */
    protected static String message(StandInPlayer player, String text) {
        return "[" + player.getName() + "] message: " + PREFIX + " " + text;
    }

    protected static final String PREFIX = "&8[&6Кланы&8]";

    /** Cancels every event of the given type, as a listener of another plug-in would. */
    protected void cancelEvents(Class<? extends Event> type) {
        server.registerEvents(new Listener() {
            @EventHandler
            public void onEvent(Event event) {
                if (type.isInstance(event)) ((Cancellable) event).setCancelled(true);
            }
        }, plugin);
    }

    protected StandInPlayer join(String name) {
        return server.join(name);
    }

    /** The player types a command; returns the lines printed meanwhile. */
    protected List<String> type(StandInPlayer player, String command) {
        int start = server.lines.size();
        server.dispatchCommand(player, command.substring(1));
        return server.lines.subList(start, server.lines.size());
    }

    protected List<String> console(String command) {
        int start = server.lines.size();
        server.dispatchCommand(server.getConsoleSender(), command.substring(1));
        return server.lines.subList(start, server.lines.size());
    }
}
