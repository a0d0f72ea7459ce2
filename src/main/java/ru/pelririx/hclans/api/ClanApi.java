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

    boolean hasPermission(ClanPermission permission, String clanName, UUID playerId);

    boolean hasPermission(ClanPermission permission, String clanName, UUID playerId, UUID targetId);

    boolean hasPermission(String permissionNodes, String clanName, UUID playerId);

    boolean hasPermission(String permissionNodes, String clanName, UUID playerId, UUID targetId);

    Collection<RegisteredClanPermission> getPermissions();

    Optional<RegisteredClanPermission> getPermission(String permissionNodes);

    void registerPermission(String permissionNodes);

    void unregisterPermission(String permissionNodes);

    void registerPermissionResolver(String resolverId, ClanPermissionResolver resolver);

    void unregisterPermissionResolver(String resolverId);

    Collection<ClanRole> getRegisteredRoles();

    Optional<ClanRole> getRegisteredRole(String roleName);

    Collection<ClanRole> getRoles(String clanName, UUID playerId);

    void registerRoleProvider(String providerId, ClanRoleProvider roleProvider);

    void unregisterRoleProvider(String providerId);

    Collection<String> getSubCommands();

    Optional<ClanSubCommand> getSubCommand(String subCommandNodes);

    void registerSubCommand(String subCommandNodes, ClanSubCommand subCommand);

    void unregisterSubCommand(String subCommandNodes);

    Collection<String> getPlaceholders();

    Optional<ClanPlaceholder> getPlaceholder(String placeholder);

    void registerPlaceholder(String placeholder, ClanPlaceholder clanPlaceholder);

    void unregisterPlaceholder(String placeholder);

    ClanDatabaseApi getDatabaseApi();

    OperationResult createClan(UUID ownerId, String requestedName);

    OperationResult createClan(UUID ownerId, String requestedName, String requestedColorHex);

    OperationResult deleteClan(String clanName);

    OperationResult deleteClan(String clanName, UUID actorId);

    OperationResult invitePlayer(String clanName, UUID inviterId, UUID targetId);

    OperationResult acceptInvite(UUID targetId, String clanName);

    OperationResult denyInvite(UUID targetId, String clanName);

    OperationResult leaveClan(UUID playerId);

    OperationResult kickMember(String clanName, UUID actorId, UUID targetId);

    OperationResult addClanLevel(String clanName, int amountLevel);

    OperationResult addClanExp(String clanName, long amountExp);

    OperationResult removeClanLevel(String clanName, int amountLevel);

    OperationResult removeClanExp(String clanName, long amountExp);

    OperationResult setClanLevel(String clanName, int amountLevel);

    OperationResult setClanExp(String clanName, long amountExp);

    OperationResult setClanColor(String clanName, String colorHex);
}
