/*
 * Runs the invite lifecycle on top of the shared ClanState. invitePlayer validates and stores an
 * invite that is later looked up by the invited player's UUID; acceptInvite and denyInvite consume
 * it, and expireInvites sweeps invites past their deadline. Expiry is also applied on lookup,
 * because each read goes through activeInvite, which removes a stale invite and notifies the clan
 * before reporting none. Cancellable invite and join events fire before any state change, and
 * members are told of accepts, denials and expiries through ClanNotifier. Failures come back as
 * configured OperationResult messages, and only null UUIDs throw.
 */
package ru.pelririx.hclans.managers;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.ClanInvite;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.api.event.ClanInviteEvent;
import ru.pelririx.hclans.api.event.ClanJoinEvent;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.SimpleClan;
import ru.pelririx.hclans.utils.SimpleClanInvite;

/**
 * Создание, принятие, отклонение и истечение приглашений в кланы.
 */
final class ClanInviteService {

    private final Main plugin;
    private final Config config;
    private final ClanState state;
    private final ClanPermissionService permissions;
    private final ClanNotifier notifier;

    ClanInviteService(Main plugin, Config config, ClanState state, ClanPermissionService permissions, ClanNotifier notifier) {
        this.plugin = plugin;
        this.config = config;
        this.state = state;
        this.permissions = permissions;
        this.notifier = notifier;
    }

    /**
     * A call can remove an expired invite and send its expiry notice as a side effect before
     * returning null.
     */
    ClanInvite getInvite(UUID playerId) {
        return activeInvite(playerId);
    }

    /**
     * The order of checks decides which message the caller sees: missing clan, then permission,
     * then self-invite, then target already in a clan, then event cancellation.
     */
    OperationResult invitePlayer(String clanName, UUID inviterId, UUID targetId) {
        if (inviterId == null || targetId == null) {
            throw new IllegalArgumentException("UUID приглашающего и цели не могут быть null");
        }

        SimpleClan clanRecord = state.findClan(clanName).orElse(null);
        if (clanRecord == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }
        if (!permissions.hasPermission(ClanPermission.INVITE, clanRecord, inviterId, targetId)) {
            return config.failureResult(ResultType.PERMISSION_DENIED, config.actions_result_permissionDenied);
        }
        if (inviterId.equals(targetId)) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_inviteSelf);
        }
        if (state.hasClan(targetId)) {
            return config.failureResult(ResultType.ALREADY_EXISTS, config.actions_result_targetAlreadyInClan);
        }

        ClanInviteEvent inviteEvent = new ClanInviteEvent(clanRecord, inviterId, targetId);
        plugin.getServer().getPluginManager().callEvent(inviteEvent);
        if (inviteEvent.isCancelled()) {
            return config.failureResult(ResultType.CANCELLED, config.actions_result_inviteCancelled);
        }

        // The deadline is creation time plus the configured lifetime. For example, an invite
        // created at 10000 ms with a 60000 ms lifetime expires at 70000 ms. The stored clan name
        // comes from the record, not from the caller's spelling.
        long now = System.currentTimeMillis();
        SimpleClanInvite invite = new SimpleClanInvite(
                clanRecord.name(),
                inviterId,
                targetId,
                now,
                now + config.clans_inviteExpirationMillis
        );
        state.storeInvite(invite);
        return OperationResult.success();
    }

    /**
     * The player's own clan membership is checked before the invite is looked up, so a player
     * already in a clan gets that message even if their invite has expired.
     */
    OperationResult acceptInvite(UUID playerId, String clanName) {
        if (playerId == null) {
            throw new IllegalArgumentException("UUID игрока не может быть null");
        }
        if (state.hasClan(playerId)) {
            return config.failureResult(ResultType.ALREADY_EXISTS, config.actions_result_alreadyInClan);
        }

        SimpleClanInvite invite = activeInvite(playerId);
        if (invite == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_general_noActiveInvite);
        }
        // The comparison ignores case, so accepting "wolves" matches an invite to "Wolves". A
        // mismatch leaves the invite in place.
        if (!invite.clanName().equalsIgnoreCase(clanName)) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_inviteMismatch);
        }

        SimpleClan clanRecord = state.findClan(invite.clanName()).orElse(null);
        // The invited clan no longer exists, so the invite is removed before reporting, and the
        // next lookup finds nothing.
        if (clanRecord == null) {
            state.removeInvite(playerId);
            return config.failureResult(ResultType.NOT_FOUND, config.actions_result_clanNotFound);
        }
        // A full clan keeps the invite in place, so the player can accept again once a slot opens.
        if (isClanFull(clanRecord)) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_clanFull);
        }

        ClanJoinEvent joinEvent = new ClanJoinEvent(clanRecord, playerId, invite.inviterId());
        plugin.getServer().getPluginManager().callEvent(joinEvent);
        if (joinEvent.isCancelled()) {
            return config.failureResult(ResultType.CANCELLED, config.actions_result_joinCancelled);
        }

        // Copying into a LinkedHashSet keeps the existing member order and appends the new member
        // at the end. The record's own set is left as it was.
        Set<UUID> updatedMembers = new LinkedHashSet<>(clanRecord.memberIds());
        updatedMembers.add(playerId);
        // The invite is removed and members are notified only after saveClan returns. On
        // SQLException the invite stays, so acceptance can be retried.
        try {
            state.saveClan(new SimpleClan(
                    clanRecord.name(),
                    clanRecord.color(),
                    clanRecord.displayName(),
                    clanRecord.level(),
                    clanRecord.exp(),
                    clanRecord.ownerId(),
                    updatedMembers
            ));
            state.removeInvite(playerId);
            notifier.notifyMembers(
                    clanRecord.name(),
                    ClanPermission.REQUEST_ACCEPT,
                    config.actions_invite_acceptedNotify,
                    resolvePlayerName(playerId)
            );
            return config.successResult(config.actions_result_clanJoined, "clan", clanRecord.name());
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить изменения клана " + clanRecord.name(), exception);
            return config.failureResult(ResultType.STORAGE_ERROR, config.actions_general_storageError);
        }
    }

    /**
     * Unlike acceptInvite, this does not check whether the player is already in a clan; denying
     * only needs a matching active invite.
     */
    OperationResult denyInvite(UUID playerId, String clanName) {
        if (playerId == null) {
            throw new IllegalArgumentException("UUID игрока не может быть null");
        }

        SimpleClanInvite invite = activeInvite(playerId);
        if (invite == null) {
            return config.failureResult(ResultType.NOT_FOUND, config.actions_general_noActiveInvite);
        }
        if (!invite.clanName().equalsIgnoreCase(clanName)) {
            return config.failureResult(ResultType.VALIDATION_ERROR, config.actions_result_inviteMismatch);
        }

        state.removeInvite(playerId);
        notifier.notifyMembers(
                invite.clanName(),
                ClanPermission.REQUEST_DENY,
                config.actions_invite_deniedNotify,
                resolvePlayerName(playerId)
        );
        return config.successResult(config.actions_result_inviteDenied, "clan", invite.clanName());
    }

    /**
     * Scheduled counterpart to the on-lookup expiry in activeInvite. Invites the sweep has already
     * removed are not found on a later call.
     */
    void expireInvites() {
        long now = System.currentTimeMillis();
        List<SimpleClanInvite> expiredInvites = state.findExpiredInvites(now);

        for (SimpleClanInvite expiredInvite : expiredInvites) {
            expireInvite(expiredInvite);
        }
    }

    private SimpleClanInvite activeInvite(UUID playerId) {
        SimpleClanInvite invite = state.findInvite(playerId).orElse(null);
        if (invite == null) {
            return null;
        }
        if (!invite.isExpired()) {
            return invite;
        }

        // Expired invites are removed and announced right here, so callers only ever receive a
        // live invite or null.
        expireInvite(invite);
        return null;
    }

    private void expireInvite(SimpleClanInvite invite) {
        // The notice is sent only when removeInvite returns the invite it removed. If it returns
        // null, nothing is sent, so an invite reached by both the sweep and a lookup notifies
        // once.
        SimpleClanInvite removedInvite = state.removeInvite(invite.targetId());
        if (removedInvite == null) {
            return;
        }
        notifier.notifyMembers(
                removedInvite.clanName(),
                ClanPermission.REQUEST_EXPIRE,
                config.actions_invite_expiredNotify,
                resolvePlayerName(removedInvite.targetId())
        );
    }

    private boolean isClanFull(SimpleClan clanRecord) {
        // The per-level limit overrides the global one, and a limit of 0 or less means no limit.
        // With a limit of 10, a clan with 10 members is full and one with 9 is not.
        int maxMembers = config.settings_levelMaxMembers.getOrDefault(clanRecord.level(), config.clans_maxMembers);
        return maxMembers > 0 && clanRecord.memberIds().size() >= maxMembers;
    }

    private String resolvePlayerName(UUID playerId) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        return offlinePlayer.getName() == null ? playerId.toString() : offlinePlayer.getName();
    }
}
