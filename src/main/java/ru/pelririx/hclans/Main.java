/*
 * Plugin entry point that builds all runtime state (config, clan database, clan manager, skull
 * API, addon manager) into a RuntimeContext before touching any field, then applies it by
 * assigning fields, registering services, the PlaceholderAPI hook, the invite expiry timer and
 * addons. Enabling applies the state once and then creates the command objects that read the
 * applied fields. Reloading builds the new state first and tears down the old state only after
 * that succeeds, then applies the new state and rebinds the commands. Teardown checks each field
 * for null, so it also handles partly applied state, and it clears the fields afterwards.
 */
package ru.pelririx.hclans;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hclans.addon.AddonManager;
import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.command.ClanCommand;
import ru.pelririx.hclans.command.ClanCreationFlow;
import ru.pelririx.hclans.command.CommandHandler;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.hooks.PlaceholderHook;
import ru.pelririx.hclans.managers.ClanManager;
import ru.pelririx.hclans.managers.ClanSkullManager;
import ru.pelririx.hclans.storage.ClansDatabase;
import ru.pelririx.hclans.storage.ClansDatabaseFactory;

/**
 * Главный класс плагина
 */
public final class Main extends JavaPlugin
{
    /**
     * Конфигурация плагина
     */
    public Config config;
    
    /**
     * Менеджер кланов
     */
    public ClanManager clanManager;
    
    /**
     * API для работы со скинами голов
     */
    public ClanSkullAPI clanSkullAPI;
    
    /**
     * База данных кланов
     */
    public ClansDatabase database;

    /**
     * Менеджер аддонов
     */
    public AddonManager addonManager;

    /**
     * Хук PlaceholderAPI.
     */
    public PlaceholderHook placeholderHook;

    /**
     * Задача на очистку просроченных приглашений.
     */
    public BukkitTask inviteExpiryTask;

    /**
     * Обработчик команд
     */
    private CommandHandler commandHandler;

    /**
     * Основная команда
     */
    private ClanCommand clanCommand;

    /**
     * Обработчик диалогового процесса создания клана.
     */
    private ClanCreationFlow creationFlow;

    /**
     * On a database or runtime failure the plugin disables itself and returns before any command
     * object exists, so commandHandler and clanCommand stay null.
     */
    @Override
    public void onEnable()
    {
        try
        {
            applyRuntime(createRuntime());
        }
        catch (SQLException exception)
        {
            getLogger().log(Level.SEVERE, "Не удалось инициализировать базу данных кланов", exception);
            getServer().getPluginManager().disablePlugin(this);
            
            return;
        }
        catch (RuntimeException exception)
        {
            getLogger().log(Level.SEVERE, "Не удалось инициализировать hClans", exception);
            getServer().getPluginManager().disablePlugin(this);
            
            return;
        }

        // Commands are built after applyRuntime because they take the config and clanManager
        // fields it has just assigned.
        this.commandHandler = new CommandHandler(this, this.config);
        this.creationFlow = new ClanCreationFlow(this.config, this.clanManager, this.clanSkullAPI);
        // The creation flow is an event listener; shutdownRuntime unregisters it through
        // HandlerList.
        getServer().getPluginManager().registerEvents(this.creationFlow, this);
        this.clanCommand = new ClanCommand(this.config, this.clanManager, this.creationFlow);

        // Both "hclans" and "clan" must be declared in the plugin descriptor, since Bukkit's
        // getCommand returns null for undeclared commands.
        PluginCommand hclansCommand = getCommand("hclans");
        hclansCommand.setExecutor(this.commandHandler);
        hclansCommand.setTabCompleter(this.commandHandler);

        PluginCommand clanPluginCommand = getCommand("clan");
        clanPluginCommand.setExecutor(this.clanCommand);
        clanPluginCommand.setTabCompleter(this.clanCommand);
    }

    @Override
    public void onDisable()
    {
        shutdownRuntime();
    }

    /**
     * Returns false and keeps the old state running if the new state cannot be built. Returns
     * false and disables the plugin if the new state cannot be applied. Returns true otherwise.
     */
    public boolean reloadPluginState()
    {
        reloadConfig();

        // Новое состояние читается из базы, поэтому сначала дожидаемся записей старого.
        if (this.clanManager != null)
            this.clanManager.flush();

        RuntimeContext runtime;

        try
        {
            // The new runtime, including a newly opened database, is built while the old one is
            // still live, so a failure here leaves the old state intact.
            runtime = createRuntime();
        }
        catch (SQLException | RuntimeException exception)
        {
            getLogger().log(Level.SEVERE, "Не удалось перезагрузить hClans", exception);
            
            return false;
        }

        // Clears every runtime field and closes the old manager or database; applyRuntime refills
        // the fields from the new context.
        shutdownRuntime();

        try
        {
            applyRuntime(runtime);
            
            // These command objects are null only if onEnable returned early, in which case there
            // is nothing to rebind.
            if (this.commandHandler != null)
                this.commandHandler.reload(this.config);

            if (this.clanCommand != null)
            {
                // A new flow is needed because shutdownRuntime unregistered and cleared the old
                // one, which still held the old clan manager. When clanCommand is null,
                // creationFlow stays null.
                this.creationFlow = new ClanCreationFlow(this.config, this.clanManager, this.clanSkullAPI);
                getServer().getPluginManager().registerEvents(this.creationFlow, this);
                this.clanCommand.reload(this.config, this.clanManager, this.creationFlow);
            }

            return true;
        }
        catch (RuntimeException exception)
        {
            getLogger().log(Level.SEVERE, "Не удалось применить заново hClans", exception);
            getServer().getPluginManager().disablePlugin(this);
            
            return false;
        }
    }

    /**
     * Builds objects without assigning any field. If Config.init or the factory fails, nothing has
     * been opened yet. A failure from initialize onward closes the database and rethrows the same
     * exception.
     */
    private RuntimeContext createRuntime() throws SQLException
    {
        Config loadedConfig = new Config(this);
        loadedConfig.init();

        ClansDatabase loadedDatabase = ClansDatabaseFactory.create(this, loadedConfig);

        try
        {
            loadedDatabase.initialize();

            ClanManager loadedClanManager = new ClanManager(this, loadedDatabase, loadedConfig);
            ClanSkullAPI loadedClanSkullAPI = new ClanSkullManager();
            AddonManager loadedAddonManager = new AddonManager(this, loadedConfig);

            return new RuntimeContext(
                loadedConfig,
                loadedDatabase,
                loadedClanManager,
                loadedClanSkullAPI,
                loadedAddonManager
            );
        }
        catch (SQLException | RuntimeException exception)
        {
            loadedDatabase.close();
            
            throw exception;
        }
    }

    /**
     * Fields are assigned before the hook, timer and addons start, so the timer lambda and the
     * hook, which receives the plugin, see the new objects. Any exception propagates to the
     * caller.
     */
    private void applyRuntime(RuntimeContext runtime)
    {
        this.config = runtime.config;
        this.database = runtime.database;
        this.clanManager = runtime.clanManager;
        this.clanSkullAPI = runtime.clanSkullAPI;
        this.addonManager = runtime.addonManager;

        // The clan manager is published as ClanApi and the database as ClanDatabaseApi, each under
        // the plugin as owner.
        getServer().getServicesManager().register(ClanApi.class, this.clanManager, this, ServicePriority.Normal);
        getServer().getServicesManager().register(ClanSkullAPI.class, this.clanSkullAPI, this, ServicePriority.Normal);
        getServer().getServicesManager().register(ClanDatabaseApi.class, this.database, this, ServicePriority.Normal);

        registerPlaceholderHook();
        startInviteExpiryTask();
        this.addonManager.loadAndEnableAddons();
    }

    /**
     * The timer and hook are stopped first so nothing keeps using the clan manager. Addons are
     * disabled before the services are unregistered and the manager is closed.
     */
    private void shutdownRuntime()
    {
        stopInviteExpiryTask();
        unregisterPlaceholderHook();

        if (this.creationFlow != null)
            HandlerList.unregisterAll(this.creationFlow);

        if (this.addonManager != null)
            this.addonManager.disableAll();

        if (this.database != null)
            getServer().getServicesManager().unregister(ClanDatabaseApi.class, this.database);

        if (this.clanSkullAPI != null)
            getServer().getServicesManager().unregister(ClanSkullAPI.class, this.clanSkullAPI);

        // The database is closed directly only when no clan manager exists. Otherwise only
        // clanManager.close() is called.
        if (this.clanManager != null)
        {
            getServer().getServicesManager().unregister(ClanApi.class, this.clanManager);
            this.clanManager.close();
        }
        else if (this.database != null)
        {
            this.database.close();
        }

        // The timer and hook fields are cleared in their own stop methods; clearing the rest makes
        // later null checks skip released objects.
        this.addonManager = null;
        this.clanManager = null;
        this.clanSkullAPI = null;
        this.database = null;
        this.config = null;
        this.creationFlow = null;
    }

    private void startInviteExpiryTask()
    {
        // Cancelling any previous timer first keeps at most one timer scheduled.
        stopInviteExpiryTask();

        // Runs on the main thread with a 20-tick delay and a 20-tick period, which is once per
        // second at the normal 20 ticks per second.
        this.inviteExpiryTask = getServer().getScheduler().runTaskTimer(this, () ->
        {
            if (this.clanManager != null)
                this.clanManager.expireInvites();
        }, 20L, 20L);
    }

    private void stopInviteExpiryTask()
    {
        if (this.inviteExpiryTask == null)
            return;

        this.inviteExpiryTask.cancel();
        this.inviteExpiryTask = null;
    }

    /**
     * Any failure, including register() returning false, surfaces as an IllegalStateException that
     * aborts applyRuntime.
     */
    private void registerPlaceholderHook()
    {
        unregisterPlaceholderHook();

        try
        {
            this.placeholderHook = new PlaceholderHook(this);

            if (!this.placeholderHook.register())
                throw new IllegalStateException("Не удалось зарегистрировать хук PlaceholderAPI");
        }
        catch (RuntimeException exception)
        {
            throw new IllegalStateException("Не удалось зарегистрировать хук PlaceholderAPI", exception);
        }
    }

    /**
     * Unregister failures are only logged, and the field is cleared in finally so the next
     * registration always creates a new hook.
     */
    private void unregisterPlaceholderHook()
    {
        if (this.placeholderHook == null)
            return;

        try
        {
            this.placeholderHook.unregister();
        }
        catch (RuntimeException exception)
        {
            getLogger().log(Level.WARNING, "Не удалось снять регистрацию хука PlaceholderAPI", exception);
        }
        finally
        {
            this.placeholderHook = null;
        }
    }

    /**
     * Временное состояние, собранное до замены runtime-состояния плагина.
     */
    private record RuntimeContext(
        Config config,
        ClansDatabase database,
        ClanManager clanManager,
        ClanSkullAPI clanSkullAPI,
        AddonManager addonManager
    ) {}
}
