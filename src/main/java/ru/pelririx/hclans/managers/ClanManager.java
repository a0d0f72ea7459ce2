/*
 * Public entry point of the clan system, implementing ClanApi and AutoCloseable by delegating
 * every call to a focused service. The constructor builds one ClanState over the database and one
 * ClanPermissionService. It hands these same instances to the management, invite and level
 * services, so all of them work on one shared clan view. Every public method is synchronized on
 * the manager, so queries, registrations and mutations reached through it run one at a time under
 * a single lock. close shuts the state first, then the database.
 */
package ru.pelririx.hclans.managers;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.ClanInvite;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.command.ClanSubCommand;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.api.permission.ClanPermissionResolver;
import ru.pelririx.hclans.api.permission.RegisteredClanPermission;
import ru.pelririx.hclans.api.placeholder.ClanPlaceholder;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.api.role.ClanRoleProvider;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.storage.ClansDatabase;

/**
 * Основная бизнес-логика кланов.
 */
public final class ClanManager implements ClanApi, AutoCloseable {
    /**
     * Kept so getDatabaseApi can expose it and close can shut it after the state.
     */
    private final ClansDatabase database;
    private final ClanState state;
    private final ClanPermissionService permissions;
    private final ClanSubCommandService subCommands;
    private final ClanPlaceholderService placeholders;
    private final ClanManagementService management;
    private final ClanInviteService invites;
    private final ClanLevelService levels;

    /**
     * State and permissions are created first because the notifier and the management, invite and
     * level services take them as arguments. The declared SQLException propagates to the caller,
     * and no manager is produced.
     */
    public ClanManager(Main plugin, ClansDatabase database, Config config) throws SQLException {
        this.database = database;
        this.state = new ClanState(plugin, database);
        this.permissions = new ClanPermissionService(plugin, config);
        this.subCommands = new ClanSubCommandService();
        this.placeholders = new ClanPlaceholderService(plugin);
        // Kept local because only the invite service receives it; it shares state and permissions
        // with the other services.
        ClanNotifier notifier = new ClanNotifier(config, state, permissions);
        this.management = new ClanManagementService(plugin, config, state, permissions);
        this.invites = new ClanInviteService(plugin, config, state, permissions, notifier);
        this.levels = new ClanLevelService(plugin, config, state);
    }

    /**
     * Takes the same lock as the mutating methods, so this read cannot run while a create, kick or
     * delete called through this manager is in progress.
     */
    @Override
    public synchronized Collection<Clan> getClans() {
        return state.getClans();
    }

    @Override
    public synchronized Optional<Clan> getClan(String clanName) {
        return state.getClan(clanName);
    }

    @Override
    public synchronized Optional<Clan> getClanByPlayer(UUID playerId) {
        return state.getClanByPlayer(playerId);
    }

    @Override
    public synchronized Optional<ClanInvite> getInvite(UUID playerId) {
        // The invite service's result may be null; ofNullable turns that into an empty Optional
        // for API callers.
        return Optional.ofNullable(invites.getInvite(playerId));
    }

    @Override
    public synchronized boolean hasClan(UUID playerId) {
        return state.hasClan(playerId);
    }

    @Override
    public synchronized boolean isOwner(UUID playerId) {
        return state.isOwner(playerId);
    }

    @Override
    public synchronized boolean hasPermission(ClanPermission permission, String clanName, UUID actorId) {
        // Overloads without a target pass null, as the built-in leave and delete checks do.
        return hasPermission(permission, clanName, actorId, null);
    }

    @Override
    public synchronized boolean hasPermission(ClanPermission permission, String clanName, UUID actorId, UUID targetId) {
        // An unknown clan name is not rejected here: the null clan goes to the permission service,
        // which decides the answer.
        return permissions.hasPermission(permission, state.findClan(clanName).orElse(null), actorId, targetId);
    }

    @Override
    public synchronized boolean hasPermission(String permissionId, String clanName, UUID actorId) {
        return hasPermission(permissionId, clanName, actorId, null);
    }

    @Override
    public synchronized boolean hasPermission(String permissionId, String clanName, UUID actorId, UUID targetId) {
        // Same as the enum overload but keyed by a string id, such as an id added with
        // registerPermission.
        return permissions.hasPermission(permissionId, state.findClan(clanName).orElse(null), actorId, targetId);
    }

    @Override
    public synchronized Collection<RegisteredClanPermission> getPermissions() {
        return permissions.getPermissions();
    }

    @Override
    public synchronized Optional<RegisteredClanPermission> getPermission(String permissionId) {
        return permissions.getPermission(permissionId);
    }

    @Override
    public synchronized void registerPermission(String permissionId) {
        permissions.registerPermission(permissionId);
    }

    @Override
    public synchronized void unregisterPermission(String permissionId) {
        permissions.unregisterPermission(permissionId);
    }

    @Override
    public synchronized void registerPermissionResolver(String resolverId, ClanPermissionResolver resolver) {
        permissions.registerPermissionResolver(resolverId, resolver);
    }

    @Override
    public synchronized void unregisterPermissionResolver(String resolverId) {
        permissions.unregisterPermissionResolver(resolverId);
    }

    @Override
    public synchronized Collection<ClanRole> getRegisteredRoles() {
        return permissions.getRegisteredRoles();
    }

    @Override
    public synchronized Optional<ClanRole> getRegisteredRole(String roleId) {
        return permissions.getRegisteredRole(roleId);
    }

    @Override
    public synchronized Collection<ClanRole> getRoles(String clanName, UUID playerId) {
        // As with hasPermission, a missing clan reaches the permission service as null.
        return permissions.getRoles(state.findClan(clanName).orElse(null), playerId);
    }

    @Override
    public synchronized void registerRoleProvider(String providerId, ClanRoleProvider provider) {
        permissions.registerRoleProvider(providerId, provider);
    }

    @Override
    public synchronized void unregisterRoleProvider(String providerId) {
        permissions.unregisterRoleProvider(providerId);
    }

    @Override
    public synchronized Collection<String> getSubCommands() {
        return subCommands.getSubCommands();
    }

    @Override
    public synchronized Optional<ClanSubCommand> getSubCommand(String subCommandId) {
        return subCommands.getSubCommand(subCommandId);
    }

    @Override
    public synchronized void registerSubCommand(String subCommandId, ClanSubCommand subCommand) {
        subCommands.registerSubCommand(subCommandId, subCommand);
    }

    @Override
    public synchronized void unregisterSubCommand(String subCommandId) {
        subCommands.unregisterSubCommand(subCommandId);
    }

    @Override
    public synchronized Collection<String> getPlaceholders() {
        return placeholders.getPlaceholders();
    }

    @Override
    public synchronized Optional<ClanPlaceholder> getPlaceholder(String placeholderId) {
        return placeholders.getPlaceholder(placeholderId);
    }

    @Override
    public synchronized void registerPlaceholder(String placeholderId, ClanPlaceholder placeholder) {
        placeholders.registerPlaceholder(placeholderId, placeholder);
    }

    @Override
    public synchronized void unregisterPlaceholder(String placeholderId) {
        placeholders.unregisterPlaceholder(placeholderId);
    }

    /**
     * Returns the ClansDatabase itself as its ClanDatabaseApi view; it is the same object that
     * close() shuts.
     */
    @Override
    public synchronized ClanDatabaseApi getDatabaseApi() {
        return database;
    }

    @Override
    public synchronized OperationResult createClan(UUID ownerId, String clanName) {
        return management.createClan(ownerId, clanName);
    }

    @Override
    public synchronized OperationResult createClan(UUID ownerId, String clanName, String displayName) {
        return management.createClan(ownerId, clanName, displayName);
    }

    /**
     * Not part of ClanApi: it runs the creation checks under the manager's lock without saving
     * anything.
     */
    public synchronized OperationResult validateClanCreation(UUID ownerId, String clanName) {
        return management.validateClanCreation(ownerId, clanName);
    }

    @Override
    public synchronized OperationResult deleteClan(String clanName) {
        // Without an actor, the DELETE permission is bypassed and the owner is reported as actor;
        // the overload below checks the permission.
        return management.deleteClan(clanName);
    }

    @Override
    public synchronized OperationResult deleteClan(String clanName, UUID actorId) {
        return management.deleteClan(clanName, actorId);
    }

    @Override
    public synchronized OperationResult invitePlayer(String clanName, UUID inviterId, UUID targetId) {
        return invites.invitePlayer(clanName, inviterId, targetId);
    }

    @Override
    public synchronized OperationResult acceptInvite(UUID playerId, String clanName) {
        return invites.acceptInvite(playerId, clanName);
    }

    @Override
    public synchronized OperationResult denyInvite(UUID playerId, String clanName) {
        return invites.denyInvite(playerId, clanName);
    }

    @Override
    public synchronized OperationResult leaveClan(UUID playerId) {
        return management.leaveClan(playerId);
    }

    @Override
    public synchronized OperationResult kickMember(String clanName, UUID actorId, UUID targetId) {
        return management.kickMember(clanName, actorId, targetId);
    }

    @Override
    public synchronized OperationResult addClanLevel(String clanName, int amount) {
        // Level and experience changes go to ClanLevelService; levels take int amounts and
        // experience takes long, matching how SimpleClan is built with 1 and 0L.
        return levels.addLevel(clanName, amount);
    }

    @Override
    public synchronized OperationResult addClanExp(String clanName, long amount) {
        return levels.addExp(clanName, amount);
    }

    @Override
    public synchronized OperationResult removeClanLevel(String clanName, int amount) {
        return levels.removeLevel(clanName, amount);
    }

    @Override
    public synchronized OperationResult removeClanExp(String clanName, long amount) {
        return levels.removeExp(clanName, amount);
    }

    @Override
    public synchronized OperationResult setClanLevel(String clanName, int level) {
        return levels.setLevel(clanName, level);
    }

    @Override
    public synchronized OperationResult setClanExp(String clanName, long exp) {
        return levels.setExp(clanName, exp);
    }

    /**
     * The management service performs no permission check for colour changes, so any authorisation
     * must happen before this call.
     */
    @Override
    public synchronized OperationResult setClanColor(String clanName, String color) {
        return management.setClanColor(clanName, color);
    }

    /**
     * Runs under the same lock as acceptInvite and denyInvite, so an expiry pass cannot interleave
     * with an invite being answered.
     */
    public synchronized void expireInvites() {
        invites.expireInvites();
    }

    /**
     * Takes the lock, so lookups cannot overlap with placeholders being registered or
     * unregistered.
     */
    public synchronized Optional<String> resolvePlaceholder(OfflinePlayer player, String placeholderId) {
        return placeholders.resolvePlaceholder(player, placeholderId);
    }

    /**
     * Takes the lock, so flushing cannot overlap a mutation made through this manager.
     */
    public synchronized void flush() {
        state.flush();
    }

    @Override
    public synchronized void close() {
        state.close();
        database.close();
    }
}
