/*
 * Delivers a list of configured actions to each online member of a clan who holds a given
 * permission, reading members from ClanState and checking each through ClanPermissionService.
 */
package ru.pelririx.hclans.managers;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.pelririx.hclans.actions.ActionExecutor;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.SimpleClan;

/**
 * Сервис доставки действий участникам клана.
 */
final class ClanNotifier {
    private final ActionExecutor actionExecutor;
    private final ClanState state;
    private final ClanPermissionService permissions;

    ClanNotifier(Config config, ClanState state, ClanPermissionService permissions) {
        this.actionExecutor = config.actionExecutor;
        this.state = state;
        this.permissions = permissions;
    }

    /**
     * Returns silently for an unknown clan or an empty action list. Members for whom
     * Bukkit.getPlayer returns null are skipped.
     */
    void notifyMembers(String clanName, ClanPermission permission, List<String> actions, String target) {
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null || actions.isEmpty()) {
            return;
        }

        for (UUID memberId : clan.memberIds()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player == null) {
                continue;
            }
            if (!permissions.hasPermission(permission, clan, memberId, null)) {
                continue;
            }
            // Each member gets the actions at their own current location, with target and clan
            // name filled in and the six remaining arguments passed as empty strings.
            actionExecutor.execute(
                    player,
                    actions,
                    player.getLocation(),
                    target,
                    clan.name(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            );
        }
    }
}
