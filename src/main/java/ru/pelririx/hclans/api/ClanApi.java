/*
 * Contract of the clan manager that addons reach through ClansAddon.getClanApi. It groups lookups
 * of clans, invites and membership, and permission checks by ClanPermission or string id. It also
 * holds id-keyed registries for permissions, permission resolvers, role providers, sub-commands
 * and placeholders. Mutating operations report their outcome as an OperationResult whose success
 * flag and type callers inspect.
 */
package ru.pelririx.hclans.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import ru.pelririx.hclans.api.command.ClanSubCommand;
import ru.pelririx.hclans.api.database.ClanDatabaseApi;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.api.permission.ClanPermissionResolver;
import ru.pelririx.hclans.api.permission.RegisteredClanPermission;
import ru.pelririx.hclans.api.placeholder.ClanPlaceholder;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.api.role.ClanRoleProvider;

public interface ClanApi {

    Collection<Clan> getClans();

    Optional<Clan> getClan(String clanName);

    Optional<Clan> getClanByPlayer(UUID playerId);

    Optional<ClanInvite> getInvite(UUID targetId);

    boolean hasClan(UUID playerId);

    boolean isOwner(UUID playerId);

    /**
     * The targetId forms add a second player for checks that concern another member; the string
     * forms take a permission id like one passed to registerPermission.
     */
    boolean hasPermission(ClanPermission permission, String clanName, UUID playerId);

    boolean hasPermission(ClanPermission permission, String clanName, UUID playerId, UUID targetId);

    boolean hasPermission(String permissionId, String clanName, UUID playerId);

    boolean hasPermission(String permissionId, String clanName, UUID playerId, UUID targetId);

    Collection<RegisteredClanPermission> getPermissions();

    Optional<RegisteredClanPermission> getPermission(String permissionId);

    /**
     * Registration takes only an id; getPermissions and getPermission then return it as a
     * RegisteredClanPermission.
     */
    void registerPermission(String permissionId);

    void unregisterPermission(String permissionId);

    void registerPermissionResolver(String resolverId, ClanPermissionResolver resolver);

    void unregisterPermissionResolver(String resolverId);

    Collection<ClanRole> getRegisteredRoles();

    Optional<ClanRole> getRegisteredRole(String roleId);

    /**
     * Returns the roles one player holds in the named clan, whereas getRegisteredRoles lists every
     * role known to the registry.
     */
    Collection<ClanRole> getRoles(String clanName, UUID playerId);

    void registerRoleProvider(String providerId, ClanRoleProvider provider);

    void unregisterRoleProvider(String providerId);

    Collection<String> getSubCommands();

    Optional<ClanSubCommand> getSubCommand(String subCommandId);

    void registerSubCommand(String subCommandId, ClanSubCommand subCommand);

    void unregisterSubCommand(String subCommandId);

    Collection<String> getPlaceholders();

    Optional<ClanPlaceholder> getPlaceholder(String placeholderId);

    void registerPlaceholder(String placeholderId, ClanPlaceholder placeholder);

    void unregisterPlaceholder(String placeholderId);

    ClanDatabaseApi getDatabaseApi();

    /**
     * The two-argument form supplies no display name.
     */
    OperationResult createClan(UUID ownerId, String clanName);

    OperationResult createClan(UUID ownerId, String clanName, String displayName);

    OperationResult deleteClan(String clanName);

    /**
     * This overload names the player asking for the deletion; the single-argument form carries no
     * actor.
     */
    OperationResult deleteClan(String clanName, UUID actorId);

    /**
     * Invite flow: invitePlayer records an invite for targetId, getInvite looks it up by that
     * target, and acceptInvite or denyInvite resolves it by target and clan name.
     */
    OperationResult invitePlayer(String clanName, UUID inviterId, UUID targetId);

    OperationResult acceptInvite(UUID targetId, String clanName);

    OperationResult denyInvite(UUID targetId, String clanName);

    OperationResult leaveClan(UUID playerId);

    OperationResult kickMember(String clanName, UUID actorId, UUID targetId);

    /**
     * Levels are int amounts and experience is long, matching Clan.level and Clan.exp.
     */
    OperationResult addClanLevel(String clanName, int amount);

    OperationResult addClanExp(String clanName, long amount);

    OperationResult removeClanLevel(String clanName, int amount);

    OperationResult removeClanExp(String clanName, long amount);

    OperationResult setClanLevel(String clanName, int level);

    OperationResult setClanExp(String clanName, long exp);

    OperationResult setClanColor(String clanName, String color);
}
