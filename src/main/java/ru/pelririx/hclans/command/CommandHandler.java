/*
 * Handles the plugin's admin command in two forms, reload and levels <clan> <action> <amount>, and
 * offers tab completion for both. Each form checks its own permission first; reload hands off to
 * the main plugin, and levels maps the action word to a ClanManager call and reports the result.
 * Any other shape of arguments prints both usage messages. The config can be swapped through
 * reload so that message texts follow a configuration reload.
 */
package ru.pelririx.hclans.command;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.config.Config;

public final class CommandHandler implements CommandExecutor, TabCompleter {
    /**
     * Accepted level actions, used both for validation and for tab completion; an action listed
     * here without a switch case in handleLevels falls to the default failure.
     */
    private static final List<String> LEVEL_ACTIONS = List.of("addlvl", "addexp", "removelvl", "removeexp", "setlevel", "setexp");

    private final Main plugin;
    private Config config;

    public CommandHandler(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void reload(Config config) {
        this.config = config;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Argument counts must match exactly, so "reload extra" or "levels x y" fall through to
        // the usage messages.
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            handleReload(sender);
            return true;
        }

        if (args.length == 4 && "levels".equalsIgnoreCase(args[0])) {
            handleLevels(sender, args);
            return true;
        }

        sender.sendMessage(config.messages_reloadUsage);
        sender.sendMessage(config.messages_levelsUsage);
        // Returns true on every path so Bukkit never prints the command's usage line from
        // plugin.yml.
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("reload", "levels"), args[0]);
        }

        // Clan names are sorted case-insensitively, then filtered by the typed prefix.
        if (args.length == 2 && "levels".equalsIgnoreCase(args[0])) {
            return filter(plugin.clanManager.getClans().stream()
                    .map(Clan::name)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList()), args[1]);
        }

        if (args.length == 3 && "levels".equalsIgnoreCase(args[0])) {
            return filter(LEVEL_ACTIONS, args[2]);
        }

        return Collections.emptyList();
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("hclans.reload")) {
            sender.sendMessage(config.messages_reloadNoPermission);
            return;
        }

        boolean success = plugin.reloadPluginState();
        sender.sendMessage(success ? config.messages_reloadSuccess : config.messages_reloadFailed);
    }

    private void handleLevels(CommandSender sender, String[] args) {
        if (!sender.hasPermission("hclans.levels")) {
            sender.sendMessage(config.messages_levelsNoPermission);
            return;
        }

        String clanName = args[1];
        String action = args[2].toLowerCase(Locale.ROOT);
        if (!LEVEL_ACTIONS.contains(action)) {
            sender.sendMessage(config.messages_levelsUsage);
            return;
        }

        // Text that does not parse becomes -1, which every action rejects: setexp accepts 0 and
        // up, and the others need at least 1.
        long amount = parseAmount(args[3]);
        if ("setexp".equals(action) ? amount < 0L : amount <= 0L) {
            sender.sendMessage(config.messages_levelsInvalidAmount);
            return;
        }

        OperationResult result;
        switch (action) {
            // Level amounts are clamped to Integer.MAX_VALUE before the int cast, so 5000000000
            // becomes 2147483647 instead of wrapping.
            case "addlvl" -> result = plugin.clanManager.addClanLevel(clanName, (int) Math.min(Integer.MAX_VALUE, amount));
            case "addexp" -> result = plugin.clanManager.addClanExp(clanName, amount);
            case "removelvl" -> result = plugin.clanManager.removeClanLevel(clanName, (int) Math.min(Integer.MAX_VALUE, amount));
            case "removeexp" -> result = plugin.clanManager.removeClanExp(clanName, amount);
            case "setlevel" -> result = plugin.clanManager.setClanLevel(clanName, (int) Math.min(Integer.MAX_VALUE, amount));
            case "setexp" -> result = plugin.clanManager.setClanExp(clanName, amount);
            default -> result = OperationResult.failure(ResultType.VALIDATION_ERROR);
        }

        // NOT_FOUND gets its own message and is checked before the generic failure.
        if (result.type == ResultType.NOT_FOUND) {
            sender.sendMessage(config.messages_levelsClanNotFound);
            return;
        }

        if (!result.success) {
            sender.sendMessage(config.messages_levelsFailed);
            return;
        }

        sender.sendMessage(formatLevelsMessage(config.messages_levelsSuccess, result));
    }

    private long parseAmount(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }

    /**
     * Reads clan, level and exp from the result's placeholders; a missing key becomes empty text.
     */
    private String formatLevelsMessage(String template, OperationResult result) {
        return template
                .replace("{clan}", String.valueOf(result.placeholders.getOrDefault("clan", "")))
                .replace("{level}", String.valueOf(result.placeholders.getOrDefault("level", "")))
                .replace("{exp}", String.valueOf(result.placeholders.getOrDefault("exp", "")));
    }

    private List<String> filter(List<String> values, String input) {
        // Case-insensitive prefix match that keeps the input order; an empty input returns every
        // value.
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .collect(Collectors.toList());
    }
}
