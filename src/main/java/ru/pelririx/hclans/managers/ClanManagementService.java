/*
 * Validates and applies clan lifecycle changes: creation, deletion, leaving, kicking and colour
 * changes. Each mutating method looks the clan up in ClanState and checks ownership and
 * ClanPermissionService rules. Most then fire a Bukkit event that listeners may cancel, and
 * finally save a freshly built SimpleClan or delete the clan through ClanState. Refusals come back
 * as OperationResult values built from Config messages, while a null player UUID throws
 * IllegalArgumentException. Storage SQLExceptions are logged as SEVERE and returned as
 * STORAGE_ERROR results instead of being rethrown.
 */
package ru.pelririx.hclans.managers;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.api.event.ClanCreateEvent;
import ru.pelririx.hclans.api.event.ClanDeleteEvent;
import ru.pelririx.hclans.api.event.ClanKickEvent;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.SimpleClan;

/**
 * Сервис создания, удаления, участия и настроек кланов.
 */
final class ClanManagementService {
    private final Main plugin;
    private final Config config;
    private final ClanState state;
    private final ClanPermissionService permissions;
    /**
     * Compiled once in the constructor, so later changes to config.clans_nameRegex on the same
     * Config object are not seen by this instance.
     */
    private final Pattern clanNamePattern;

    ClanManagementService(Main plugin, Config config, ClanState state, ClanPermissionService permissions) {
        this.plugin = plugin;
        this.config = config;
        this.state = state;
        this.permissions = permissions;
        this.clanNamePattern = compileClanNamePattern(config.clans_nameRegex);
    }

    /**
     * Passes an empty display name, which normalizeDisplayName keeps as an empty string.
     */
    OperationResult createClan(UUID ownerId, String clanName) {
        return createClan(ownerId, clanName, "");
    }

    /**
     * The name is trimmed first so that validation, the event and the stored record all use one
     * value; for example "  Wolves " becomes "Wolves". The event fires only after validation
     * passes, so listeners never see a name that would be rejected.
     */
    OperationResult createClan(UUID ownerId, String clanName, String displayName) {
        if (ownerId == null) {
            throw new IllegalArgumentException("UUID владельца клана не может быть null");
        }

        String normalizedName = normalizeClanName(clanName);
        OperationResult validation = validateClanCreation(ownerId, normalizedName);
        if (!validation.success) {
            return validation;
        }

        ClanCreateEvent event = new ClanCreateEvent(ownerId, normalizedName);
        if (isCancelled(event)) {
            return config.failureResult(ResultType.CANCELLED, config.actions_result_createCancelled);
        }

        try {
            // A new clan starts with an empty colour, level 1, 0 experience and the owner as its
            // only member. Set.of is immutable, so leaveClan and kickMember copy memberIds into a
            // new set before removing anyone.
            state.saveClan(new SimpleClan(
                    normalizedName,
                    "",
                    normalizeDisplayName(displayName),
                    1,
                    0L,
                    ownerId,
                    Set.of(ownerId)
            ));
            return config.successResult(config.actions_result_clanCreated, "clan", normalizedName);
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить новый клан " + normalizedName, exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: format and length, blocked
     * list, owner already in a clan, then name taken. A clan member who types an invalid name
     * therefore gets the invalid-name message. Nothing is written, so this can also be called on
     * its own as a pre-check.
     */
    OperationResult validateClanCreation(UUID ownerId, String clanName) {
        if (ownerId == null) {
            throw new IllegalArgumentException("UUID владельца клана не может быть null");
        }

        String normalizedName = normalizeClanName(clanName);
        if (!isValidClanName(normalizedName)) {
            // Passes the regex text and both length bounds to failureResult as the "regex", "min"
            // and "max" pairs.
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_invalidName,
                    "regex", config.clans_nameRegex,
                    "min", config.clans_minNameLength,
                    "max", config.clans_maxNameLength);
        }
        if (isBlockedClanName(normalizedName)) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_blockedName);
        }
        if (state.hasClan(ownerId)) {
            return config.failureResult(ResultType.ALREADY_EXISTS, config.actions_result_alreadyInClan);
        }
        if (state.findClan(normalizedName).isPresent()) {
            return config.failureResult(ResultType.ALREADY_EXISTS, config.actions_result_clanExists);
        }
        return OperationResult.success();
    }

    /**
     * Deletion without an actor: the owner stands in as actor and the DELETE check is bypassed,
     * but ClanDeleteEvent still fires and can cancel. The private overload repeats the lookup
     * using the stored name rather than the caller's text.
     */
    OperationResult deleteClan(String clanName) {
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }
        return deleteClan(clan.name(), clan.ownerId(), true);
    }

    /**
     * Deletion on behalf of a player checks DELETE against actorId; a null actorId falls back to
     * the owner in the private overload.
     */
    OperationResult deleteClan(String clanName, UUID actorId) {
        return deleteClan(clanName, actorId, false);
    }

    /**
     * Leaving fires no event, unlike kick and delete. The owner is refused before the permission
     * check, so an owner always gets cannotLeaveOwner, even when LEAVE would also be denied.
     */
    OperationResult leaveClan(UUID playerId) {
        if (playerId == null) {
            throw new IllegalArgumentException("UUID игрока не может быть null");
        }

        SimpleClan clan = state.findClanByPlayer(playerId).orElse(null);
        if (clan == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_general_noClan);
        }
        if (playerId.equals(clan.ownerId())) {
            return config.failureResult(ResultType.PERMISSION_DENIED, config.actions_result_cannotLeaveOwner);
        }
        if (!permissions.hasPermission(ClanPermission.LEAVE, clan, playerId, null)) {
            return config.failureResult(ResultType.PERMISSION_DENIED, config.actions_result_permissionDenied);
        }

        // The copy keeps the original member order and works even when memberIds is the immutable
        // set from createClan.
        Set<UUID> members = new LinkedHashSet<>(clan.memberIds());
        members.remove(playerId);
        try {
            state.saveClan(new SimpleClan(clan.name(), clan.color(), clan.displayName(), clan.level(), clan.exp(),
                    clan.ownerId(), members));
            return config.successResult(config.actions_result_clanLeft, "clan", clan.name());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить изменения клана " + clan.name(), exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    /**
     * Checks run in this order: the clan exists, the target is a member, the target is not the
     * owner, the actor holds KICK against this target, and ClanKickEvent is not cancelled. The
     * actor is not required to be a member here; that is left to the permission service. Success
     * returns a bare OperationResult.success() with no message, unlike leaveClan.
     */
    OperationResult kickMember(String clanName, UUID actorId, UUID targetId) {
        if (actorId == null || targetId == null) {
            throw new IllegalArgumentException("UUID исполнителя и цели не могут быть null");
        }

        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }
        if (!clan.isMember(targetId)) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_general_memberNotFound);
        }
        if (targetId.equals(clan.ownerId())) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_cannotKickOwner);
        }
        // The target is passed along here, while the LEAVE and DELETE checks pass null.
        if (!permissions.hasPermission(ClanPermission.KICK, clan, actorId, targetId)) {
            return config.failureResult(ResultType.PERMISSION_DENIED, config.actions_result_permissionDenied);
        }

        ClanKickEvent event = new ClanKickEvent(clan, actorId, targetId);
        if (isCancelled(event)) {
            return config.failureResult(ResultType.CANCELLED, config.actions_result_kickCancelled);
        }

        Set<UUID> members = new LinkedHashSet<>(clan.memberIds());
        members.remove(targetId);
        try {
            state.saveClan(new SimpleClan(clan.name(), clan.color(), clan.displayName(), clan.level(), clan.exp(),
                    clan.ownerId(), members));
            return OperationResult.success();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить изменения клана " + clan.name(), exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    /**
     * Does no permission check and fires no event, so any authorisation must happen before the
     * call. A null colour is stored as an empty string and whitespace is trimmed, e.g. " &c "
     * becomes "&c".
     */
    OperationResult setClanColor(String clanName, String color) {
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }

        try {
            state.saveClan(new SimpleClan(clan.name(), normalizeClanColor(color), clan.displayName(), clan.level(), clan.exp(),
                    clan.ownerId(), clan.memberIds()));
            return OperationResult.success();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить цвет клана " + clan.name(), exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    private OperationResult deleteClan(String clanName, UUID actorId, boolean bypassPermission) {
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }

        // Replacing a null actor with the owner gives the permission check and ClanDeleteEvent a
        // non-null actor.
        UUID effectiveActorId = actorId == null ? clan.ownerId() : actorId;
        if (!bypassPermission && !permissions.hasPermission(ClanPermission.DELETE, clan, effectiveActorId, null)) {
            return config.failureResult(ResultType.PERMISSION_DENIED, config.actions_result_permissionDenied);
        }
        ClanDeleteEvent event = new ClanDeleteEvent(clan, effectiveActorId);
        if (isCancelled(event)) {
            return config.failureResult(ResultType.CANCELLED, config.actions_result_deleteCancelled);
        }

        try {
            // Uses the stored clan.name() rather than the caller's text, so the delete targets
            // exactly the clan that was found.
            state.deleteClan(clan.name());
            return config.successResult(config.actions_result_clanDeleted, "clan", clan.name());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось удалить клан " + clan.name(), exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    /**
     * Bukkit's callEvent runs the listeners before it returns, so the cancelled flag can be read
     * right after. An event that does not implement Cancellable always counts as not cancelled.
     */
    private boolean isCancelled(Event event) {
        plugin.getServer().getPluginManager().callEvent(event);
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }

    /**
     * An invalid expression logs a warning and falls back to letters, digits and underscore,
     * instead of letting the PatternSyntaxException escape the constructor.
     */
    private Pattern compileClanNamePattern(String regex) {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            plugin.getLogger().log(Level.WARNING, "В config.yml указано некорректное регулярное выражение для названия клана", exception);
            return Pattern.compile("[A-Za-z0-9_]+");
        }
    }

    /**
     * Both bounds are inclusive, and matches() requires the whole name to fit the pattern. With
     * bounds 3 and 16, "Wolves" (6 chars) passes the length checks and must then match in full.
     */
    private boolean isValidClanName(String clanName) {
        return clanName.length() >= config.clans_minNameLength
                && clanName.length() <= config.clans_maxNameLength
                && clanNamePattern.matcher(clanName).matches();
    }

    /**
     * A null name becomes an empty string, so it is judged by isValidClanName instead of throwing.
     */
    private String normalizeClanName(String clanName) {
        return clanName == null ? "" : clanName.trim();
    }

    private String normalizeClanColor(String color) {
        return color == null ? "" : color.trim();
    }

    private String normalizeDisplayName(String displayName) {
        return displayName == null ? "" : displayName.trim();
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the server's default locale.
     * "Admin" is looked up as "admin", so a blocked entry written with upper-case letters will not
     * match.
     */
    private boolean isBlockedClanName(String clanName) {
        return config.settings_blockedNames.contains(clanName.toLowerCase(Locale.ROOT));
    }
}
