/*
 * Base class that addon code extends to plug into the clan plugin. Code in this package calls
 * initialize to wire the plugin, description, folders and class loader, and the onLoad, onEnable
 * and onDisable hooks are then free to override. Every other method reads fields set there, so
 * initialize must run first. Config handling reads config.yml from the data folder and layers
 * defaults bundled in the addon jar. Resources are copied out of that jar on demand. The remaining
 * methods forward straight to the plugin's clan manager, database and skull API.
 */
package ru.pelririx.hclans.addon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.command.ClanSubCommand;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.api.permission.ClanPermissionResolver;
import ru.pelririx.hclans.api.placeholder.ClanPlaceholder;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.api.role.ClanRoleProvider;

public abstract class ClansAddon {

    /**
     * These public fields stay null until initialize assigns them.
     */
    public Main plugin;
    public AddonDescription description;
    public File dataFolder;
    public File jarFile;
    public ClassLoader classLoader;
    public File configFile;
    /**
     * Null until getConfig or reloadConfig first loads it; getConfig uses that null as its trigger
     * to load lazily.
     */
    public FileConfiguration config;

    /**
     * Package-private and final, so only code in this package can call it and subclasses cannot
     * change the wiring.
     */
    final void initialize(
            Main plugin,
            AddonDescription description,
            File dataFolder,
            File jarFile,
            ClassLoader classLoader
    ) {
        this.plugin = plugin;
        this.description = description;
        this.dataFolder = dataFolder;
        this.jarFile = jarFile;
        this.classLoader = classLoader;
        // Only builds the path, for example dataFolder/config.yml; nothing is created on disk
        // here.
        this.configFile = new File(this.dataFolder, "config.yml");
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final FileConfiguration getConfig() {
        // Lazy load on first access; later calls return the same object until reloadConfig
        // replaces it.
        if (this.config == null) {
            reloadConfig();
        }
        return this.config;
    }

    public final void reloadConfig() {
        // The disk copy is loaded first into a new object, so any earlier config object is
        // dropped; Bukkit yields an empty configuration when the file does not exist yet.
        this.config = YamlConfiguration.loadConfiguration(this.configFile);
        try (InputStream defaultsStream = getResource("config.yml")) {
            // If the jar bundles no config.yml, the loaded config is kept without defaults.
            if (defaultsStream == null) {
                return;
            }

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)
            );
            // Defaults answer lookups for keys missing from the disk file but are not written back
            // to it.
            this.config.setDefaults(defaults);
        } catch (IOException exception) {
            // Read failures surface as an unchecked exception so callers of getConfig need no try
            // block.
            throw new IllegalStateException("Не удалось загрузить значения по умолчанию для конфига аддона.", exception);
        }
    }

    /**
     * Copies the bundled config.yml only when none exists, so a user's edited file is never
     * overwritten here.
     */
    public final void saveDefaultConfig() {
        if (!this.configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * The path is normalized, and the output mirrors it under the data folder, e.g. "/lang\ru.yml"
     * becomes "lang/ru.yml" and is written to dataFolder/lang/ru.yml.
     */
    public final void saveResource(String resourcePath, boolean replace) {
        String preparedPath = normalizeResourcePath(resourcePath);
        File outputFile = new File(this.dataFolder, preparedPath);
        // An existing file is left untouched unless replace is true.
        if (outputFile.exists() && !replace) {
            return;
        }

        try (InputStream inputStream = getResource(preparedPath)) {
            if (inputStream == null) {
                // Asking for a resource the jar lacks is treated as a caller error, not a silent
                // no-op.
                throw new IllegalArgumentException("Ресурс " + preparedPath + " не найден в jar аддона.");
            }

            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; if the folders still do not exist, Files.copy
                // fails and the IOException is wrapped below.
                parent.mkdirs();
            }

            // REPLACE_EXISTING is required because the replace=true path reaches this point with
            // the file already present.
            Files.copy(inputStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new IllegalStateException("Не удалось сохранить ресурс аддона " + preparedPath + ".", exception);
        }
    }

    /**
     * Returns null when there is no jar or no such entry, or when the entry is a directory.
     * Otherwise it returns an in-memory stream that the caller should close. The jar is reopened
     * on every call.
     */
    public final InputStream getResource(String resourcePath) {
        String preparedPath = normalizeResourcePath(resourcePath);
        // The jarFile field comes from initialize and may be null or point at something other than
        // a regular file.
        if (this.jarFile == null || !this.jarFile.isFile()) {
            return null;
        }

        try (JarFile jarFile = new JarFile(this.jarFile)) {
            JarEntry entry = jarFile.getJarEntry(preparedPath);
            if (entry == null || entry.isDirectory()) {
                return null;
            }

            // The entry is read fully into memory because try-with-resources closes the JarFile
            // before the caller reads, which would invalidate a direct entry stream.
            return new ByteArrayInputStream(jarFile.getInputStream(entry).readAllBytes());
        } catch (IOException exception) {
            throw new IllegalStateException("Не удалось прочитать ресурс аддона " + preparedPath + ".", exception);
        }
    }

    /**
     * The clan manager is exposed as ClanApi; the convenience methods below call that same object
     * directly.
     */
    public final ClanApi getClanApi() {
        return this.plugin.clanManager;
    }

    public final ClanDatabaseApi getDatabaseApi() {
        return this.plugin.database;
    }

    public final ClanSkullAPI getSkullApi() {
        return this.plugin.clanSkullAPI;
    }

    public final OperationResult createClan(UUID ownerId, String clanName, String displayName) {
        return this.plugin.clanManager.createClan(ownerId, clanName, displayName);
    }

    /**
     * Each register/unregister pair below forwards its id unchanged; how duplicate or unknown ids
     * behave is decided by the clan manager.
     */
    public final void registerPermission(String permissionId) {
        this.plugin.clanManager.registerPermission(permissionId);
    }

    public final void unregisterPermission(String permissionId) {
        this.plugin.clanManager.unregisterPermission(permissionId);
    }

    public final void registerPermissionResolver(String resolverId, ClanPermissionResolver resolver) {
        this.plugin.clanManager.registerPermissionResolver(resolverId, resolver);
    }

    public final void unregisterPermissionResolver(String resolverId) {
        this.plugin.clanManager.unregisterPermissionResolver(resolverId);
    }

    public final void registerRoleProvider(String providerId, ClanRoleProvider provider) {
        this.plugin.clanManager.registerRoleProvider(providerId, provider);
    }

    public final void unregisterRoleProvider(String providerId) {
        this.plugin.clanManager.unregisterRoleProvider(providerId);
    }

    public final Collection<ClanRole> getRegisteredRoles() {
        return this.plugin.clanManager.getRegisteredRoles();
    }

    public final Optional<ClanRole> getRegisteredRole(String roleId) {
        return this.plugin.clanManager.getRegisteredRole(roleId);
    }

    public final void registerSubCommand(String subCommandId, ClanSubCommand subCommand) {
        this.plugin.clanManager.registerSubCommand(subCommandId, subCommand);
    }

    public final void unregisterSubCommand(String subCommandId) {
        this.plugin.clanManager.unregisterSubCommand(subCommandId);
    }

    public final void registerPlaceholder(String placeholderId, ClanPlaceholder placeholder) {
        this.plugin.clanManager.registerPlaceholder(placeholderId, placeholder);
    }

    public final void unregisterPlaceholder(String placeholderId) {
        this.plugin.clanManager.unregisterPlaceholder(placeholderId);
    }

    /**
     * Level and experience mutators pass the manager's OperationResult through unchanged, so
     * callers check success and type there.
     */
    public final OperationResult setClanColor(String clanName, String color) {
        return this.plugin.clanManager.setClanColor(clanName, color);
    }

    public final OperationResult addClanLevel(String clanName, int amount) {
        return this.plugin.clanManager.addClanLevel(clanName, amount);
    }

    public final OperationResult addClanExp(String clanName, long amount) {
        return this.plugin.clanManager.addClanExp(clanName, amount);
    }

    public final OperationResult removeClanLevel(String clanName, int amount) {
        return this.plugin.clanManager.removeClanLevel(clanName, amount);
    }

    public final OperationResult removeClanExp(String clanName, long amount) {
        return this.plugin.clanManager.removeClanExp(clanName, amount);
    }

    public final OperationResult setClanLevel(String clanName, int level) {
        return this.plugin.clanManager.setClanLevel(clanName, level);
    }

    public final OperationResult setClanExp(String clanName, long exp) {
        return this.plugin.clanManager.setClanExp(clanName, exp);
    }

    /**
     * Null or blank input throws. Otherwise the path is trimmed, backslashes become slashes and
     * leading slashes are stripped, e.g. " \data\a.yml" becomes "data/a.yml".
     */
    private String normalizeResourcePath(String resourcePath) {
        if (resourcePath == null || resourcePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Путь до ресурса аддона не может быть пустым.");
        }

        String normalizedPath = resourcePath.trim().replace('\\', '/');
        // Jar entry names carry no leading slash, and a relative path keeps new File(dataFolder,
        // path) inside the data folder.
        while (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }

        // Any occurrence of ".." is rejected, including inside a name like "a..b.yml", so a path
        // cannot climb out of the data folder.
        if (normalizedPath.contains("..")) {
            throw new IllegalArgumentException("Путь до ресурса аддона не может содержать '..'.");
        }

        return normalizedPath;
    }
}
