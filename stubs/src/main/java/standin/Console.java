// Stand-in server's console: loads the plug-in jars of a server folder and runs what players and the
// console type, one line at a time, on the thread that also runs the scheduler 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private static final String END = "\u0000end";
    private static final long TICK_MILLIS = 50L;

    private final StandInServer server;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        StandInServer server = new StandInServer(folder, System.out);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<PluginClassLoader> loaders = new ArrayList<>();
        Map<PluginClassLoader, YamlConfiguration> pending = new LinkedHashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), loaders);
            loaders.add(loader);
            try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                pending.put(loader, YamlConfiguration.loadConfiguration(reader));
            }
        }
        // A plug-in is enabled after the plug-ins of its depend and softdepend that are here.
        while (!pending.isEmpty()) {
            List<String> waiting = pending.values().stream().map(description -> description.getString("name")).toList();
            PluginClassLoader next = pending.keySet().stream()
                    .filter(loader -> Stream.of("depend", "softdepend")
                            .flatMap(key -> pending.get(loader).getStringList(key).stream()).noneMatch(waiting::contains))
                    .findFirst().orElse(pending.keySet().iterator().next());
            pending.remove(next);
            server.enablePlugin(next, next.findResource("plugin.yml"));
        }

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.put(line);
                }
            } catch (Exception ignored) {
            } finally {
                input.add(END);
            }
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        for (String line = input.poll(TICK_MILLIS, TimeUnit.MILLISECONDS); !END.equals(line) && !"stop".equals(line);
                line = input.poll(TICK_MILLIS, TimeUnit.MILLISECONDS)) {
            if (line != null) {
                console.handle(line);
            } else {
                server.tick(1);
            }
        }
        List<JavaPlugin> plugins = new ArrayList<>(server.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(server::disablePlugin);
        System.exit(0);
    }

    /** A plug-in jar's class loader that also finds the classes of the other plug-ins' jars, as a server's does. */
    private static final class PluginClassLoader extends URLClassLoader {
        private final List<PluginClassLoader> loaders;

        private PluginClassLoader(URL jar, List<PluginClassLoader> loaders) {
            super(new URL[] {jar}, Console.class.getClassLoader());
            this.loaders = loaders;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException missing) {
                for (PluginClassLoader other : loaders) {
                    if (other != this && other.findResource(name.replace('.', '/') + ".class") != null) {
                        return other.loadClass(name);
                    }
                }
                throw missing;
            }
        }
    }

    /** Runs one typed line. */
    private void handle(String line) throws InterruptedException {
        String[] words = line.split(" ", 3);
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        } else if (words[0].equals("join") && words.length == 2) {
            server.join(words[1]);
        } else if (words[0].equals("wait") && words.length == 2) {
            for (long tick = 0, ticks = Math.round(Double.parseDouble(words[1]) * 20); tick < ticks; tick++) {
                Thread.sleep(TICK_MILLIS);
                server.tick(1);
            }
        } else if (words.length >= 2 && words[1].startsWith("/")) {
            handlePlayerLine(words[0], line.substring(words[0].length() + 1), words);
        } else if (words.length >= 2 && List.of("quit", "perm", "tab", "click", "close", "papi", "balance").contains(words[0])) {
            handlePlayerLine(words[1], line, words);
        } else {
            server.print("unknown line: " + line);
        }
        server.showChangedInventories();
    }

    private void handlePlayerLine(String name, String rest, String[] words) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            server.print(name + " is not online");
            return;
        }
        String argument = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "quit" -> server.quit(player);
            case "perm" -> player.addPermission(argument);
            case "tab" -> server.print("[" + name + "] tab: " + String.join(", ", server.tabComplete(player, argument.substring(1))));
            case "click" -> {
                String[] click = argument.split(" ");
                server.click(player, Integer.parseInt(click[0]), click.length > 1 && click[1].equals("right"));
            }
            case "close" -> player.closeInventory();
            case "papi" -> server.print("[" + name + "] papi: " + PlaceholderAPI.setPlaceholders(player, argument));
            case "balance" -> server.print("[" + name + "] balance: " + server.economy.getBalance(player));
            default -> server.dispatchCommand(player, rest.substring(1));
        }
    }
}
