/*
 * Discovers, loads, enables and later disables addons kept as subfolders of a configured directory
 * under the plugin's data folder. loadAndEnableAddons scans those subfolders in case-insensitive
 * name order and reads each one's plugin.yml from the first jar that holds it. It then builds a
 * class loader over the folder, its top-level jars and its lib jars, creates the main class as a
 * ClansAddon and calls onLoad, and only after all addons are loaded calls onEnable on each. The
 * loadedAddons map is the state shared with disableAll, which walks it backwards, calls onDisable,
 * closes each class loader and empties the map. Exceptions and linkage errors from one addon are
 * logged, and the loop moves on to the next addon.
 */
package ru.pelririx.hclans.addon;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.config.Config;

/**
 * Nothing here is static: each instance owns its own map of loaded addons, so loading and
 * disabling must be done through the same instance.
 */
public final class AddonManager {

    /**
     * Supplies the data folder, the logger and the parent class loader, and is handed to every
     * addon during initialize.
     */
    private final Main plugin;
    /**
     * Read only for addons_enable and addons_directory, both at the start of loadAndEnableAddons.
     */
    private final Config config;
    /**
     * Keyed by the addon name lowercased with Locale.ROOT, so names that differ only in case share
     * one entry. LinkedHashMap keeps load order, which sets the enable order and, reversed, the
     * disable order.
     */
    private final Map<String, LoadedAddon> loadedAddons = new LinkedHashMap<>();

    /**
     * Only stores the references. Nothing is read from the config or the disk until
     * loadAndEnableAddons runs.
     */
    public AddonManager(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Returns how many addons reached the loaded map. This count includes addons whose onEnable
     * threw, because that failure is logged but the entry is kept. When addons are turned off in
     * the config it returns 0 without touching the disk.
     */
    public int loadAndEnableAddons() {
        if (!this.config.addons_enable) {
            return 0;
        }

        // addons_directory is resolved relative to the plugin data folder. The mkdirs result is
        // not checked; if the folder still cannot be listed, listFiles returns null, which
        // scanAddons treats as no addons.
        File addonsDirectory = new File(this.plugin.getDataFolder(), this.config.addons_directory);
        if (!addonsDirectory.exists()) {
            addonsDirectory.mkdirs();
        }

        // The README is written before scanning, so it appears even when no addon exists yet.
        // scanAddons looks only at subfolders, so README.txt is never taken for an addon.
        ensureReadme(addonsDirectory);

        // All descriptions are gathered before any class is loaded. A folder without a usable
        // plugin.yml or main entry is therefore dropped before a class loader is created for it.
        Map<String, AddonDescription> discoveredAddons = scanAddons(addonsDirectory);
        // Iteration follows the scan map's insertion order, which is the sorted folder order, and
        // this becomes the order of loadedAddons.
        for (AddonDescription description : discoveredAddons.values()) {
            loadAddon(description);
        }

        // Every loadAddon call has finished before the first onEnable runs, so enabling sees the
        // complete set of loaded addons.
        for (LoadedAddon loadedAddon : this.loadedAddons.values()) {
            try {
                loadedAddon.addon.onEnable();
            } catch (Exception | LinkageError exception) {
                this.plugin.getLogger().log(Level.SEVERE, "Не удалось включить аддон " + loadedAddon.description.name(), exception);
            }
        }

        return this.loadedAddons.size();
    }

    /**
     * Works with nothing loaded: the loop then does nothing, and clearing an empty map has no
     * effect.
     */
    public void disableAll() {
        // A reversed copy is used so addons shut down in the opposite order to loading and
        // enabling. For load order A, B, C, onDisable runs for C, then B, then A.
        List<LoadedAddon> reverseOrder = new ArrayList<>(this.loadedAddons.values());
        Collections.reverse(reverseOrder);

        for (LoadedAddon loadedAddon : reverseOrder) {
            // onDisable and close are guarded separately. A throwing onDisable still lets the
            // class loader be closed, and one addon's failure does not skip the rest.
            try {
                loadedAddon.addon.onDisable();
            } catch (Exception | LinkageError exception) {
                this.plugin.getLogger().log(Level.SEVERE, "Не удалось выключить аддон " + loadedAddon.description.name(), exception);
            }

            // Closing the URLClassLoader releases the jar files it opened. It comes after
            // onDisable so the addon can still load classes while shutting down.
            try {
                loadedAddon.classLoader.close();
            } catch (IOException exception) {
                this.plugin.getLogger().log(Level.WARNING, "Не удалось закрыть classloader аддона " + loadedAddon.description.name(), exception);
            }
        }

        // The map is cleared even when some onDisable or close calls failed, so a later
        // loadAndEnableAddons starts from an empty map.
        this.loadedAddons.clear();
    }

    /**
     * Returns descriptions keyed by lowercased name in sorted folder order. Folders without a
     * readable plugin.yml or without a main entry are left out, and an empty map comes back when
     * the directory cannot be listed.
     */
    private Map<String, AddonDescription> scanAddons(File addonsDirectory) {
        Map<String, AddonDescription> result = new LinkedHashMap<>();
        // Only direct subfolders count. Loose files in the addons directory, including README.txt
        // and any jar placed there directly, are ignored.
        File[] addonFolders = addonsDirectory.listFiles(File::isDirectory);
        if (addonFolders == null) {
            return result;
        }

        List<File> sortedFolders = new ArrayList<>();
        Collections.addAll(sortedFolders, addonFolders);
        // Sorting by name while ignoring case makes the load order independent of the file
        // system's listing order. For example, folders beta, Alpha and gamma are visited as Alpha,
        // beta, gamma.
        sortedFolders.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File addonFolder : sortedFolders) {
            // A null result means no jar in the folder holds plugin.yml. Such folders are skipped
            // silently, unlike a missing main below, which logs a warning.
            AddonConfiguration addonConfiguration = loadAddonConfiguration(addonFolder);
            if (addonConfiguration == null) {
                continue;
            }

            YamlConfiguration configuration = addonConfiguration.configuration();
            // A blank or absent name falls back to the folder name: a whitespace-only name in
            // folder Shops gives Shops. version falls back to 1.0 in the same way.
            String name = trimToDefault(configuration.getString("name"), addonFolder.getName());
            // main has no default. It is checked for null or blank before use and is trimmed when
            // stored.
            String mainClass = configuration.getString("main");
            String version = trimToDefault(configuration.getString("version"), "1.0");

            if (mainClass == null || mainClass.trim().isEmpty()) {
                this.plugin.getLogger().warning("Аддон " + addonFolder.getName() + " пропущен: в plugin.yml внутри jar не указан main-класс.");
                continue;
            }

            // put replaces an earlier entry when two folders yield the same lowercased name. If
            // folders A and B both declare Shop, the entry keeps A's position in the map but holds
            // B's description, so only B's addon is loaded, and no message is logged.
            result.put(
                    name.toLowerCase(Locale.ROOT),
                    new AddonDescription(name, mainClass.trim(), version, addonFolder, addonConfiguration.jarFile())
            );
        }

        return result;
    }

    /**
     * Tries the folder's top-level jars in case-insensitive name order and returns the YAML from
     * the first jar with a root-level plugin.yml, together with that jar. Later jars are not
     * examined once one matches, and null means none matched.
     */
    private AddonConfiguration loadAddonConfiguration(File addonFolder) {
        List<File> candidateJars = collectAddonJars(addonFolder);
        for (File jarFile : candidateJars) {
            // A jar that cannot be opened or read is logged in the catch below and skipped, and
            // the search continues with the next jar.
            try (JarFile addonJar = new JarFile(jarFile)) {
                // getJarEntry looks up the exact path plugin.yml at the jar root, so a plugin.yml
                // in a subdirectory of the jar is not found.
                JarEntry descriptionEntry = addonJar.getJarEntry("plugin.yml");
                if (descriptionEntry == null) {
                    continue;
                }

                // The entry is decoded as UTF-8. The configuration is fully built by
                // loadConfiguration before returning, so try-with-resources closing the reader and
                // then the jar does not affect the returned object.
                try (InputStreamReader reader = new InputStreamReader(addonJar.getInputStream(descriptionEntry), StandardCharsets.UTF_8)) {
                    return new AddonConfiguration(YamlConfiguration.loadConfiguration(reader), jarFile);
                }
            } catch (IOException exception) {
                this.plugin.getLogger().log(Level.WARNING, "Не удалось прочитать plugin.yml из jar аддона " + jarFile.getAbsolutePath(), exception);
            }
        }

        return null;
    }

    /**
     * Builds the addon's class loader, creates and initializes its main class, and calls onLoad.
     * Only an addon that passes every step is added to loadedAddons; on any failure its class
     * loader is closed and the error logged.
     */
    private void loadAddon(AddonDescription description) {
        List<URL> classpath = collectClasspath(description.directory());
        // The folder URL is always added first, so this list is empty only when that URL could not
        // be built and no jar URL was added either.
        if (classpath.isEmpty()) {
            this.plugin.getLogger().warning("Аддон " + description.name() + " пропущен: в папке аддона не найдено классов или jar-файлов.");
            return;
        }

        // The plugin's own class loader is the parent. With URLClassLoader's parent-first
        // delegation, ClansAddon and the plugin's classes resolve to the same Class objects the
        // plugin uses, which lets the isAssignableFrom check and the cast below succeed.
        URLClassLoader classLoader = new URLClassLoader(
                classpath.toArray(new URL[0]),
                this.plugin.getClass().getClassLoader()
        );

        try {
            // Passing true runs the main class's static initializers now, inside this try. An
            // error there arrives as ExceptionInInitializerError, a LinkageError, and is caught
            // below.
            Class<?> mainClass = Class.forName(description.mainClass(), true, classLoader);
            // A main class that does not extend ClansAddon is turned into an exception, so it goes
            // through the same close-and-log path as any other load failure.
            if (!ClansAddon.class.isAssignableFrom(mainClass)) {
                throw new IllegalStateException("Главный класс аддона должен наследоваться от ClansAddon.");
            }

            // The class needs a no-argument constructor that is accessible from here. A missing
            // one throws NoSuchMethodException, an inaccessible one IllegalAccessException, and a
            // throwing one InvocationTargetException; all are handled below.
            ClansAddon addon = (ClansAddon) mainClass.getDeclaredConstructor().newInstance();
            // Hands the addon the plugin, its description, its folder, the jar that held
            // plugin.yml and its class loader. This call comes before onLoad.
            addon.initialize(this.plugin, description, description.directory(), description.jarFile(), classLoader);
            addon.onLoad();
            // The entry is stored only after onLoad returns, so an addon whose onLoad throws is
            // never enabled or disabled.
            this.loadedAddons.put(description.name().toLowerCase(Locale.ROOT), new LoadedAddon(description, addon, classLoader));
        } catch (Exception | LinkageError exception) {
            // The loader is closed here because no LoadedAddon holds it and disableAll would never
            // reach it. Closing it releases any jar files it opened.
            try {
                classLoader.close();
            } catch (IOException closeException) {
                this.plugin.getLogger().log(Level.WARNING, "Не удалось закрыть поврежденный classloader аддона " + description.name(), closeException);
            }

            this.plugin.getLogger().log(Level.SEVERE, "Не удалось загрузить аддон " + description.name(), exception);
        }
    }

    /**
     * Returns the folder itself first, then, in case-insensitive name order, each top-level jar
     * and the jars of a lib subfolder at the point where lib sorts. For example, addon.jar, Lib
     * and zeta.jar yield the folder, addon.jar, Lib's jars, then zeta.jar. The class loader
     * searches its URLs in that order.
     */
    private List<URL> collectClasspath(File addonDirectory) {
        List<URL> result = new ArrayList<>();

        try {
            // For an existing directory, toURI adds the trailing slash that URLClassLoader needs
            // to treat the URL as a folder of classes and resources. MalformedURLException is an
            // IOException, so a failure here only logs a warning.
            result.add(addonDirectory.toURI().toURL());
        } catch (IOException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Не удалось добавить папку аддона в classpath: " + addonDirectory.getAbsolutePath(), exception);
        }

        // A null listing, such as for an unreadable folder, leaves just the folder URL.
        File[] files = addonDirectory.listFiles();
        if (files == null) {
            return result;
        }

        List<File> sortedFiles = new ArrayList<>();
        Collections.addAll(sortedFiles, files);
        sortedFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File file : sortedFiles) {
            // Only a subfolder named lib in any letter case is searched, and only one level deep.
            // Other subfolders get no entries of their own, though their files can still be
            // reached by path through the folder URL.
            if (file.isDirectory() && file.getName().equalsIgnoreCase("lib")) {
                result.addAll(collectJarUrls(file));
                continue;
            }

            // Jars are detected only by a case-insensitive .jar extension, so App.JAR counts too.
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                try {
                    result.add(file.toURI().toURL());
                } catch (IOException exception) {
                    this.plugin.getLogger().log(Level.WARNING, "Не удалось добавить jar аддона " + file.getAbsolutePath(), exception);
                }
            }
        }

        return result;
    }

    /**
     * Lists the files in the addon folder whose names end in .jar in any case, sorted
     * case-insensitively, or returns an empty list when the folder cannot be listed. This order
     * decides whose plugin.yml wins in loadAddonConfiguration.
     */
    private List<File> collectAddonJars(File addonFolder) {
        List<File> result = new ArrayList<>();
        File[] files = addonFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (files == null) {
            return result;
        }

        Collections.addAll(result, files);
        result.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Uses the same filter and ordering as collectAddonJars but turns each jar into a URL for the
     * class loader. A jar whose URL cannot be built is logged and left out, and the rest of the
     * addon still loads.
     */
    private List<URL> collectJarUrls(File folder) {
        List<URL> result = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (files == null) {
            return result;
        }

        List<File> sortedFiles = new ArrayList<>();
        Collections.addAll(sortedFiles, files);
        sortedFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        for (File file : sortedFiles) {
            try {
                result.add(file.toURI().toURL());
            } catch (IOException exception) {
                this.plugin.getLogger().log(Level.WARNING, "Не удалось добавить библиотеку аддона " + file.getAbsolutePath(), exception);
            }
        }

        return result;
    }

    /**
     * Writes the addon guide only once. An existing README.txt is left untouched, so local edits
     * survive restarts, and changes to this text reach only directories that have no README yet.
     */
    private void ensureReadme(File addonsDirectory) {
        File readme = new File(addonsDirectory, "README.txt");
        if (readme.exists()) {
            return;
        }

        // Each string becomes one line of the file. The whole list is built in memory and handed
        // to Files.write in a single call.
        List<String> lines = new ArrayList<>();
        Collections.addAll(lines,
                "hClans Addon API",
                "",
                "Каждый аддон должен лежать в plugins/hClans/addons/<название-аддона>/",
                "",
                "Структура папки:",
                " - один или несколько .jar-файлов с классами аддона",
                " - plugin.yml только внутри основного jar аддона",
                " - опционально папка lib/ с зависимостями аддона",
                " - опционально config.yml внутри jar, если аддон использует свой конфиг",
                "",
                "Правила загрузки:",
                " - main-класс обязан наследоваться от ru.pelririx.hclans.addon.ClansAddon",
                " - jars можно класть прямо в папку аддона или в папку lib/",
                " - plugin.yml должен лежать внутри одного из jar в папке аддона",
                "",
                "Поля plugin.yml:",
                " - name: имя аддона, также используется как его идентификатор",
                " - main: полный путь до главного класса",
                " - version: версия аддона",
                "",
                "Пример plugin.yml:",
                "    name: ExampleAddon",
                "    main: me.example.addon.ExampleAddon",
                "    version: 1.0",
                "",
                "Минимальный пример главного класса:",
                "    public final class ExampleAddon extends ClansAddon {",
                "",
                "        private ClanApi api;",
                "",
                "        @Override",
                "        public void onEnable() {",
                "            api = getClanApi();",
                "            if (api == null) {",
                "                throw new IllegalStateException(\"ClanApi не найден\");",
                "            }",
                "        }",
                "    }",
                "",
                "Что доступно в ClansAddon:",
                " - plugin: ссылка на Main ядра hClans",
                " - description: AddonDescription с name, mainClass, version, directory, jarFile",
                " - dataFolder: папка аддона",
                " - jarFile: основной jar аддона, из которого был прочитан plugin.yml",
                " - classLoader: classloader аддона",
                " - configFile: путь до config.yml аддона",
                " - config: загруженный FileConfiguration аддона",
                " - onLoad(): вызывается после создания экземпляра",
                " - onEnable(): вызывается при включении",
                " - onDisable(): вызывается при выключении",
                " - getConfig(): лениво загружает и возвращает конфиг аддона",
                " - reloadConfig(): перечитывает config.yml аддона",
                " - saveDefaultConfig(): сохраняет config.yml именно из jar аддона, если файла ещё нет",
                " - saveResource(path, replace): сохраняет ресурс именно из jar аддона",
                " - getResource(path): читает ресурс только из jar аддона, ресурсы hClans не используются",
                " - getClanApi(): быстрый доступ к ClanApi",
                " - getSkullApi(): быстрый доступ к ClanSkullAPI",
                " - getDatabaseApi(): быстрый доступ к ClanDatabaseApi",
                " - getRegisteredRoles(), getRegisteredRole(...): получить роли, зарегистрированные самим hClans",
                " - registerPermission(...), unregisterPermission(...)",
                " - registerPermissionResolver(...), unregisterPermissionResolver(...)",
                " - registerRoleProvider(...), unregisterRoleProvider(...)",
                " - registerSubCommand(...), unregisterSubCommand(...)",
                " - registerPlaceholder(...), unregisterPlaceholder(...)",
                " - createClan(UUID ownerId, String clanName, String displayName): создать клан с готовым RGB/стилизованным отображением",
                " - setClanColor(...): установить цветовой префикс клана",
                " - addClanLevel(...), addClanExp(...), removeClanLevel(...), removeClanExp(...), setClanLevel(...), setClanExp(...)",
                "",
                "Как получать API:",
                "    ClanApi api = Bukkit.getServicesManager().load(ClanApi.class);",
                "    ClanSkullAPI skullApi = Bukkit.getServicesManager().load(ClanSkullAPI.class);",
                "    ClanDatabaseApi databaseApi = Bukkit.getServicesManager().load(ClanDatabaseApi.class);",
                "",
                "Также из аддона доступен plugin, поэтому можно обратиться напрямую:",
                "    ClanManager clanManager = plugin.clanManager;",
                "    ClansDatabase database = plugin.database;",
                "    Config config = plugin.config;",
                "",
                "Рекомендуемый вариант для API-логики: использовать ClanApi, ClanSkullAPI и ClanDatabaseApi.",
                "",
                "Что умеет ClanSkullAPI:",
                " - createHead(String value): создать голову по base64, texture hash, URL, нику или UUID",
                " - createHead(OfflinePlayer player): создать голову игрока",
                " - createHeadAsync(...): асинхронный вариант для случаев, где профиль может догружаться извне",
                " - applyHead(ItemStack, String): наложить скин головы на готовый ItemStack",
                " - applyHead(ItemMeta, String): наложить скин головы на готовый ItemMeta",
                " - getHeadValue(...): получить текущее texture/base64-значение головы",
                "",
                "Пример создания basehead:",
                "    ItemStack head = skullApi.createHead(\"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvIn19fQ==\");",
                "",
                "",
                "Что умеет ClanApi:",
                " - getClans(): все кланы",
                " - getClan(String clanName): клан по имени",
                " - getClanByPlayer(UUID playerId): клан игрока",
                " - getInvite(UUID playerId): активный инвайт игрока",
                " - hasClan(UUID playerId): состоит ли игрок в клане",
                " - isOwner(UUID playerId): является ли игрок владельцем своего клана",
                " - hasPermission(...): проверка встроенных и кастомных прав",
                " - getPermissions(), getPermission(...): список зарегистрированных клановых прав",
                " - registerPermission(...), unregisterPermission(...): регистрация своих прав",
                " - registerPermissionResolver(...), unregisterPermissionResolver(...): логика выдачи прав",
                " - getRegisteredRoles(), getRegisteredRole(...): получить роли, зарегистрированные ядром hClans",
                " - getRoles(...): получить роли игрока в клане",
                " - registerRoleProvider(...), unregisterRoleProvider(...): регистрация провайдера ролей",
                " - getSubCommands(), getSubCommand(...): получить зарегистрированные сабкоманды /clan",
                " - registerSubCommand(...), unregisterSubCommand(...): регистрация своих сабкоманд /clan",
                " - getPlaceholders(), getPlaceholder(...): получить зарегистрированные hclans_* плейсхолдеры",
                " - registerPlaceholder(...), unregisterPlaceholder(...): регистрация своих hclans_* плейсхолдеров",
                " - getDatabaseApi(): доступ к общей базе данных hClans",
                " - createClan(...), deleteClan(...), invitePlayer(...), acceptInvite(...), denyInvite(...), leaveClan(...), kickMember(...)",
                " - createClan(UUID ownerId, String clanName, String displayName): создать клан со своим отображаемым именем",
                " - setClanColor(String clanName, String color): установить цветовой префикс клана",
                " - addClanLevel(String clanName, int amount): добавить уровни клану",
                " - addClanExp(String clanName, long amount): добавить опыт клану и пересчитать уровень по settings.levels",
                " - removeClanLevel(String clanName, int amount): снять уровни с клана",
                " - removeClanExp(String clanName, long amount): снять опыт с клана и пересчитать уровень по settings.levels",
                " - setClanLevel(String clanName, int level): установить уровень клана",
                " - setClanExp(String clanName, long exp): установить опыт клана и пересчитать уровень по settings.levels",
                "",
                "Интерфейс Clan:",
                " - name(): имя клана",
                " - color(): цветовой префикс клана, например &6 или #FDBE00",
                " - displayName(): готовое отображаемое имя клана с RGB/стилями, если задано",
                " - level(): текущий уровень клана",
                " - exp(): текущий опыт клана",
                " - ownerId(): UUID владельца",
                " - memberIds(): UUID всех участников",
                " - isMember(UUID): есть ли игрок в клане",
                " - getMemberCount(): размер клана",
                "",
                "Интерфейс ClanInvite:",
                " - clanName(): имя клана",
                " - inviterId(): UUID пригласившего",
                " - targetId(): UUID приглашённого",
                " - createdAt(): время создания",
                " - expiresAt(): время истечения",
                " - isExpired(): истёк ли инвайт",
                "",
                "OperationResult:",
                " - success: успешно ли выполнено действие",
                " - type: тип результата",
                " - actions: action-список ядра",
                " - placeholders: плейсхолдеры для actions",
                "",
                "ResultType:",
                " - SUCCESS",
                " - VALIDATION_ERROR",
                " - NOT_FOUND",
                " - ALREADY_EXISTS",
                " - PERMISSION_DENIED",
                " - CANCELLED",
                " - STORAGE_ERROR",
                "",
                "Важно:",
                " - OperationResult в ядре action-only. Текстового fallback нет.",
                " - Если хочешь выполнить стандартные actions ядра для игрока, можно вызвать plugin.config.executeResult(player, result).",
                "",
                "Пример выполнения стандартного результата:",
                "    OperationResult result = api.createClan(player.getUniqueId(), \"Knights\");",
                "    plugin.config.executeResult(player, result);",
                "",
                "Права клана:",
                "Встроенные права:",
                " - hclans.invite",
                " - hclans.kick",
                " - hclans.delete",
                " - hclans.leave",
                " - hclans.request.accept",
                " - hclans.request.deny",
                " - hclans.request.expire",
                "",
                "RegisteredClanPermission:",
                " - id: id права",
                " - builtIn: встроенное ли право",
                "",
                "ClanPermissionContext:",
                " - permissionId: проверяемое право",
                " - clan: клан",
                " - actorId: кто выполняет действие",
                " - targetId: цель действия, если она есть",
                "",
                "Как работают права:",
                " - владелец клана автоматически имеет все зарегистрированные клановые права, кроме hclans.leave",
                " - для остальных игроков права выдаются через ClanPermissionResolver",
                " - также права могут приходить из ролей, если role.permissions содержит нужный permission id",
                " - если ни одна роль и ни один resolver не вернули доступ, действие запрещено",
                "",
                "Пример кастомного права и резолвера:",
                "    api.registerPermission(\"hclansroles.promote\");",
                "",
                "    api.registerPermissionResolver(\"hclansroles\", context -> {",
                "        if (context.permissionId().equals(\"hclans.kick\")) {",
                "            return hasRole(context.clan().name(), context.actorId(), \"co_leader\", \"leader\");",
                "        }",
                "",
                "        if (context.permissionId().equals(\"hclansroles.promote\")) {",
                "            return hasRole(context.clan().name(), context.actorId(), \"leader\");",
                "        }",
                "",
                "        return false;",
                "    });",
                "",
                "Роли клана:",
                " - ядро hClans само регистрирует роли из settings.roles и выдаёт ownerRole владельцу клана, а роль member каждому обычному участнику",
                " - через getRegisteredRoles()/getRegisteredRole(...) аддон может взять уже готовые роли ядра и использовать их у себя",
                " - роли регистрируются через ClanRoleProvider",
                " - роль описывается как ClanRole(id, displayName, priority, permissions)",
                " - ядро сортирует роли по priority по убыванию",
                "",
                "Пример role provider:",
                "    api.registerRoleProvider(\"hclansroles\", (clan, playerId) -> List.of(",
                "        api.getRegisteredRole(\"member\").orElseThrow(),",
                "        new ClanRole(\"elder\", \"Старейшина\", 50, Set.of(\"hclans.invite\"))",
                "    ));",
                "",
                "Получение ролей игрока:",
                "    Collection<ClanRole> roles = api.getRoles(\"Knights\", player.getUniqueId());",
                "",
                "Пример установки цвета клана:",
                "    api.setClanColor(\"Knights\", \"#FDBE00\");",
                "",
                "Клановые уровни:",
                " - уровни настраиваются в config.yml: settings.levels.lvl.<уровень>",
                " - exp означает минимальный опыт, нужный для указанного уровня",
                " - maxMembers означает максимум участников клана на указанном уровне, 0 = без лимита",
                " - команда ядра: /hclans levels <клан> <addlvl/addexp/removelvl/removeexp/setlevel/setexp> <количество>",
                " - addexp/removeexp/setexp автоматически пересчитывают уровень по settings.levels",
                " - addlvl/removelvl/setlevel меняют уровень напрямую и ограничиваются минимальным и максимальным уровнем из settings.levels",
                "",
                "Пример изменения уровня через API:",
                "    api.addClanExp(\"Knights\", 100);",
                "    api.setClanLevel(\"Knights\", 5);",
                "    api.setClanExp(\"Knights\", 0);",
                "",
                "Сабкоманды /clan из аддона:",
                " - регистрируются через registerSubCommand(String subCommandId, ClanSubCommand subCommand)",
                " - subCommandId должен быть уникальным",
                " - занятые ядром имена использовать нельзя: create, delete, invite, kick, accept, deny, leave",
                " - после регистрации сабкоманда автоматически начинает работать в /clan",
                " - сабкоманда автоматически попадает в tab-complete, если visibleInTabComplete(player) возвращает true",
                " - в execute(...) и tabComplete(...) массив args не содержит первый токен сабкоманды",
                "",
                "Интерфейс ClanSubCommand:",
                " - execute(Player player, String label, String[] args): выполнение /clan <subcommand> ...",
                " - tabComplete(Player player, String[] args): подсказки для аргументов",
                " - visibleInTabComplete(Player player): показывать ли сабкоманду в первом tab-complete",
                "",
                "Пример /clan list:",
                "    registerSubCommand(\"list\", new ClanSubCommand() {",
                "        @Override",
                "        public void execute(Player player, String label, String[] args) {",
                "            String names = api.getClans().stream()",
                "                .map(Clan::name)",
                "                .sorted(String.CASE_INSENSITIVE_ORDER)",
                "                .collect(Collectors.joining(\", \"));",
                "            player.sendMessage(\"Кланы: \" + names);",
                "        }",
                "    });",
                "",
                "Пример /clan roles:",
                "    registerSubCommand(\"roles\", new ClanSubCommand() {",
                "        @Override",
                "        public void execute(Player player, String label, String[] args) {",
                "            Optional<Clan> clan = api.getClanByPlayer(player.getUniqueId());",
                "            if (clan.isEmpty()) {",
                "                player.sendMessage(\"Вы не в клане.\");",
                "                return;",
                "            }",
                "",
                "            String roles = api.getRoles(clan.get().name(), player.getUniqueId()).stream()",
                "                .map(ClanRole::displayName)",
                "                .collect(Collectors.joining(\", \"));",
                "            player.sendMessage(\"Ваши роли: \" + roles);",
                "        }",
                "    });",
                "",
                "Плейсхолдеры PlaceholderAPI:",
                " - встроенные плейсхолдеры ядра: %hclans_has_clan%, %hclans_invite_clan%, %hclans_clan%, %hclans_name%, %hclans_owner%, %hclans_owner_uuid%, %hclans_members%, %hclans_member_count%, %hclans_is_owner%, %hclans_roles%, %hclans_role_ids%, %hclans_role_count%",
                " - %hclans_clan% и %hclans_name% автоматически добавляют clan.color() перед названием, если цвет задан через API",
                " - свои плейсхолдеры регистрируются без префикса hclans_, только через id",
                " - пример: registerPlaceholder(\"online_members\", ...) создаст %hclans_online_members%",
                " - встроенные id занять нельзя",
                " - PlaceholderAPI является обязательной зависимостью hClans, поэтому хук регистрируется при запуске ядра",
                "",
                "Пример кастомного плейсхолдера:",
                "    registerPlaceholder(\"online_members\", player -> {",
                "        Optional<Clan> clan = getClanApi().getClanByPlayer(player.getUniqueId());",
                "        if (clan.isEmpty()) {",
                "            return \"0\";",
                "        }",
                "",
                "        long online = clan.get().memberIds().stream()",
                "            .map(Bukkit::getPlayer)",
                "            .filter(Objects::nonNull)",
                "            .count();",
                "        return String.valueOf(online);",
                "    });",
                "",
                "Интерфейс ClanPlaceholder:",
                " - onRequest(OfflinePlayer player): вернуть строку для %hclans_<id>%",
                "",
                "База данных:",
                "ClanDatabaseApi даёт доступ к общей БД hClans.",
                "Методы:",
                " - getDatabaseType(): SQLITE или MYSQL",
                " - getTablePrefix(): префикс таблиц",
                " - qualifyTableName(logicalName): собирает полное имя таблицы с префиксом",
                " - getConnection(): JDBC connection",
                "",
                "Пример работы со своей таблицей:",
                "    ClanDatabaseApi databaseApi = api.getDatabaseApi();",
                "    String table = databaseApi.qualifyTableName(\"roles\");",
                "",
                "    try (Connection connection = databaseApi.getConnection();",
                "         PreparedStatement statement = connection.prepareStatement(",
                "             \"CREATE TABLE IF NOT EXISTS \" + table + \" (\" +",
                "             \"clan_name VARCHAR(32) NOT NULL, \" +",
                "             \"player_id VARCHAR(36) NOT NULL, \" +",
                "             \"role_id VARCHAR(32) NOT NULL)\")) {",
                "        statement.executeUpdate();",
                "    }",
                "",
                "События API:",
                "Все события лежат в ru.pelririx.hclans.api.event и являются cancellable.",
                " - ClanCreateEvent: ownerId, clanName",
                " - ClanDeleteEvent: clan, actorId",
                " - ClanInviteEvent: clan, inviterId, targetId",
                " - ClanJoinEvent: clan, playerId, inviterId",
                " - ClanKickEvent: clan, actorId, targetId",
                "",
                "Пример listener:",
                "    public final class ExampleListener implements Listener {",
                "",
                "        @EventHandler",
                "        public void onInvite(ClanInviteEvent event) {",
                "            if (event.getClan().name().equalsIgnoreCase(\"blocked\")) {",
                "                event.setCancelled(true);",
                "            }",
                "        }",
                "    }",
                "",
                "Пример получения клана игрока:",
                "    Optional<Clan> clan = api.getClanByPlayer(player.getUniqueId());",
                "    clan.ifPresent(value -> player.sendMessage(value.name()));",
                "",
                "Пример получения активного инвайта:",
                "    Optional<ClanInvite> invite = api.getInvite(player.getUniqueId());",
                "    invite.ifPresent(value -> player.sendMessage(value.clanName()));"
        );

        // With no open options, Files.write creates the file or truncates an existing one. UTF-8
        // is given explicitly because the text contains Cyrillic. A write failure is only logged,
        // and addon loading continues.
        try {
            Files.write(readme.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Не удалось создать README для папки addons.", exception);
        }
    }

    /**
     * Returns defaultValue for null, empty or whitespace-only input, and the trimmed text
     * otherwise. For example, "  Shop " gives Shop, and "   " gives the default.
     */
    private String trimToDefault(String rawValue, String defaultValue) {
        if (rawValue == null) {
            return defaultValue;
        }

        String trimmed = rawValue.trim();
        return trimmed.isEmpty() ? defaultValue : trimmed;
    }

    /**
     * Keeps a live addon together with its description and class loader, so disableAll can log by
     * name and close the loader after onDisable.
     */
    private record LoadedAddon(AddonDescription description, ClansAddon addon, URLClassLoader classLoader) {
    }

    /**
     * Carries the parsed plugin.yml together with the jar it came from, so scanAddons can record
     * that jar as the addon's main jar.
     */
    private record AddonConfiguration(YamlConfiguration configuration, File jarFile) {
    }
}
