/*
 * Runs configured action lists. Each entry is a bracketed tag such as [MESSAGE] followed by
 * content; context values are substituted into the content, and the tag selects a private handler
 * from a static map. Handlers read "key:value" parameters separated by " && " and resolve
 * PlaceholderAPI placeholders for each recipient. When the player is null they act on every online
 * player, and location-based handlers then use each online player's position. Title, action bar
 * and boss bar handlers store per-player scheduler task ids and the current boss bar in shared
 * maps, so a newer display replaces an older one. Economy actions reach Vault only through
 * reflection, which is set up once in the constructor.
 */
package ru.pelririx.hclans.actions;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.HexSupport;

public final class ActionExecutor {

    private final Config config;
    private final Main plugin;
    /**
     * Scheduler id of each player's repeating title refresher. A new title cancels the id stored
     * here before it starts, so a player keeps at most one title refresher from this executor.
     */
    private final Map<UUID, Integer> activeTitleTasks = new ConcurrentHashMap<>();
    /**
     * Same per-player bookkeeping as the title map, but for action bar refreshers.
     */
    private final Map<UUID, Integer> activeActionBarTasks = new ConcurrentHashMap<>();
    /**
     * Id of each player's boss bar name refresher. An entry exists only while a bar was shown with
     * updating enabled.
     */
    private final Map<UUID, Integer> activeBossBarTasks = new ConcurrentHashMap<>();
    /**
     * The boss bar currently shown to each player. The delayed hide task removes an entry only if
     * it still maps to its own bar, so an older timer cannot hide a newer bar.
     */
    private final Map<UUID, BossBar> activeBossBars = new ConcurrentHashMap<>();
    /**
     * Matches one inline tag such as "[HoverText:cmd /clan info, text: &eClick]". Group 1 is the
     * click kind, group 2 the click value and group 3 the hover text. The lazy groups stop at the
     * first ", text: " and at the first "]" after it.
     */
    private static final Pattern HOVER_PATTERN = Pattern.compile("\\[HoverText:(cmd|suggest|url) (.*?), text: (.*?)]");
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Vault economy service and its three reflected methods. All stay null when Vault or a
     * registered economy is absent, and only economyProvider is checked before they are used.
     */
    private Object economyProvider;
    private Method economyDeposit;
    private Method economyWithdraw;
    private Method economyGetBalance;

    public ActionExecutor(final Config config, final Main plugin) {
        this.config = config;
        this.plugin = plugin;
        // The reflection lookup runs only here, so an economy registered after this executor is
        // built is not picked up.
        this.setupVaultReflection();
    }

    public void execute(final Player player, final List<String> actions, final Location location, final String target, final String clan,
                       final String members, final String acceptClan, final String denyClan, final String regex, final String min, final String max) {
        // Actions run in list order. An exception that escapes a handler, such as a non-numeric
        // parameter, leaves execute, and the remaining actions do not run.
        for (final String action : actions) {
            if (action == null || action.trim().isEmpty()) continue;
            // Splits at the first space only. "[MESSAGE] Hello {player}" gives the tag "[MESSAGE]"
            // and the content "Hello {player}", while a bare "[CLOSE]" gives empty content.
            final String[] parts = action.split(" ", 2);
            if (parts.length == 0 || parts[0].trim().isEmpty()) continue;

            final String type = parts[0].trim();
            if (type.equals("[]") || type.isEmpty()) continue;

            String actionContent = parts.length > 1 ? parts[1].trim() : "";
            // Context values are substituted before any handler sees the content. Null arguments
            // become empty strings, and {player} becomes empty when there is no player.
            actionContent = actionContent
                    .replace("{player}", player != null ? player.getName() : "")
                    .replace("{prefix}", this.config.settings_prefix)
                    .replace("{target}", target == null ? "" : target)
                    .replace("{clan}", clan == null ? "" : clan)
                    .replace("{members}", members == null ? "" : members)
                    .replace("{acceptClan}", acceptClan == null ? "" : acceptClan)
                    .replace("{denyClan}", denyClan == null ? "" : denyClan)
                    .replace("{regex}", regex == null ? "" : regex)
                    .replace("{min}", min == null ? "" : min)
                    .replace("{max}", max == null ? "" : max);

            // The tag is upper-cased before lookup, so "[message]" also matches. Tags that are not
            // in the map are skipped without any message.
            final Action actionHandler = ActionFactory.actions.get(type.toUpperCase());
            if (actionHandler != null) {
                actionHandler.execute(this, player, actionContent, location, this.config);
            }
        }
    }

    // Инициализация рефлексии для Vault
    private void setupVaultReflection() {
        try {
            // The Economy interface is loaded by name, since the class does not import it. A
            // missing class throws ClassNotFoundException, which the catch below absorbs.
            final Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            final RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(economyClass);
            // With no registered economy all fields stay null, and [VAULT] actions do nothing.
            if (provider == null) return;

            this.economyProvider = provider.getProvider();
            this.economyDeposit = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            this.economyWithdraw = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            this.economyGetBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
        } catch (final Throwable ignored) {
            // Any failure, including a missing method signature, clears the provider. handleVault
            // then returns early instead of invoking a null Method.
            this.economyProvider = null;
        }
    }

    private void handleVault(final Player player, final String content) {
        // Without a provider the action returns before its parameters are parsed, so malformed
        // Vault content is ignored.
        if (this.economyProvider == null) return;

        final Map<String, String> params = this.parseParams(content);
        final String action = params.getOrDefault("action", "give");
        // Example content: "action:take && count:250". count is parsed before any player is
        // touched, so a non-numeric value throws NumberFormatException out of execute.
        final double count = Double.parseDouble(params.getOrDefault("count", "1.0"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p -> executeVaultAction(p, action, count));
        } else {
            executeVaultAction(player, action, count);
        }
    }

    private void executeVaultAction(final Player player, final String action, final double amount) {
        try {
            // Action names are case-insensitive and several synonyms map onto deposit and
            // withdraw. The results returned by the Vault calls are not inspected.
            switch (action.toLowerCase()) {
                case "give":
                case "add":
                    economyDeposit.invoke(economyProvider, player, amount);
                    break;

                case "remove":
                case "take":
                case "delete":
                    economyWithdraw.invoke(economyProvider, player, amount);
                    break;

                case "clear":
                    // "clear" withdraws the whole balance when it is positive. Zero or negative
                    // balances are left unchanged.
                    final double balanceToClear = ((Number) economyGetBalance.invoke(economyProvider, player)).doubleValue();
                    if (balanceToClear > 0) {
                        economyWithdraw.invoke(economyProvider, player, balanceToClear);
                    }
                    break;

                case "set":
                    // "set" moves the balance to amount by depositing or withdrawing the
                    // difference. A target of 100 with a balance of 30 deposits 70, a balance of
                    // 150 withdraws 50, and a balance of exactly 100 makes no call.
                    final double currentBalance = ((Number) economyGetBalance.invoke(economyProvider, player)).doubleValue();
                    final double difference = amount - currentBalance;
                    if (difference > 0) {
                        economyDeposit.invoke(economyProvider, player, difference);
                    } else if (difference < 0) {
                        economyWithdraw.invoke(economyProvider, player, Math.abs(difference));
                    }
                    break;

                default:
                    this.plugin.getLogger().warning("Неизвестное действие Vault: " + action);
            }
        } catch (final Throwable throwable) {
            this.plugin.getLogger().log(Level.WARNING, "Не удалось выполнить действие Vault " + action, throwable);
        }
    }

    private void handleClose(final Player player) {
        // A null player closes the open inventory of every online player.
        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(HumanEntity::closeInventory);
        } else {
            player.closeInventory();
        }
    }

    private void handlePlayer(final Player player, final String content) {
        final Map<String, String> params = this.parseParams(content);
        // "/spawn" is used when the content has no execute key.
        final String execute = params.getOrDefault("execute", "/spawn");

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p -> executePlayerCommand(p, execute));
        } else {
            executePlayerCommand(player, execute);
        }
    }

    private void executePlayerCommand(final Player player, final String command) {
        // {player} is replaced with the recipient's name, and then the recipient's placeholders
        // are resolved.
        String finalCommand = command.replace("{player}", player.getName());
        finalCommand = this.formatWithPlaceholders(finalCommand, player);
        // performCommand takes the command without its slash, so a leading "/" is stripped;
        // "/spawn" runs "spawn".
        if (finalCommand.startsWith("/")) finalCommand = finalCommand.substring(1);
        player.performCommand(finalCommand);
    }

    private void handleAchievement(final Player player, final String content) {
        final Map<String, String> params = this.parseParams(content);
        // The icon is an item id without a namespace. "minecraft:" is prepended later, so
        // "icon:diamond_sword" becomes "minecraft:diamond_sword".
        final String icon = params.getOrDefault("icon", "bedrock");
        final String title = params.getOrDefault("title", "title");
        final String description = params.getOrDefault("description", "description");
        // Boolean.parseBoolean returns true only for "true" in any case; any other value turns
        // chat announcement off.
        final boolean announceToChat = Boolean.parseBoolean(params.getOrDefault("announceToChat", "true"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    grantAdvancement(p, title, "minecraft:" + icon, description, announceToChat));
        } else {
            grantAdvancement(player, title, "minecraft:" + icon, description, announceToChat);
        }
    }

    private void grantAdvancement(final Player player, final String title, final String icon,
                                  final String description, final boolean announceToChat) {
        try {
            // The key is a name-based UUID of the four display values joined by newlines.
            // Identical parameters therefore reuse one registered advancement, and any change
            // registers a new one. The separators keep, for example, title "ab" with description
            // "c" apart from "a" with "bc".
            final NamespacedKey key = new NamespacedKey(this.plugin, "hachievement_" + UUID.nameUUIDFromBytes(
                    (title + '\n' + icon + '\n' + description + '\n' + announceToChat).getBytes(StandardCharsets.UTF_8)));
            Advancement advancement = Bukkit.getAdvancement(key);

            // The advancement is created on first use. If creation fails, the grant is skipped
            // without any message.
            if (advancement == null) {
                advancement = createRepeatableAdvancement(key, title, icon, description, announceToChat);
                if (advancement == null) return;
            }

            final AdvancementProgress progress = player.getAdvancementProgress(advancement);
            // Every awarded criterion is revoked first and then all remaining ones are awarded, so
            // the advancement completes again on each call. The remaining list is read after the
            // revoke loop, so it includes the criteria just revoked.
            for (final String criterion : progress.getAwardedCriteria()) {
                progress.revokeCriteria(criterion);
            }
            for (final String criterion : progress.getRemainingCriteria()) {
                progress.awardCriteria(criterion);
            }

        } catch (final Exception ignored) {
        }
    }

    private Advancement createRepeatableAdvancement(final NamespacedKey key, final String title, final String icon,
                                                   final String description, final boolean announceToChat) {
        try {
            // Builds the advancement JSON: a task frame with a toast, parented to
            // minecraft:story/root, with a single criterion "triggered" that grantAdvancement
            // awards directly. Title and description pass through escapeJson; the icon is inserted
            // as given.
            final String json = String.format(
                    "{\"display\":{\"icon\":{\"item\":\"%s\"},\"title\":\"%s\",\"description\":\"%s\"," +
                    "\"frame\":\"task\",\"show_toast\":true,\"announce_to_chat\":%b,\"hidden\":false}," +
                    "\"parent\":\"minecraft:story/root\",\"criteria\":{\"triggered\":{" +
                    "\"trigger\":\"minecraft:player_interacted_with_entity\",\"conditions\":{\"entity\":" +
                    "{\"type\":\"minecraft:armor_stand\",\"nbt\":\"{Tags:[\\\"achievement_trigger\\\"]}\"}}}}}",
                    icon, escapeJson(title), escapeJson(description), announceToChat);

            // Registers the JSON under the key through Bukkit's unsafe API and then looks the key
            // up again to get the registered instance. Any exception here yields null.
            Bukkit.getUnsafe().loadAdvancement(key, json);
            return Bukkit.getAdvancement(key);

        } catch (final Exception e) {
            return null;
        }
    }

    private static String escapeJson(final String text) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes a\"b\\c.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void handleMessage(final Player player, final String content) {
        // Placeholders are resolved separately for each recipient, so when the player is null
        // every online player sees their own values.
        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    p.sendMessage(this.parseHoverClickableText(this.formatWithPlaceholders(content, p), p)));
        } else {
            player.sendMessage(this.parseHoverClickableText(this.formatWithPlaceholders(content, player), player));
        }
    }

    private void handleBroadcast(final Player source, final String raw) {
        // Sends to the server audience as a whole rather than looping over players. Placeholders
        // are resolved once against the source player, and only HexSupport.format is applied when
        // the source is null.
        this.plugin.getServer().sendMessage(
                this.parseHoverClickableText(this.formatWithPlaceholders(raw, source), source));
    }

    private Component parseHoverClickableText(final String content, final Player player) {
        // Only the first hover tag is used. The tag is cut out, and the whole remaining text
        // carries the hover and click. "&aJoin [HoverText:suggest /clan join, text: &7Click]"
        // becomes "&aJoin " that suggests "/clan join" and shows "&7Click" on hover.
        final Matcher matcher = HOVER_PATTERN.matcher(content);
        if (matcher.find()) {
            final String type = matcher.group(1).trim();
            final String value = this.formatWithPlaceholders(matcher.group(2).trim(), player);
            final String hoverTextRaw = matcher.group(3).trim();
            final String baseText = content.substring(0, matcher.start()) + content.substring(matcher.end());

            // The pattern accepts only cmd, suggest and url, so the default branch handles cmd as
            // a run-command click.
            final ClickEvent clickEvent = switch (type.toLowerCase()) {
                case "suggest" -> ClickEvent.suggestCommand(value);
                case "url" -> ClickEvent.openUrl(value);
                default -> ClickEvent.runCommand(value);
            };

            final Component hoverText = SERIALIZER.deserialize(
                    this.formatWithPlaceholders(hoverTextRaw, player));
            final Component baseComponent = SERIALIZER.deserialize(
                    this.formatWithPlaceholders(baseText, player));

            return baseComponent
                    .hoverEvent(HoverEvent.showText(hoverText))
                    .clickEvent(clickEvent);
        }
        // Text without a tag becomes a plain component parsed from legacy section-sign codes.
        return SERIALIZER.deserialize(this.formatWithPlaceholders(content, player));
    }

    private void handleBossBar(final Player player, final String raw) {
        // Content layout is "text && key:value && ...". The first segment is the bar text, and the
        // rest is joined back and parsed as parameters, for example "&cRaid! && color:red &&
        // style:notched_10 && ticks:200".
        final String[] parts = raw.split(" && ");
        final String text = parts.length > 0 ? parts[0].trim() : "";
        final Map<String, String> params = this.parseParams(String.join(" && ", Arrays.copyOfRange(parts, 1, parts.length)));

        // valueOf throws IllegalArgumentException for an unknown color or overlay name, and that
        // ends the whole action list. Bad ticks values fail the same way.
        final BossBar.Color color = BossBar.Color.valueOf(params.getOrDefault("color", "YELLOW").toUpperCase());
        final BossBar.Overlay style = BossBar.Overlay.valueOf(params.getOrDefault("style", "PROGRESS").toUpperCase());
        // ticks is the bar's lifetime in server ticks, at 20 per second; the default of 100 is
        // five seconds.
        final int ticks = Integer.parseInt(params.getOrDefault("ticks", "100"));
        final boolean updating = Boolean.parseBoolean(params.getOrDefault("updating", "true"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    sendBossBarToPlayer(p, text, color, style, ticks, updating));
        } else {
            sendBossBarToPlayer(player, text, color, style, ticks, updating);
        }
    }

    private void sendBossBarToPlayer(final Player player, final String text, final BossBar.Color color,
                                    final BossBar.Overlay style, final int ticks, final boolean updating) {
        final UUID playerUuid = player.getUniqueId();
        // The old refresher is cancelled and the old bar hidden before the new bar is registered,
        // so a replaced bar does not stay on screen.
        cancelTask(playerUuid, this.activeBossBarTasks);

        if (this.activeBossBars.containsKey(playerUuid)) {
            player.hideBossBar(this.activeBossBars.get(playerUuid));
        }

        final BossBar bossBar = BossBar.bossBar(
                SERIALIZER.deserialize(this.formatWithPlaceholders(text, player)),
                1.0f, color, style);
        this.activeBossBars.put(playerUuid, bossBar);
        player.showBossBar(bossBar);

        if (updating) {
            // Starts at once and then renames the bar every 20 ticks with freshly resolved
            // placeholders, for as long as the player has a registered bar.
            final int taskId = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, () -> {
                if (this.activeBossBars.containsKey(playerUuid)) {
                    bossBar.name(SERIALIZER.deserialize(this.formatWithPlaceholders(text, player)));
                }
            }, 0L, 20L).getTaskId();
            this.activeBossBarTasks.put(playerUuid, taskId);
        }

        // The delayed hide uses remove(key, value), which succeeds only if this bar is still
        // current. If a newer bar replaced it in between, this timer leaves the newer bar and its
        // refresher alone.
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
            if (this.activeBossBars.remove(playerUuid, bossBar)) {
                player.hideBossBar(bossBar);
                cancelTask(playerUuid, this.activeBossBarTasks);
            }
        }, ticks);
    }

    // Эффект
    private void handleEffect(final Location location, final String raw) {
        final Map<String, String> params = this.parseParams(raw);
        // The effect name is matched against Bukkit Effect constants without regard to case. data
        // and radius are passed to playEffect unchanged.
        final String effect = params.getOrDefault("effect", "WITHER_SPAWNED");
        final int data = Integer.parseInt(params.getOrDefault("data", "0"));
        final int radius = Integer.parseInt(params.getOrDefault("radius", "5"));

        if (location == null) {
            // A null location plays the effect once at each online player's position.
            Bukkit.getOnlinePlayers().forEach(p -> playEffectAtLocation(p.getLocation(), effect, data, radius));
        } else {
            playEffectAtLocation(location, effect, data, radius);
        }
    }

    private void playEffectAtLocation(final Location location, final String effect, final int data, final int radius) {
        try {
            // Unknown effect names throw IllegalArgumentException, which is swallowed, so nothing
            // plays.
            final Effect effectEnum = Effect.valueOf(effect.toUpperCase());
            location.getWorld().playEffect(location, effectEnum, data, radius);
        } catch (final IllegalArgumentException ignored) {
        }
    }

    /**
     * Обработчик звуков
     *
     * @param player Игрок для получения звука
     * @param content Параметры звука
     */
    private void handleSound(final Player player, final String content) {
        final Map<String, String> params = this.parseParams(content);
        // Defaults give a full-volume experience-orb sound at normal pitch when keys are missing.
        final String sound = params.getOrDefault("sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        final float volume = Float.parseFloat(params.getOrDefault("volume", "1.0"));
        final float pitch = Float.parseFloat(params.getOrDefault("pitch", "1.0"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p -> playSoundForPlayer(p, sound, volume, pitch));
        } else {
            playSoundForPlayer(player, sound, volume, pitch);
        }
    }

    /**
     * Воспроизводит звук для конкретного игрока
     *
     * @param player Игрок для получения звука
     * @param sound Название звука
     * @param volume Громкость
     * @param pitch Высота тона
     */
    private void playSoundForPlayer(final Player player, final String sound, final float volume, final float pitch) {
        try {
            // The sound plays at the player's own position through Player.playSound. Unknown names
            // and any other exception are swallowed.
            final Sound soundEnum = Sound.valueOf(sound.toUpperCase());
            player.playSound(player.getLocation(), soundEnum, volume, pitch);
        } catch (final Exception ignored) {}
    }

    /**
     * Обработчик ActionBar сообщений
     *
     * @param player Игрок для получения ActionBar
     * @param content Текст и параметры ActionBar
     */
    private void handleActionBar(final Player player, final String content) {
        // Uses the same "text && key:value" layout as the boss bar.
        final String[] parts = content.split(" && ");
        final String text = parts.length > 0 ? parts[0].trim() : "";
        final Map<String, String> params = this.parseParams(String.join(" && ", Arrays.copyOfRange(parts, 1, parts.length)));

        final int ticks = Integer.parseInt(params.getOrDefault("ticks", "100"));
        final boolean updating = Boolean.parseBoolean(params.getOrDefault("updating", "true"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    sendActionBarToPlayer(p, text, ticks, updating));
        } else {
            sendActionBarToPlayer(player, text, ticks, updating);
        }
    }

    /**
     * Отправляет ActionBar сообщение конкретному игроку
     *
     * @param player Игрок для получения ActionBar
     * @param text Текст для отображения
     * @param ticks Время отображения в тиках
     * @param updating Флаг автоматического обновления
     */
    private void sendActionBarToPlayer(final Player player, final String text, final int ticks, final boolean updating) {
        final UUID playerUuid = player.getUniqueId();
        // Any previous refresher is cancelled first, so two refreshers cannot take turns
        // overwriting each other's text.
        this.cancelTask(playerUuid, this.activeActionBarTasks);

        // The text is sent at once whether or not updating is enabled. Without updating, this
        // single send is all that happens.
        player.sendActionBar(SERIALIZER.deserialize(this.formatWithPlaceholders(text, player)));

        if (updating) {
            // The refresher resends the text every 20 ticks, re-resolving placeholders on each
            // run.
            final int taskId = this.plugin.getServer().getScheduler().runTaskTimer(
                    this.plugin,
                    () -> player.sendActionBar(SERIALIZER.deserialize(this.formatWithPlaceholders(text, player))),
                    0L, 20L).getTaskId();
            this.activeActionBarTasks.put(playerUuid, taskId);
            // Stops the refresher after ticks through the conditional cancel. Bar A sent at tick 0
            // with ticks 100 and bar B sent at tick 40: at tick 100, A's timer finds B's id in the
            // map and does nothing.
            this.plugin.getServer().getScheduler().runTaskLater(this.plugin,
                    () -> this.cancelTask(playerUuid, taskId, this.activeActionBarTasks), ticks);
        }
    }

    /**
     * Обработчик Title сообщений
     *
     * @param player Игрок для получения Title
     * @param content Текст заголовка, подзаголовка и параметры
     */
    private void handleTitle(final Player player, final String content) {
        // Accepts "Title && key:value" or "Title <> Subtitle && key:value". In the second form
        // parameters are read only after the subtitle, the title segment is not split on " && ",
        // and any segments after a second " <> " are ignored.
        final String[] parts = content.split(" <> ");
        final String[] titleParts = parts.length == 1 ? parts[0].split(" && ") : parts;
        final String titleText = titleParts.length > 0 ? titleParts[0].trim() : "";
        final String subtitleText;

        // Stays empty when no parameters are given, so the defaults below apply.
        Map<String, String> params = new HashMap<>();

        if (parts.length > 1) {
            final String[] subParts = parts[1].split(" && ");
            subtitleText = subParts[0].trim();
            if (subParts.length > 1) {
                params = this.parseParams(String.join(" && ", Arrays.copyOfRange(subParts, 1, subParts.length)));
            }
        } else {
            subtitleText = "";
            if (titleParts.length > 1) {
                params = this.parseParams(String.join(" && ", Arrays.copyOfRange(titleParts, 1, titleParts.length)));
            }
        }

        // ticks bounds only the refresher; the first title's own display time is set separately by
        // its Times.
        final int ticks = Integer.parseInt(params.getOrDefault("ticks", "100"));
        final boolean updating = Boolean.parseBoolean(params.getOrDefault("updating", "true"));

        if (player == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    sendTitleToPlayer(p, titleText, subtitleText, ticks, updating));
        } else {
            sendTitleToPlayer(player, titleText, subtitleText, ticks, updating);
        }
    }

    /**
     * Отправляет Title сообщение конкретному игроку
     *
     * @param player Игрок для получения Title
     * @param titleText Основной текст заголовка
     * @param subtitleText Текст подзаголовка
     * @param ticks Время отображения в тиках
     * @param updating Флаг автоматического обновления
     */
    private void sendTitleToPlayer(final Player player, final String titleText, final String subtitleText,
                                  final int ticks, final boolean updating) {
        final UUID playerUuid = player.getUniqueId();
        // Cancels the previous refresher before the new title is shown, in the same way as the
        // action bar.
        this.cancelTask(playerUuid, this.activeTitleTasks);

        final Component title = SERIALIZER.deserialize(this.formatWithPlaceholders(titleText, player));
        final Component subtitle = SERIALIZER.deserialize(this.formatWithPlaceholders(subtitleText, player));

        // Times are fade-in, stay and fade-out, each 2000 ms, so a title without updating stays on
        // screen for about six seconds.
        player.showTitle(Title.title(title, subtitle,
                Title.Times.of(Duration.ofMillis(2000L), Duration.ofMillis(2000L), Duration.ofMillis(2000L))));

        if (updating) {
            // Each refresh uses zero fade-in so new text replaces the title without fading in
            // again. Because the 2 s stay is longer than the 1 s period, the title stays up until
            // the refresher stops and then fades out.
            final int taskId = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, () -> {
                final Component t = SERIALIZER.deserialize(this.formatWithPlaceholders(titleText, player));
                final Component st = SERIALIZER.deserialize(this.formatWithPlaceholders(subtitleText, player));
                player.showTitle(Title.title(t, st, Title.Times.of(
                        Duration.ZERO, Duration.ofMillis(2000L), Duration.ofMillis(2000L))));
            }, 0L, 20L).getTaskId();
            this.activeTitleTasks.put(playerUuid, taskId);
            // Uses the same stale-timer guard as the action bar, so a newer title's refresher
            // survives this timer.
            this.plugin.getServer().getScheduler().runTaskLater(this.plugin,
                    () -> this.cancelTask(playerUuid, taskId, this.activeTitleTasks), ticks);
        }
    }

    /**
     * Обработчик консольных команд
     *
     * @param player Игрок в контексте которого выполняется команда
     * @param content Команда для выполнения
     */
    private void handleConsole(final Player player, final String content) {
        // Placeholders are resolved for the player when one is given. The command is dispatched as
        // the console sender, not as the player.
        final String command = this.formatWithPlaceholders(content, player);
        // Blank commands, including content left empty after substitution, are skipped.
        if (command.isBlank()) return;

        final ConsoleCommandSender console = this.plugin.getServer().getConsoleSender();
        this.plugin.getServer().dispatchCommand(console, command);
    }

    // Поддержка плейсхолдеров
    private String formatWithPlaceholders(final String text, final Player player) {
        // Null becomes an empty string, so callers can pass missing text without checks.
        if (text == null) return "";

        // PlaceholderAPI is consulted only when there is a player. HexSupport.format is applied in
        // either case.
        final String withPlaceholders = player == null ? text : PlaceholderAPI.setPlaceholders(player, text);
        return HexSupport.format(withPlaceholders);
    }

    /**
     * Обработчик частиц
     *
     * @param location Локация для спавна частиц
     * @param raw Параметры частиц
     */
    private void handleParticle(final Location location, final String raw) {
        final Map<String, String> params = this.parseParams(raw);
        // Parameter keys are case-sensitive and trimmed, so offSetX must be spelled as shown here.
        final String particle = params.getOrDefault("particle", "CRIT_MAGIC");
        final int count = Integer.parseInt(params.getOrDefault("count", "1"));
        final float offSetX = Float.parseFloat(params.getOrDefault("offSetX", "0.1"));
        final float offSetY = Float.parseFloat(params.getOrDefault("offSetY", "0.1"));
        final float offSetZ = Float.parseFloat(params.getOrDefault("offSetZ", "0.1"));
        final float speed = Float.parseFloat(params.getOrDefault("speed", "1"));
        // color and size are used only for REDSTONE particles; speed is used only for the others.
        final String colorHex = params.getOrDefault("color", "#FDBE00");
        final float size = Float.parseFloat(params.getOrDefault("size", "1.0"));

        if (location == null) {
            // A null location spawns the particles once at each online player's position.
            Bukkit.getOnlinePlayers().forEach(p ->
                    spawnParticleAtLocation(p.getLocation(), particle, count, offSetX, offSetY, offSetZ, speed, colorHex, size));
        } else {
            spawnParticleAtLocation(location, particle, count, offSetX, offSetY, offSetZ, speed, colorHex, size);
        }
    }

    /**
     * Спавнит частицы в указанной локации
     *
     * @param location Локация для спавна
     * @param particle Тип частицы
     * @param count Количество частиц
     * @param offSetX Смещение по X
     * @param offSetY Смещение по Y
     * @param offSetZ Смещение по Z
     * @param speed Скорость
     * @param colorHex Цвет в формате #RRGGBB
     * @param size Размер частиц
     */
    private void spawnParticleAtLocation(final Location location, final String particle, final int count,
                                       final float offSetX, final float offSetY, final float offSetZ,
                                       final float speed, final String colorHex, final float size) {
        try {
            final Particle particleEnum = Particle.valueOf(particle.toUpperCase());

            // REDSTONE needs DustOptions data. "#FDBE00" loses its "#" and parses in base 16 to
            // 0xFDBE00 = 16629248, which is RGB 253, 190, 0. Other particles pass speed as the
            // extra value.
            if (particleEnum == Particle.REDSTONE) {
                final Color color = Color.fromRGB(Integer.parseInt(colorHex.replace("#", ""), 16));
                final Particle.DustOptions dustOptions = new Particle.DustOptions(color, size);
                location.getWorld().spawnParticle(particleEnum, location, count, offSetX, offSetY, offSetZ, dustOptions);
            } else {
                location.getWorld().spawnParticle(particleEnum, location, count, offSetX, offSetY, offSetZ, speed);
            }
        } catch (final IllegalArgumentException ignored) {}
    }

    /**
     * Обработчик фейерверков
     *
     * @param location Локация для спавна фейерверка
     * @param raw Параметры фейерверка
     */
    private void handleFirework(final Location location, final String raw) {
        final Map<String, String> params = this.parseParams(raw);
        final String colorHex = params.getOrDefault("color", "#FDBE00");
        // The firework type is parsed in the handler, so an unknown type throws out of execute
        // rather than being caught in spawnFireworkAtLocation.
        final FireworkEffect.Type type = FireworkEffect.Type.valueOf(
                params.getOrDefault("type", "BALL").toUpperCase());
        final boolean flicker = Boolean.parseBoolean(params.getOrDefault("flicker", "true"));
        final boolean trail = Boolean.parseBoolean(params.getOrDefault("trail", "true"));
        final int power = Integer.parseInt(params.getOrDefault("power", "1"));
        // count is the number of separate firework entities spawned at each location.
        final int count = Integer.parseInt(params.getOrDefault("count", "1"));

        if (location == null) {
            Bukkit.getOnlinePlayers().forEach(p ->
                    spawnFireworkAtLocation(p.getLocation(), colorHex, type, flicker, trail, power, count));
        } else {
            spawnFireworkAtLocation(location, colorHex, type, flicker, trail, power, count);
        }
    }

    /**
     * Спавнит фейерверк в указанной локации
     *
     * @param location Локация для спавна
     * @param colorHex Цвет в формате #RRGGBB
     * @param type Тип фейерверка
     * @param flicker Мигание
     * @param trail След
     * @param power Сила фейерверка
     * @param count Количество фейерверков
     */
    private void spawnFireworkAtLocation(final Location location, final String colorHex, final FireworkEffect.Type type,
                                       final boolean flicker, final boolean trail, final int power, final int count) {
        try {
            // The color is parsed once, before anything is spawned, so a bad hex value spawns
            // nothing.
            final Color color = Color.fromRGB(Integer.parseInt(colorHex.replace("#", ""), 16));
            for (int i = 0; i < count; i++) {
                // Each firework is its own entity carrying one effect with the shared color, type,
                // flicker and trail.
                final Firework firework = location.getWorld().spawn(location, Firework.class);
                final FireworkMeta meta = firework.getFireworkMeta();

                final FireworkEffect effect = FireworkEffect.builder()
                        .with(type)
                        .withColor(color)
                        .flicker(flicker)
                        .trail(trail)
                        .build();

                meta.addEffect(effect);
                meta.setPower(power);
                // The edited meta, with the effect and the power value, is applied back to the
                // entity here.
                firework.setFireworkMeta(meta);
            }
        } catch (final Exception ignored) {}
    }

    /**
     * Отменяет задачу по UUID игрока
     *
     * @param playerUuid UUID игрока
     * @param taskMap Карта активных задач
     */
    private void cancelTask(final UUID playerUuid, final Map<UUID, Integer> taskMap) {
        // Removes whatever task is recorded for the player, whichever display started it. A
        // missing entry makes this a no-op.
        final Integer taskId = taskMap.remove(playerUuid);
        if (taskId != null) {
            this.plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Отменяет задачу, только если у игрока всё ещё именно она
     *
     * @param playerUuid UUID игрока
     * @param taskId ID задачи
     * @param taskMap Карта активных задач
     */
    private void cancelTask(final UUID playerUuid, final int taskId, final Map<UUID, Integer> taskMap) {
        // The conditional remove compares the boxed taskId with equals, so it cancels only while
        // the entry still names this exact task.
        if (taskMap.remove(playerUuid, taskId)) {
            this.plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Парсит параметры действия из строки
     *
     * @param content Строка с параметрами
     * @return Map с параметрами
     */
    private Map<String, String> parseParams(final String content) {
        final Map<String, String> params = new HashMap<>();
        // Null or blank content returns an empty map, so every lookup falls back to its default.
        if (content == null || content.trim().isEmpty()) return params;

        // "sound:BLOCK_NOTE_BLOCK_PLING && volume:0.5" gives {sound=BLOCK_NOTE_BLOCK_PLING,
        // volume=0.5}. Each segment splits at its first colon only, so "description:Time: 5m"
        // keeps "Time: 5m". Segments without a colon are dropped, and a repeated key keeps its
        // last value.
        for (final String part : content.split(" && ")) {
            final String[] kv = part.split(":", 2);
            if (kv.length == 2) params.put(kv[0].trim(), kv[1].trim());
        }
        return params;
    }

    /**
     * One signature is shared by every tag. The executor is passed in, so the static lambdas in
     * ActionFactory can call its private handlers.
     */
    interface Action {
        /**
         * Выполняет действие
         *
         * @param executor Вспомогательный класс с методами
         * @param player Игрок
         * @param content Контент действия
         * @param location Локация для выполнения действия
         * @param config Конфигурация плагина
         */
        void execute(ActionExecutor executor, Player player, String content, Location location, Config config);
    }

    static class ActionFactory {
        /**
         * Registry keyed by the exact bracketed, upper-cased tag text, for example "[ACHIVEMENT]".
         * It is filled once in the static initializer and only read after that.
         */
        static final Map<String, Action> actions = new HashMap<>();

        static {
            // PARTICLE, EFFECT and FIREWORK receive the location; the other tags receive the
            // player.
            actions.put("[PARTICLE]", (executor, player, content, location, config) -> executor.handleParticle(location, content));
            actions.put("[MESSAGE]", (executor, player, content, location, config) -> executor.handleMessage(player, content));
            actions.put("[SOUND]", (executor, player, content, location, config) -> executor.handleSound(player, content));
            actions.put("[TITLE]", (executor, player, content, location, config) -> executor.handleTitle(player, content));
            actions.put("[ACTIONBAR]", (executor, player, content, location, config) -> executor.handleActionBar(player, content));
            actions.put("[CONSOLE]", (executor, player, content, location, config) -> executor.handleConsole(player, content));
            actions.put("[BROADCAST]", (executor, player, content, location, config) -> executor.handleBroadcast(player, content));
            actions.put("[BOSSBAR]", (executor, player, content, location, config) -> executor.handleBossBar(player, content));
            actions.put("[ACHIVEMENT]", (executor, player, content, location, config) -> executor.handleAchievement(player, content));
            actions.put("[EFFECT]", (executor, player, content, location, config) -> executor.handleEffect(location, content));
            actions.put("[VAULT]", (executor, player, content, location, config) -> executor.handleVault(player, content));
            actions.put("[PLAYER]", (executor, player, content, location, config) -> executor.handlePlayer(player, content));
            actions.put("[FIREWORK]", (executor, player, content, location, config) -> executor.handleFirework(location, content));
            // CLOSE ignores its content and only closes inventories.
            actions.put("[CLOSE]", (executor, player, content, location, config) -> executor.handleClose(player));
        }
    }
}
