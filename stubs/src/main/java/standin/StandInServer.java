// Stand-in for a Minecraft server: players, plug-ins, commands, events, services, a tick scheduler
// and one world. Everything a player or the world is shown is printed as one line, § codes as &.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, UnsafeValues {
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder()
            .character('&').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final StandInEconomy economy = new StandInEconomy();
    final StandInWorld world = new StandInWorld(this);
    private final File folder;
    private final PrintStream out;
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    public final Map<NamespacedKey, LoadedAdvancement> advancements = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleSender();
    private long currentTick;
    private int lastTaskId;

    /** A server working in the folder; lines it prints go to out as well (null prints nowhere). */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        register(Economy.class, economy, null, ServicePriority.Normal);
    }

    void print(String line) {
        String shown = line.replace('§', '&');
        lines.add(shown);
        if (out != null) {
            out.println(shown);
        }
    }

    /** A component as legacy text with & codes, then its hover text and click action if it has them. */
    static String text(Component component) {
        String result = AMPERSAND.serialize(component);
        HoverEvent<?> hover = component.hoverEvent();
        ClickEvent click = component.clickEvent();
        if (hover != null || click != null) {
            result += " (hover: " + (hover != null && hover.value() instanceof Component value ? AMPERSAND.serialize(value) : "")
                    + "; click: " + (click == null ? "" : click.action() + " " + click.value()) + ")";
        }
        return result;
    }

    // ---- what players and the console do ----

    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id);
        players.put(id, player);
        knownNames.put(id, name);
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    /** Completions for a typed command line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /** A left or right click of the player on a raw slot of the inventory open for them. */
    public void click(StandInPlayer player, int slot, boolean right) {
        if (player.getOpenInventory() == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        callEvent(new InventoryClickEvent(player, player.getOpenInventory(), slot, right));
        showChangedInventories();
    }

    public void tick(int ticks) {
        for (int index = 0; index < ticks; index++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.cancelled || task.nextTick > currentTick) {
                    continue;
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException exception) {
                    task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " generated an exception", exception);
                }
                if (task.period > 0 && !task.cancelled) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
            showChangedInventories();
        }
    }

    void showChangedInventories() {
        new ArrayList<>(players.values()).forEach(StandInPlayer::showChangedInventory);
    }

    // ---- plug-ins ----

    /** Loads the plugin that plugin.yml describes from the class loader, gives it plugins/NAME and enables it. */
    public JavaPlugin enablePlugin(ClassLoader loader, URL pluginYml) throws ReflectiveOperationException, IOException {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        ConfigurationSection commandSection = description.getConfigurationSection("commands");
        for (String command : commandSection == null ? List.<String>of() : commandSection.getKeys(false)) {
            pluginCommands.put(command, new PluginCommand(plugin));
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, new File(folder, "plugins/" + name), logger, pluginCommands);
        commands.putAll(pluginCommands);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, exception);
            disablePlugin(plugin);
        }
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public PluginCommand getPluginCommand(String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        // Gives null while the owning plugin is disabled, so such a command is reported as unknown
        // and completes to nothing. Bukkit's getPluginCommand returns the command regardless, and
        // running it then throws a CommandException.
        return command == null || !command.getPlugin().isEnabled() ? null : command;
    }

    private PluginCommand command(String label) {
        return getPluginCommand(label.startsWith("/") ? label.substring(1) : label);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        HandlerList.call(event);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        tasks.values().removeIf(task -> task.plugin == plugin);
        HandlerList.unregisterAll(plugin);
        services.removeIf(registration -> registration.getPlugin() == plugin);
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | LinkageError exception) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public void sendMessage(Component message) {
        // Prints a single broadcast line instead of delivering the message to every online player
        // and the console, as Bukkit does.
        print("[broadcast] " + text(message));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // This is a snapshot copy, so players who join or quit afterwards do not show in it.
        // Bukkit's collection is a live read-only view of the player list.
        return List.copyOf(players.values());
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : offlinePlayer(id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online
                : offlinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static OfflinePlayer offlinePlayer(UUID id, String name) {
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        // Finds only advancements added through loadAdvancement. Vanilla advancements are absent,
        // so their keys give null here, while Bukkit finds them.
        return advancements.get(key);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new StandInProfile(id, name);
    }

    // ---- UnsafeValues: an advancement's title and criterion names, read from its JSON ----

    @Override
    public Advancement loadAdvancement(NamespacedKey key, String json) {
        // Only the unescaped title and the top-level criterion names are kept; the title falls
        // back to the key's text. For "criteria":{"a":{"trigger":"x"},"b":{}}, quotes are read
        // only at depth 0, which gives [a, b]. The closing brace drives the depth to -1 and ends
        // the scan.
        Matcher title = Pattern.compile("\"title\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        List<String> criteria = new ArrayList<>();
        int start = json.indexOf("\"criteria\":{");
        int depth = 0;
        for (int index = start + "\"criteria\":{".length(); start >= 0 && index < json.length() && depth >= 0; index++) {
            char current = json.charAt(index);
            if (current == '{') {
                depth++;
            } else if (current == '}') {
                depth--;
            } else if (current == '"' && depth == 0) {
                int end = json.indexOf('"', index + 1);
                criteria.add(json.substring(index + 1, end));
                index = end;
            }
        }
        LoadedAdvancement advancement = new LoadedAdvancement(title.find() ? title.group(1).replaceAll("\\\\(.)", "$1") : key.toString(), criteria);
        // Loading a key again replaces the earlier entry, whereas Bukkit rejects an advancement
        // whose key already exists.
        advancements.put(key, advancement);
        return advancement;
    }

    public record LoadedAdvancement(String title, List<String> criteria) implements Advancement {
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(registration -> registration.service() == service && registration.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream()
                .filter(registration -> registration.service() == service)
                .max((first, second) -> first.priority().compareTo(second.priority()))
                .orElse(null);
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(++lastTaskId, plugin, runnable, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(++lastTaskId, plugin, runnable, currentTick + Math.max(1L, delay), 0L);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long nextTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
