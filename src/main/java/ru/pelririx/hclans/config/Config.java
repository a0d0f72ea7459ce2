/*
 * Reads config.yml and clanCreator.yml from the plugin data folder into public fields and turns
 * raw YAML into ready values: formatted placeholder and message strings, normalized blocked names,
 * role and level maps, font replacement tables, menu item records and numerically sorted creation
 * conditions. The constructor only wires the plugin, the mysql map and an ActionExecutor that
 * receives this instance, so init() must run before any other field is read. Results are built
 * with successResult or failureResult from flat placeholder pairs and played through
 * executeResult. failedCreateCondition evaluates the loaded conditions through ExpressionChecker.
 */
package ru.pelririx.hclans.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.actions.ActionExecutor;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.utils.ExpressionChecker;
import ru.pelririx.hclans.utils.HexSupport;

/**
 * Apart from plugin, actionExecutor and the mysql map, every field is reassigned by init(), so
 * code that kept a list or map reference from before a reload still holds the old object.
 */
public class Config {
    /**
     * Supplies the data folder and the default resources that init() saves and loads.
     */
    public final Main plugin;

    /** Executor, который проигрывает action-строки результатов. */
    public final ActionExecutor actionExecutor;


    // --- settings ---
    public String settings_prefix;
    /**
     * Placeholder fallbacks from settings.placeholders; each one is passed through
     * HexSupport.format at load time, while settings_prefix above is stored raw.
     */
    public String settings_placeholders_hasClanTrue;
    public String settings_placeholders_hasClanFalse;
    public String settings_placeholders_inviteClanEmpty;
    public String settings_placeholders_clanEmpty;
    public String settings_placeholders_nameEmpty;
    public String settings_placeholders_ownerEmpty;
    public String settings_placeholders_ownerUuidEmpty;
    public String settings_placeholders_membersZero;
    public String settings_placeholders_memberCountZero;
    public String settings_placeholders_isOwnerTrue;
    public String settings_placeholders_isOwnerFalse;
    public String settings_placeholders_rolesEmpty;
    public String settings_placeholders_roleIdsEmpty;
    public String settings_placeholders_roleCountZero;
    public String settings_placeholders_customEmpty;
    public String settings_placeholders_customZero;
    /**
     * Stored exactly as written, while settings_roles keys are lowercased, so a role lookup with
     * this value has to lowercase it first or a key like "Owner" finds nothing.
     */
    public String settings_ownerRole;
    /** Нормализованные запрещенные названия кланов из {@code settings.blockedNames}. */
    public Set<String> settings_blockedNames;
    /** Роли клана из {@code settings.roles} в порядке объявления; ключи map нормализованы. */
    public Map<String, ClanRole> settings_roles;
    /** Опыт для каждого уровня из {@code settings.levels.lvl}. */
    public Map<Integer, Long> settings_levels;
    /** Максимум участников по уровням; явные значения из config.yml переопределяют clans.maxMembers. */
    public Map<Integer, Integer> settings_levelMaxMembers;
    /** Условия создания, отсортированные по числовому ключу. */
    public List<CreateCondition> settings_createConditions;
    /** Настройки и действия меню создания клана из clanCreator.yml. */
    public boolean settings_creationEnable;
    /**
     * The {prefix} token is replaced with settings_prefix before formatting.
     */
    public String settings_creationMenuTitle;
    public int settings_creationMenuSize;
    /**
     * Raw colour strings from clanCreator.yml; the three default colour index fields below are
     * plain ints that are not range-checked against this list.
     */
    public List<String> settings_creationColors;
    public String settings_creationDefaultFont;
    public int settings_creationDefaultFirstColorIndex;
    public int settings_creationDefaultSecondColorIndex;
    public int settings_creationDefaultThirdColorIndex;
    /**
     * Keyed by the lowercased font id; the id as written stays in CreationFont.id.
     */
    public Map<String, CreationFont> settings_creationFonts;
    public CreationFontItem settings_creationFontItem;
    public CreationStyleItem settings_creationStyleItem;
    public CreationColorItem settings_creationColorItem;
    /**
     * Items in the YAML key order of menu.items, wrapped as unmodifiable.
     */
    public List<CreationMenuItem> settings_creationMenuItems;
    /**
     * Both creation action lists come from the actions section of clanCreator.yml, not from
     * config.yml.
     */
    public List<String> actions_creation_menuOpened;
    public List<String> actions_creation_cancelled;
    public String storage_tablePrefix;
    /** Пул соединений хранилища. */
    public int storage_poolMaximumPoolSize;
    public int storage_poolMinimumIdle;
    /**
     * Milliseconds read directly from connectionTimeoutMs; no unit conversion is applied.
     */
    public long storage_poolConnectionTimeoutMillis;
    public long storage_poolLeakDetectionThresholdMillis;
    public String storage_sqliteFileName;
    /**
     * Holds host, port, database, username, password and parameters; the map object is created
     * once in the constructor and cleared and refilled by each init(), so a reference to it stays
     * current across reloads.
     */
    public Map<String, String> mysql;
    /**
     * True only when settings.storage.type equals MYSQL ignoring case; any other value gives
     * false.
     */
    public boolean useMySQL;
    public int clans_minNameLength;
    /**
     * Name bounds and the regex are stored raw; this class does not validate names against them.
     */
    public int clans_maxNameLength;
    public int clans_maxMembers;
    public String clans_nameRegex;
    /** Срок приглашения в миллисекундах. */
    public long clans_inviteExpirationMillis;
    /**
     * Read from settings.clans.confirmDelete with Bukkit's false default when the key is missing.
     */
    public boolean clans_confirmDelete;
    /** Включены ли addon-модули. */
    public boolean addons_enable;
    /** Директория addon-модулей. */
    public String addons_directory;

    // --- actions.general ---
    public List<String> actions_general_storageError;
    /**
     * Action lists are stored as loaded; Bukkit's getStringList gives an empty list for a missing
     * key, and executeResult returns early on an empty action list.
     */
    public List<String> actions_general_noClan;
    public List<String> actions_general_noActiveInvite;
    public List<String> actions_general_playerNotOnline;
    public List<String> actions_general_memberNotFound;
    public List<String> actions_general_memberKickedTarget;

    // --- actions.usage ---
    public List<String> actions_usage_create;
    /**
     * Per-subcommand usage action lists, loaded unchanged from actions.usage.
     */
    public List<String> actions_usage_invite;
    public List<String> actions_usage_kick;
    public List<String> actions_usage_accept;
    public List<String> actions_usage_deny;
    public List<String> actions_usage_leave;

    // --- actions.help ---
    public List<String> actions_help_noClan;
    /**
     * Help action lists differ by the player's situation: no clan, no clan with an invite, owner
     * or member.
     */
    public List<String> actions_help_noClanInvite;
    public List<String> actions_help_owner;
    public List<String> actions_help_member;

    // --- actions.invite ---
    public List<String> actions_invite_senderSuccess;
    /**
     * Invite flow lists for the sender, the receiver and the notifications on accept, deny and
     * expiry.
     */
    public List<String> actions_invite_received;
    public List<String> actions_invite_acceptedNotify;
    public List<String> actions_invite_deniedNotify;
    public List<String> actions_invite_expiredNotify;

    // --- actions.result ---
    public List<String> actions_result_permissionDenied;
    /**
     * Result action lists from actions.result, one per outcome of a clan operation.
     */
    public List<String> actions_result_clanCreated;
    public List<String> actions_result_clanDeleted;
    public List<String> actions_result_clanNotFound;
    public List<String> actions_result_clanExists;
    public List<String> actions_result_alreadyInClan;
    public List<String> actions_result_inviteSelf;
    public List<String> actions_result_targetAlreadyInClan;
    public List<String> actions_result_inviteCancelled;
    public List<String> actions_result_createCancelled;
    public List<String> actions_result_deleteCancelled;
    public List<String> actions_result_deleteConfirmationRequired;
    public List<String> actions_result_joinCancelled;
    public List<String> actions_result_kickCancelled;
    public List<String> actions_result_inviteMismatch;
    public List<String> actions_result_clanJoined;
    public List<String> actions_result_inviteDenied;
    public List<String> actions_result_clanLeft;
    public List<String> actions_result_memberKicked;
    public List<String> actions_result_cannotLeaveOwner;
    public List<String> actions_result_cannotKickOwner;
    public List<String> actions_result_invalidName;
    public List<String> actions_result_blockedName;
    public List<String> actions_result_clanFull;

    // --- messages.reload ---
    public String messages_reloadUsage;
    /**
     * These strings already contain the prefix and formatting, so a changed prefix only shows up
     * after init() runs again.
     */
    public String messages_reloadNoPermission;
    public String messages_reloadSuccess;
    public String messages_reloadFailed;

    // --- messages.levels ---
    public String messages_levelsUsage;
    public String messages_levelsNoPermission;
    public String messages_levelsInvalidAmount;
    public String messages_levelsClanNotFound;
    public String messages_levelsSuccess;
    public String messages_levelsFailed;

    /**
     * No file is read here; init() must be called afterwards to fill the settings.
     */
    public Config(Main plugin){
        this.plugin = plugin;
        mysql = new LinkedHashMap<>();
        actionExecutor = new ActionExecutor(this, plugin);
    }

    /**
     * Saves missing default files, loads both YAML files, resolves every section up front and then
     * fills the fields. Each nested section lookup dereferences its parent without a null check,
     * so all referenced sections must exist in the files. Calling it again reloads everything.
     */
    public void init() {
        // Объявляем объекты для конфигов плагина
        YamlConfiguration config, clanCreator;

        //Создаем дефолтные файлы если их нет
        plugin.saveDefaultConfig();
        // saveResource with replace=false runs only when the file is absent, so an edited
        // clanCreator.yml is kept.
        File clanCreatorFile = new File(plugin.getDataFolder(), "clanCreator.yml");
        if (!clanCreatorFile.exists()) plugin.saveResource("clanCreator.yml", false);
        //Загружаем конфиги
        config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        clanCreator = YamlConfiguration.loadConfiguration(clanCreatorFile);

        //Загружаем укорачивающие секции для config.yml и clanCreator.yml
        final ConfigurationSection settingsSec = config.getConfigurationSection("settings");
        final ConfigurationSection settings_storageSec = settingsSec.getConfigurationSection("storage");
        final ConfigurationSection settings_storage_poolSec = settings_storageSec.getConfigurationSection("pool");
        final ConfigurationSection settings_storage_sqliteSec = settings_storageSec.getConfigurationSection("sqlite");
        final ConfigurationSection settings_storage_mysqlSec = settings_storageSec.getConfigurationSection("mysql");
        final ConfigurationSection settings_clansSec = settingsSec.getConfigurationSection("clans");
        final ConfigurationSection settings_placeholdersSec = settingsSec.getConfigurationSection("placeholders");
        final ConfigurationSection settings_placeholders_hasClanSec = settings_placeholdersSec.getConfigurationSection("hasClan");
        final ConfigurationSection settings_placeholders_inviteClanSec = settings_placeholdersSec.getConfigurationSection("inviteClan");
        final ConfigurationSection settings_placeholders_clanSec = settings_placeholdersSec.getConfigurationSection("clan");
        final ConfigurationSection settings_placeholders_nameSec = settings_placeholdersSec.getConfigurationSection("name");
        final ConfigurationSection settings_placeholders_ownerSec = settings_placeholdersSec.getConfigurationSection("owner");
        final ConfigurationSection settings_placeholders_ownerUuidSec = settings_placeholdersSec.getConfigurationSection("ownerUuid");
        final ConfigurationSection settings_placeholders_membersSec = settings_placeholdersSec.getConfigurationSection("members");
        final ConfigurationSection settings_placeholders_memberCountSec = settings_placeholdersSec.getConfigurationSection("memberCount");
        final ConfigurationSection settings_placeholders_isOwnerSec = settings_placeholdersSec.getConfigurationSection("isOwner");
        final ConfigurationSection settings_placeholders_rolesSec = settings_placeholdersSec.getConfigurationSection("roles");
        final ConfigurationSection settings_placeholders_roleIdsSec = settings_placeholdersSec.getConfigurationSection("roleIds");
        final ConfigurationSection settings_placeholders_roleCountSec = settings_placeholdersSec.getConfigurationSection("roleCount");
        final ConfigurationSection settings_placeholders_customSec = settings_placeholdersSec.getConfigurationSection("custom");
        final ConfigurationSection settings_rolesSec = settingsSec.getConfigurationSection("roles");
        final ConfigurationSection settings_levelsSec = settingsSec.getConfigurationSection("levels");
        final ConfigurationSection settings_createConditionsSec = settingsSec.getConfigurationSection("createConditions");
        final ConfigurationSection settings_addonsSec = settingsSec.getConfigurationSection("addons");
        // clanCreator.yml has its own settings and actions sections, independent of those in
        // config.yml.
        final ConfigurationSection clanCreatorSettingsSec = clanCreator.getConfigurationSection("settings");
        final ConfigurationSection settings_creation_defaultSec = clanCreatorSettingsSec.getConfigurationSection("default");
        final ConfigurationSection settings_creation_menuSec = clanCreatorSettingsSec.getConfigurationSection("menu");
        final ConfigurationSection settings_creation_menu_itemsSec = settings_creation_menuSec.getConfigurationSection("items");
        final ConfigurationSection settings_creation_menu_fontItemSec = settings_creation_menuSec.getConfigurationSection("fontItem");
        final ConfigurationSection settings_creation_menu_styleItemSec = settings_creation_menuSec.getConfigurationSection("styleItem");
        final ConfigurationSection settings_creation_menu_colorItemSec = settings_creation_menuSec.getConfigurationSection("colorItem");
        final ConfigurationSection settings_creation_fontsSec = clanCreatorSettingsSec.getConfigurationSection("fonts");
        final ConfigurationSection actions_creationSec = clanCreator.getConfigurationSection("actions");
        final ConfigurationSection actionsSec = config.getConfigurationSection("actions");
        final ConfigurationSection actions_generalSec = actionsSec.getConfigurationSection("general");
        final ConfigurationSection actions_usageSec = actionsSec.getConfigurationSection("usage");
        final ConfigurationSection actions_helpSec = actionsSec.getConfigurationSection("help");
        final ConfigurationSection actions_inviteSec = actionsSec.getConfigurationSection("invite");
        final ConfigurationSection actions_resultSec = actionsSec.getConfigurationSection("result");
        final ConfigurationSection messagesSec = config.getConfigurationSection("messages");
        final ConfigurationSection messages_reloadSec = messagesSec.getConfigurationSection("reload");
        final ConfigurationSection messages_levelsSec = messagesSec.getConfigurationSection("levels");

        //Загружаем config.yml
        settings_prefix = settingsSec.getString("prefix");
        settings_placeholders_hasClanTrue = HexSupport.format(settings_placeholders_hasClanSec.getString("true"));
        settings_placeholders_hasClanFalse = HexSupport.format(settings_placeholders_hasClanSec.getString("false"));
        settings_placeholders_inviteClanEmpty = HexSupport.format(settings_placeholders_inviteClanSec.getString("empty"));
        settings_placeholders_clanEmpty = HexSupport.format(settings_placeholders_clanSec.getString("empty"));
        settings_placeholders_nameEmpty = HexSupport.format(settings_placeholders_nameSec.getString("empty"));
        settings_placeholders_ownerEmpty = HexSupport.format(settings_placeholders_ownerSec.getString("empty"));
        settings_placeholders_ownerUuidEmpty = HexSupport.format(settings_placeholders_ownerUuidSec.getString("empty"));
        settings_placeholders_membersZero = HexSupport.format(settings_placeholders_membersSec.getString("zero"));
        settings_placeholders_memberCountZero = HexSupport.format(settings_placeholders_memberCountSec.getString("zero"));
        settings_placeholders_isOwnerTrue = HexSupport.format(settings_placeholders_isOwnerSec.getString("true"));
        settings_placeholders_isOwnerFalse = HexSupport.format(settings_placeholders_isOwnerSec.getString("false"));
        settings_placeholders_rolesEmpty = HexSupport.format(settings_placeholders_rolesSec.getString("empty"));
        settings_placeholders_roleIdsEmpty = HexSupport.format(settings_placeholders_roleIdsSec.getString("empty"));
        settings_placeholders_roleCountZero = HexSupport.format(settings_placeholders_roleCountSec.getString("zero"));
        settings_placeholders_customEmpty = HexSupport.format(settings_placeholders_customSec.getString("empty"));
        settings_placeholders_customZero = HexSupport.format(settings_placeholders_customSec.getString("zero"));

        // Read as written; no check is made that this id appears among the loaded roles.
        settings_ownerRole = settingsSec.getString("ownerRole");
        // Пустые строки отбрасываются, остальные обрезаются и приводятся к нижнему регистру.
        settings_blockedNames = settingsSec.getStringList("blockedNames").stream()
                .filter(value -> value != null && !value.trim().isEmpty())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
        // Roles come from settings.roles and are loaded before levels.
        settings_roles = loadRoles(settings_rolesSec);
        // Уровни собираются один раз при загрузке конфига.
        Map<Integer, Long> levels = new LinkedHashMap<>();
        // Both maps use the same numeric level ids, filled in YAML key order and not sorted
        // numerically.
        Map<Integer, Integer> levelMaxMembers = new LinkedHashMap<>();
        final ConfigurationSection levelSec = settings_levelsSec.getConfigurationSection("lvl");
        for (String rawLevel : levelSec.getKeys(false)) {
            final ConfigurationSection level = levelSec.getConfigurationSection(rawLevel);
            // Entries that are not sections are skipped before the key is parsed, so they need not
            // be numeric; a section key that is not an integer throws NumberFormatException out of
            // init().
            if (level == null) continue;
            int levelId = Integer.parseInt(rawLevel);
            // A missing exp key yields Bukkit's default of 0.
            levels.put(levelId, level.getLong("exp"));
            // Example: with clans.maxMembers 10, a level that sets maxMembers 20 maps to 20 and a
            // level without it maps to 10.
            levelMaxMembers.put(levelId, level.contains("maxMembers")
                    ? level.getInt("maxMembers") : settings_clansSec.getInt("maxMembers"));
        }
        settings_levels = Collections.unmodifiableMap(levels);
        settings_levelMaxMembers = Collections.unmodifiableMap(levelMaxMembers);

        settings_creationEnable = clanCreatorSettingsSec.getBoolean("enable");
        // The menu title must be present, since replace is called directly on the looked-up
        // string.
        settings_creationMenuTitle = HexSupport.format(settings_creation_menuSec.getString("title")
                .replace("{prefix}", settings_prefix));
        settings_creationMenuSize = settings_creation_menuSec.getInt("size");
        settings_creationColors = clanCreatorSettingsSec.getStringList("colors");
        settings_creationDefaultFont = settings_creation_defaultSec.getString("font");
        settings_creationDefaultFirstColorIndex = settings_creation_defaultSec.getInt("firstColorIndex");
        settings_creationDefaultSecondColorIndex = settings_creation_defaultSec.getInt("secondColorIndex");
        settings_creationDefaultThirdColorIndex = settings_creation_defaultSec.getInt("thirdColorIndex");
        // The item records keep raw, unformatted strings; no colour formatting is applied here.
        settings_creationFontItem = new CreationFontItem(
                settings_creation_menu_fontItemSec.getString("material"),
                settings_creation_menu_fontItemSec.getString("selectedColor"),
                settings_creation_menu_fontItemSec.getString("color"),
                settings_creation_menu_fontItemSec.getStringList("lore"));
        settings_creationStyleItem = new CreationStyleItem(
                settings_creation_menu_styleItemSec.getString("enableMaterial"),
                settings_creation_menu_styleItemSec.getString("disableMaterial"),
                settings_creation_menu_styleItemSec.getString("enableColor"),
                settings_creation_menu_styleItemSec.getString("disableColor"),
                settings_creation_menu_styleItemSec.getStringList("enableLore"),
                settings_creation_menu_styleItemSec.getStringList("disableLore"));
        settings_creationColorItem = new CreationColorItem(
                settings_creation_menu_colorItemSec.getString("material"),
                settings_creation_menu_colorItemSec.getStringList("lore"));
        List<CreationMenuItem> creationItems = new ArrayList<>();
        // Non-section entries are skipped; missing string keys become null and missing list keys
        // become empty lists.
        for (String key : settings_creation_menu_itemsSec.getKeys(false)) {
            ConfigurationSection items = settings_creation_menu_itemsSec.getConfigurationSection(key);
            if (items == null) continue;
            creationItems.add(new CreationMenuItem(key, items.getString("type"),
                    items.getString("typeLeft"), items.getString("typeRight"), items.getIntegerList("slots"),
                    items.getString("material"), items.getString("displayName"), items.getString("name"),
                    items.getString("example"), items.getStringList("lore"), items.getStringList("actions"),
                    items.getStringList("actionsLeft"), items.getStringList("actionsRight")));
        }
        settings_creationMenuItems = Collections.unmodifiableList(creationItems);
        Map<String, CreationFont> fonts = new LinkedHashMap<>();
        for (String key : settings_creation_fontsSec.getKeys(false)) {
            // Шрифт задаётся попарным соответствием символов alphabet -> replacement.
            ConfigurationSection fontSec = settings_creation_fontsSec.getConfigurationSection(key);
            if (fontSec == null) continue;
            Map<Integer, String> chars = new LinkedHashMap<>();
            // Both strings are split into code points rather than chars, so a replacement glyph
            // outside the Basic Multilingual Plane still occupies one position and pairs with one
            // alphabet character.
            int[] alphabet = fontSec.getString("alphabet").codePoints().toArray();
            int[] replacement = fontSec.getString("replacement").codePoints().toArray();
            // Pairs up to the shorter length; with alphabet "abc" and a two-code-point
            // replacement, only a and b are mapped. A character repeated in alphabet takes its
            // last replacement.
            for (int index = 0; index < alphabet.length && index < replacement.length; index++) {
                chars.put(alphabet[index], new String(Character.toChars(replacement[index])));
            }
            // The map key is lowercased for lookup, while the record keeps the key as written.
            fonts.put(key.toLowerCase(Locale.ROOT), new CreationFont(key,
                    fontSec.getString("displayName"),
                    Collections.unmodifiableMap(chars)));
        }
        settings_creationFonts = Collections.unmodifiableMap(fonts);

        final String typeStorage = settings_storageSec.getString("type");
        // The storage type must be present, because equalsIgnoreCase is called on the looked-up
        // value.
        useMySQL = typeStorage.equalsIgnoreCase("MYSQL");
        storage_tablePrefix = settings_storageSec.getString("tablePrefix");
        storage_poolMaximumPoolSize = settings_storage_poolSec.getInt("maximumPoolSize");
        storage_poolMinimumIdle = settings_storage_poolSec.getInt("minimumIdle");
        storage_poolConnectionTimeoutMillis = settings_storage_poolSec.getLong("connectionTimeoutMs");
        storage_poolLeakDetectionThresholdMillis = settings_storage_poolSec.getLong("leakDetectionThresholdMs");
        storage_sqliteFileName = settings_storage_sqliteSec.getString("file");
        // Cleared first so keys from a previous load never survive a reload.
        mysql.clear();
        mysql.put("host", settings_storage_mysqlSec.getString("host"));
        // The port is stored as a decimal string; a missing port becomes "0" from getInt's
        // default.
        mysql.put("port", String.valueOf(settings_storage_mysqlSec.getInt("port")));
        mysql.put("database", settings_storage_mysqlSec.getString("database"));
        mysql.put("username", settings_storage_mysqlSec.getString("username"));
        mysql.put("password", settings_storage_mysqlSec.getString("password"));
        mysql.put("parameters", settings_storage_mysqlSec.getString("parameters"));
        clans_minNameLength = settings_clansSec.getInt("minNameLength");
        clans_maxNameLength = settings_clansSec.getInt("maxNameLength");
        clans_maxMembers = settings_clansSec.getInt("maxMembers");
        clans_nameRegex = settings_clansSec.getString("nameRegex");
        // Секунды из конфига переводятся в миллисекунды.
        clans_inviteExpirationMillis = settings_clansSec.getLong("inviteExpirationSeconds") * 1000L;
        clans_confirmDelete = settings_clansSec.getBoolean("confirmDelete");
        addons_enable = settings_addonsSec.getBoolean("enable");
        addons_directory = settings_addonsSec.getString("directory");
        // Copied into a list because the key set itself cannot be sorted.
        List<String> createConditionKeys = new ArrayList<>(settings_createConditionsSec.getKeys(false));
        // Example: keys "2", "10", "b", "1" sort as "1", "2", "10", "b"; non-numeric keys are
        // treated as Integer.MAX_VALUE and ordered among themselves case-insensitively.
        createConditionKeys.sort((first, second) -> {
            // Порядок должен быть числовым: "10" иначе уехал бы между "1" и "2". Нечисловые ключи идут в конец.
            int firstIndex;
            int secondIndex;
            try { firstIndex = Integer.parseInt(first); } catch (NumberFormatException ignored) { firstIndex = Integer.MAX_VALUE; }
            try { secondIndex = Integer.parseInt(second); } catch (NumberFormatException ignored) { secondIndex = Integer.MAX_VALUE; }
            int result = Integer.compare(firstIndex, secondIndex);
            return result != 0 ? result : first.compareToIgnoreCase(second);
        });
        List<CreateCondition> createConditions = new ArrayList<>();
        for (String key : createConditionKeys) {
            ConfigurationSection condition = settings_createConditionsSec.getConfigurationSection(key);
            if (condition == null) continue;
            // A numeric key becomes the index directly; a non-numeric key gets the previous index
            // plus one, or 1 if first, so keys "1", "5", "extra" give 1, 5, 6. Keys "1" and "01"
            // share index 1.
            int index;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                index = createConditions.isEmpty() ? 1 : createConditions.get(createConditions.size() - 1).index() + 1;
            }
            String check = condition.getString("check");
            String type = condition.getString("type");
            // String.valueOf turns numbers and booleans into text; a missing value becomes the
            // string "null".
            String value = String.valueOf(condition.get("value"));
            // The expression joins the three parts with spaces: check "x", type ">=", value 5
            // gives "x >= 5".
            createConditions.add(new CreateCondition(index, check, type, value,
                    check + " " + type + " " + value, condition.getStringList("actions")));
        }
        settings_createConditions = Collections.unmodifiableList(createConditions);

        //Загружаем все что относится к ошибкам
        actions_general_storageError = actions_generalSec.getStringList("storageError");
        actions_general_noClan = actions_generalSec.getStringList("noClan");
        actions_general_noActiveInvite = actions_generalSec.getStringList("noActiveInvite");
        actions_general_playerNotOnline = actions_generalSec.getStringList("playerNotOnline");
        actions_general_memberNotFound = actions_generalSec.getStringList("memberNotFound");
        actions_general_memberKickedTarget = actions_generalSec.getStringList("memberKickedTarget");

        //Загружаем всё для /clans create|accept|deny|invite|kick|leave|help
        actions_usage_create = actions_usageSec.getStringList("create");
        actions_usage_invite = actions_usageSec.getStringList("invite");
        actions_usage_kick = actions_usageSec.getStringList("kick");
        actions_usage_accept = actions_usageSec.getStringList("accept");
        actions_usage_deny = actions_usageSec.getStringList("deny");
        actions_usage_leave = actions_usageSec.getStringList("leave");
        // These two creation lists are read from clanCreator.yml's actions section, interleaved
        // with config.yml usage lists.
        actions_creation_menuOpened = actions_creationSec.getStringList("menuOpened");
        actions_creation_cancelled = actions_creationSec.getStringList("cancelled");
        actions_help_noClan = actions_helpSec.getStringList("noClan");
        actions_help_noClanInvite = actions_helpSec.getStringList("noClanInvite");
        actions_help_owner = actions_helpSec.getStringList("owner");
        actions_help_member = actions_helpSec.getStringList("member");
        actions_invite_senderSuccess = actions_inviteSec.getStringList("senderSuccess");
        actions_invite_received = actions_inviteSec.getStringList("received");
        actions_invite_acceptedNotify = actions_inviteSec.getStringList("acceptedNotify");
        actions_invite_deniedNotify = actions_inviteSec.getStringList("deniedNotify");
        actions_invite_expiredNotify = actions_inviteSec.getStringList("expiredNotify");

        //Загружаем все сообщения из раздела result
        actions_result_permissionDenied = actions_resultSec.getStringList("permissionDenied");
        actions_result_clanCreated = actions_resultSec.getStringList("clanCreated");
        actions_result_clanDeleted = actions_resultSec.getStringList("clanDeleted");
        actions_result_clanNotFound = actions_resultSec.getStringList("clanNotFound");
        actions_result_clanExists = actions_resultSec.getStringList("clanExists");
        actions_result_alreadyInClan = actions_resultSec.getStringList("alreadyInClan");
        actions_result_inviteSelf = actions_resultSec.getStringList("inviteSelf");
        actions_result_targetAlreadyInClan = actions_resultSec.getStringList("targetAlreadyInClan");
        actions_result_inviteCancelled = actions_resultSec.getStringList("inviteCancelled");
        actions_result_createCancelled = actions_resultSec.getStringList("createCancelled");
        actions_result_deleteCancelled = actions_resultSec.getStringList("deleteCancelled");
        actions_result_deleteConfirmationRequired = actions_resultSec.getStringList("deleteConfirmationRequired");
        actions_result_joinCancelled = actions_resultSec.getStringList("joinCancelled");
        actions_result_kickCancelled = actions_resultSec.getStringList("kickCancelled");
        actions_result_inviteMismatch = actions_resultSec.getStringList("inviteMismatch");
        actions_result_clanJoined = actions_resultSec.getStringList("clanJoined");
        actions_result_inviteDenied = actions_resultSec.getStringList("inviteDenied");
        actions_result_clanLeft = actions_resultSec.getStringList("clanLeft");
        actions_result_memberKicked = actions_resultSec.getStringList("memberKicked");
        actions_result_cannotLeaveOwner = actions_resultSec.getStringList("cannotLeaveOwner");
        actions_result_cannotKickOwner = actions_resultSec.getStringList("cannotKickOwner");
        actions_result_invalidName = actions_resultSec.getStringList("invalidName");
        actions_result_blockedName = actions_resultSec.getStringList("blockedName");
        actions_result_clanFull = actions_resultSec.getStringList("clanFull");

        // Reload messages: {prefix} is replaced with the loaded prefix when the config is parsed.
        messages_reloadUsage = HexSupport.format(messages_reloadSec.getString("usage").replace("{prefix}", settings_prefix));
        // Every key in messages.reload and messages.levels must be present, because replace is
        // called directly on each looked-up string.
        messages_reloadNoPermission = HexSupport.format(messages_reloadSec.getString("noPermission").replace("{prefix}", settings_prefix));
        messages_reloadSuccess = HexSupport.format(messages_reloadSec.getString("success").replace("{prefix}", settings_prefix));
        messages_reloadFailed = HexSupport.format(messages_reloadSec.getString("failed").replace("{prefix}", settings_prefix));

        // Level messages use the same prefix replacement.
        messages_levelsUsage = HexSupport.format(messages_levelsSec.getString("usage").replace("{prefix}", settings_prefix));
        messages_levelsNoPermission = HexSupport.format(messages_levelsSec.getString("noPermission").replace("{prefix}", settings_prefix));
        messages_levelsInvalidAmount = HexSupport.format(messages_levelsSec.getString("invalidAmount").replace("{prefix}", settings_prefix));
        messages_levelsClanNotFound = HexSupport.format(messages_levelsSec.getString("clanNotFound").replace("{prefix}", settings_prefix));
        messages_levelsSuccess = HexSupport.format(messages_levelsSec.getString("success").replace("{prefix}", settings_prefix));
        messages_levelsFailed = HexSupport.format(messages_levelsSec.getString("failed").replace("{prefix}", settings_prefix));

    }

    //Метод обработки результатов операции
    public void executeResult(Player player, OperationResult result) {
        // Nothing runs for a missing player, a missing result or an empty action list.
        if (player == null || result == null || result.actions.isEmpty()) return;
        // Only eight keys are forwarded, in fixed order: target, clan, members, acceptClan,
        // denyClan, regex, min, max; any other key in the map is ignored, and a missing key
        // becomes an empty string.
        Map<String, Object> p = result.placeholders;
        actionExecutor.execute(player, result.actions, player.getLocation(),
        stringPlaceholder(p.get("target")), stringPlaceholder(p.get("clan")),
        stringPlaceholder(p.get("members")), stringPlaceholder(p.get("acceptClan")),
        stringPlaceholder(p.get("denyClan")), stringPlaceholder(p.get("regex")),
        stringPlaceholder(p.get("min")), stringPlaceholder(p.get("max")));
    }

    /**
     * Example: successResult(list, "clan", "Red") produces a success whose placeholders map holds
     * clan=Red.
     */
    public OperationResult successResult(List<String> actions, Object... placeholders) {
        Map<String, Object> values = placeholders(placeholders);
        return OperationResult.success(actions, values);
    }

    /**
     * Same pairing as successResult, with the failure type carried into the result.
     */
    public OperationResult failureResult(ResultType type, List<String> actions, Object... placeholders) {
        Map<String, Object> values = placeholders(placeholders);
        return OperationResult.failure(type, actions, values);
    }

    /**
     * Example: ("a", 1, "b") gives {a=1}; keys pass through String.valueOf, so a null key becomes
     * "null", and a repeated key keeps its last value. No arguments give an empty map.
     */
    public Map<String, Object> placeholders(Object... placeholders) {
        // Плоские пары placeholder -> value; непарный последний элемент пропускается.
        Map<String, Object> values = new LinkedHashMap<>();
        for (int index = 0; index + 1 < placeholders.length; index += 2) values.put(String.valueOf(placeholders[index]), placeholders[index + 1]);
        return values;
    }

    /** Возвращает первое настроенное условие, закрывающее создание для игрока; null, если создание разрешено. */
    public CreateCondition failedCreateCondition(Player player) {
        // With no player or no configured conditions, creation is treated as allowed without
        // calling the checker.
        if (player == null || settings_createConditions.isEmpty()) return null;
        // Both maps are keyed by condition index in sorted order; two conditions with the same
        // index leave only the later one.
        Map<Integer, String> expressions = new LinkedHashMap<>();
        Map<Integer, CreateCondition> conditions = new LinkedHashMap<>();
        for (CreateCondition condition : settings_createConditions) {
            expressions.put(condition.index(), condition.expression());
            conditions.put(condition.index(), condition);
        }
        // A null or -1 from the checker means no condition failed; any other value is looked up by
        // index, and an index absent from the map also gives null.
        Integer index = ExpressionChecker.check(player, expressions);
        return index == null || index == -1 ? null : conditions.get(index);
    }

    private String stringPlaceholder(Object value) {
        // Example: null gives "" and the Integer 5 gives "5".
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Builds roles in YAML key order, skipping non-section entries; displayName is formatted and a
     * missing priority is 0.
     */
    private Map<String, ClanRole> loadRoles(ConfigurationSection roleSection) {
        Map<String, ClanRole> roles = new LinkedHashMap<>();
        for (String key : roleSection.getKeys(false)) {
            ConfigurationSection role = roleSection.getConfigurationSection(key);
            if (role == null) continue;
            Set<String> permissions = new LinkedHashSet<>();
            for (String permission : role.getStringList("permissions")) {
                // Пустые id разрешений пропускаются.
                if (permission != null && !permission.trim().isEmpty()) permissions.add(permission.trim());
            }
            // Ключ map приводится к нижнему регистру, исходный id сохраняется в самой роли.
            roles.put(key.toLowerCase(Locale.ROOT), new ClanRole(key,
                    HexSupport.format(role.getString("displayName")),
                    role.getInt("priority"), permissions));
        }
        return Collections.unmodifiableMap(roles);
    }

    /** Настроенное условие создания клана с уже собранным выражением. */
    public record CreateCondition(int index, String check, String operator, String value,
                                  String expression, List<String> actions) {}

    /** Настроечный шрифт ника из clanCreator.yml. */
    public record CreationFont(String id, String displayName, Map<Integer, String> characters) {
        /** Преобразует обычные символы имени в их Unicode-аналоги. */
        public String apply(String input) {
            // Code points missing from the map are kept unchanged; with only 'a' mapped, "ab"
            // becomes the replacement for 'a' followed by "b".
            StringBuilder result = new StringBuilder();
            input.codePoints().forEach(codePoint -> result.append(characters.getOrDefault(codePoint, new String(Character.toChars(codePoint)))));
            return result.toString();
        }
    }

    /** Предмет выбора шрифта. */
    public record CreationFontItem(String material, String selectedColor, String color, List<String> lore) {}

    /** Предмет включения и выключения стиля. */
    public record CreationStyleItem(String enableMaterial, String disableMaterial,
                                    String enableColor, String disableColor,
                                    List<String> enableLore, List<String> disableLore) {}

    /** Предмет выбора цвета из палитры. */
    public record CreationColorItem(String material, List<String> lore) {}

    /** Элемент меню создания клана из clanCreator.yml. */
    public record CreationMenuItem(String id, String type, String typeLeft, String typeRight,
                                   List<Integer> slots, String material, String displayName,
                                   String name, String example, List<String> lore,
                                   List<String> actions, List<String> actionsLeft,
                                   List<String> actionsRight) {}

}
