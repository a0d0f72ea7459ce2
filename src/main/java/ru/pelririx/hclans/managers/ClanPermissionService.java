/*
 * Keeps registries of clan permissions, permission resolvers, role providers and configured roles,
 * and decides whether a clan member may perform an action. Permissions, resolvers and providers
 * are keyed by ids that are trimmed and lower-cased with Locale.ROOT, so lookups ignore case and
 * surrounding spaces. A check needs a registered permission and a member actor. The owner passes
 * everything except leave; anyone else is matched against their roles (the base member role plus
 * provider roles), and then each resolver is asked in registration order. Provider and resolver
 * exceptions are logged and treated as no result instead of propagating.
 */
package ru.pelririx.hclans.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.api.permission.ClanPermissionContext;
import ru.pelririx.hclans.api.permission.ClanPermissionResolver;
import ru.pelririx.hclans.api.permission.RegisteredClanPermission;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.api.role.ClanRoleProvider;
import ru.pelririx.hclans.config.Config;

/**
 * Управляет правами, ролями и резолверами HClans.
 */
final class ClanPermissionService {
    /**
     * Looked up in registeredRoles without normalization, so it is found only if the config stores
     * the role under exactly this key.
     */
    private static final String MEMBER_ROLE_ID = "member";

    private final Main plugin;
    private final Config config;
    /**
     * Keyed by normalized id; the value keeps the trimmed original casing, which is what contexts
     * and owner permissions report.
     */
    private final Map<String, RegisteredClanPermission> permissions = new LinkedHashMap<>();
    private final Map<String, ClanPermissionResolver> resolvers = new LinkedHashMap<>();
    private final Map<String, ClanRoleProvider> roleProviders = new LinkedHashMap<>();
    private final Map<String, ClanRole> registeredRoles = new LinkedHashMap<>();

    ClanPermissionService(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
        // Built-ins are marked so that registerPermission cannot replace them and
        // unregisterPermission cannot remove them.
        registerBuiltIn(ClanPermission.INVITE);
        registerBuiltIn(ClanPermission.KICK);
        registerBuiltIn(ClanPermission.DELETE);
        registerBuiltIn(ClanPermission.LEAVE);
        registerBuiltIn(ClanPermission.REQUEST_ACCEPT);
        registerBuiltIn(ClanPermission.REQUEST_DENY);
        registerBuiltIn(ClanPermission.REQUEST_EXPIRE);
        // Config keys are copied as-is, while getRegisteredRole looks up normalized ids, so only
        // lower-case trimmed keys are reachable through it.
        registeredRoles.putAll(config.settings_roles);
    }

    Collection<RegisteredClanPermission> getPermissions() {
        return List.copyOf(permissions.values());
    }

    Optional<RegisteredClanPermission> getPermission(String permissionId) {
        return Optional.ofNullable(permissions.get(normalizeId(permissionId)));
    }

    void registerPermission(String permissionId) {
        String normalizedId = requireId(permissionId, "права");
        RegisteredClanPermission existing = permissions.get(normalizedId);
        // Re-registering a built-in id in any casing is silently ignored; a non-built-in duplicate
        // is overwritten and takes the new casing.
        if (existing != null && existing.builtIn()) return;
        permissions.put(normalizedId, new RegisteredClanPermission(permissionId.trim(), false));
    }

    void unregisterPermission(String permissionId) {
        RegisteredClanPermission permission = permissions.get(normalizeId(permissionId));
        // Unknown ids and built-in permissions are left untouched.
        if (permission != null && !permission.builtIn()) permissions.remove(normalizeId(permissionId));
    }

    void registerPermissionResolver(String resolverId, ClanPermissionResolver resolver) {
        if (resolver == null) throw new IllegalArgumentException("Резолвер прав не может быть null");
        // A resolver under the same normalized id replaces the previous one.
        resolvers.put(requireId(resolverId, "резолвера"), resolver);
    }

    void unregisterPermissionResolver(String resolverId) {
        resolvers.remove(normalizeId(resolverId));
    }

    Collection<ClanRole> getRegisteredRoles() {
        List<ClanRole> result = new ArrayList<>();
        Set<String> roleIds = new LinkedHashSet<>(registeredRoles.keySet());
        // The owner role id is added even if the config has no such role, so the synthesized owner
        // role is always listed unless the configured owner id is blank.
        roleIds.add(normalizeId(config.settings_ownerRole));
        for (String roleId : roleIds) getRegisteredRole(roleId).ifPresent(result::add);
        // Highest priority first, then display name case-insensitively with null as empty, then
        // id; for example priorities 10 and 5 give the 10 role first.
        result.sort(Comparator
                .comparingInt(ClanRole::priority)
                .reversed()
                .thenComparing(role -> role.displayName() == null ? "" : role.displayName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ClanRole::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    Optional<ClanRole> getRegisteredRole(String roleId) {
        String normalizedRoleId = normalizeId(roleId);
        if (normalizedRoleId.isEmpty()) return Optional.empty();
        // The owner id takes precedence over the config entry and yields a role carrying the
        // current owner permission set.
        if (normalizedRoleId.equals(normalizeId(config.settings_ownerRole))) {
            return Optional.of(resolveOwnerRole());
        }
        return Optional.ofNullable(registeredRoles.get(normalizedRoleId));
    }

    void registerRoleProvider(String providerId, ClanRoleProvider provider) {
        if (provider == null) throw new IllegalArgumentException("Провайдер ролей не может быть null");
        roleProviders.put(requireId(providerId, "провайдера ролей"), provider);
    }

    void unregisterRoleProvider(String providerId) {
        roleProviders.remove(normalizeId(providerId));
    }

    Collection<ClanRole> getRoles(Clan clan, UUID playerId) {
        // Null arguments and non-members get an empty list.
        if (clan == null || playerId == null || !clan.isMember(playerId)) return List.of();

        Map<String, ClanRole> result = new LinkedHashMap<>();
        if (playerId.equals(clan.ownerId())) {
            // Владельцу принадлежат все зарегистрированные права, кроме выхода из клана.
            ClanRole ownerRole = resolveOwnerRole();
            result.put(normalizeId(ownerRole.id()), ownerRole);
        } else {
            // Остальным участникам выдаётся базовая роль member, если она настроена.
            ClanRole memberRole = registeredRoles.get(MEMBER_ROLE_ID);
            if (memberRole != null) result.put(MEMBER_ROLE_ID, memberRole);
        }

        // Providers run in registration order; a later role with the same normalized id replaces
        // an earlier one, including the owner or member role.
        for (Map.Entry<String, ClanRoleProvider> entry : roleProviders.entrySet()) {
            try {
                Collection<ClanRole> providedRoles = entry.getValue().getRoles(clan, playerId);
                if (providedRoles == null) continue;
                for (ClanRole role : providedRoles) {
                    if (role != null && role.id() != null && !role.id().trim().isEmpty()) {
                        // Роль провайдера с тем же идентификатором заменяет ранее добавленную.
                        result.put(normalizeId(role.id()), normalizeRole(role));
                    }
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Провайдер ролей клана завершился с ошибкой: " + entry.getKey(), exception);
            }
        }

        List<ClanRole> roles = new ArrayList<>(result.values());
        roles.sort(Comparator
                .comparingInt(ClanRole::priority)
                .reversed()
                .thenComparing(role -> role.displayName() == null ? "" : role.displayName(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ClanRole::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(roles);
    }

    boolean hasPermission(ClanPermission permission, Clan clan, UUID actorId, UUID targetId) {
        // A null permission is denied.
        return permission != null && hasPermission(permission.id, clan, actorId, targetId);
    }

    boolean hasPermission(String permissionId, Clan clan, UUID actorId, UUID targetId) {
        RegisteredClanPermission permission = permissions.get(normalizeId(permissionId));
        // Unregistered permission ids are denied for everyone, the owner included.
        if (permission == null || clan == null || actorId == null || !clan.isMember(actorId)) return false;
        if (actorId.equals(clan.ownerId())) {
            // The owner gets every registered permission except leave, compared
            // case-insensitively, and resolvers are not consulted; for example "kick" returns true
            // and "LEAVE" returns false.
            return !ClanPermission.LEAVE.id.equalsIgnoreCase(permission.id());
        }

        // Resolvers are consulted only when no role grants the permission.
        if (hasRolePermission(permission.id(), clan, actorId)) return true;

        // The context carries the registered casing of the id, not the caller's raw string.
        ClanPermissionContext context = new ClanPermissionContext(permission.id(), clan, actorId, targetId);
        for (Map.Entry<String, ClanPermissionResolver> entry : resolvers.entrySet()) {
            try {
                // The first resolver returning true wins; one that throws counts as a denial and
                // the loop continues.
                if (entry.getValue().hasPermission(context)) return true;
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Резолвер прав клана завершился с ошибкой: " + entry.getKey(), exception);
            }
        }
        return false;
    }

    private boolean hasRolePermission(String permissionId, Clan clan, UUID actorId) {
        String normalizedPermissionId = normalizeId(permissionId);
        // Roles are rebuilt on each check, so every role provider runs again each time.
        for (ClanRole role : getRoles(clan, actorId)) {
            for (String rolePermissionId : role.permissions()) {
                // Both sides are normalized, so a role listing "Kick" grants "kick".
                if (normalizeId(rolePermissionId).equals(normalizedPermissionId)) return true;
            }
        }
        return false;
    }

    private ClanRole resolveOwnerRole() {
        // Из owner_role берутся только идентификатор, название и приоритет; права владельца собираются из зарегистрированных.
        ClanRole role = registeredRoles.get(normalizeId(config.settings_ownerRole));
        // Without a config entry, the configured name serves as both id and display name, and
        // priority Integer.MAX_VALUE makes the role sort first.
        String id = role == null ? config.settings_ownerRole : role.id();
        String displayName = role == null ? config.settings_ownerRole : role.displayName();
        int priority = role == null ? Integer.MAX_VALUE : role.priority();
        return new ClanRole(id, displayName, priority, ownerPermissions());
    }

    /**
     * Built from the registry at call time, so permissions registered later are granted to the
     * owner automatically.
     */
    private Set<String> ownerPermissions() {
        Set<String> result = new LinkedHashSet<>();
        for (RegisteredClanPermission permission : permissions.values()) {
            if (!ClanPermission.LEAVE.id.equalsIgnoreCase(permission.id())) {
                result.add(permission.id());
            }
        }
        return result;
    }

    private ClanRole normalizeRole(ClanRole role) {
        // Null and blank ids are dropped and the rest trimmed; entries differing only in case stay
        // separate, which is harmless because hasRolePermission normalizes when comparing.
        Set<String> permissions = new LinkedHashSet<>();
        for (String permissionId : role.permissions()) {
            if (permissionId != null && !permissionId.trim().isEmpty()) permissions.add(permissionId.trim());
        }
        return new ClanRole(role.id().trim(), role.displayName(), role.priority(), permissions);
    }

    private void registerBuiltIn(ClanPermission permission) {
        // Stored under the normalized key; the value keeps the enum id's own casing.
        permissions.put(normalizeId(permission.id), new RegisteredClanPermission(permission.id, true));
    }

    private String requireId(String rawId, String entity) {
        String normalizedId = normalizeId(rawId);
        // Null, empty and whitespace-only ids are rejected.
        if (normalizedId.isEmpty()) throw new IllegalArgumentException("Идентификатор " + entity + " не может быть пустым");
        return normalizedId;
    }

    private String normalizeId(String rawId) {
        return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
    }
}
