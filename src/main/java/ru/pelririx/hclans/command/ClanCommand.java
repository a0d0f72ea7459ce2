/*
 * Runs /clan for players and its tab completion. onCommand lowercases the first argument and sends
 * it to a built-in handler; any other word goes to an addon sub-command looked up in ClanManager,
 * with the help screen as the fallback. Handlers check their arguments locally, call ClanManager
 * to change state, and report through the config's action lists or Config.executeResult. Tab
 * completion offers built-in words according to the player's clan, pending invite and clan
 * permissions, plus visible addon sub-commands. reload swaps all collaborators together.
 */
package ru.pelririx.hclans.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.actions.ActionExecutor;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanInvite;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.command.ClanSubCommand;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.managers.ClanManager;

public final class ClanCommand implements CommandExecutor, TabCompleter {

    /**
     * These fields are not final because reload replaces all four in place, so the same registered
     * executor object keeps working.
     */
    private Config config;
    private ActionExecutor actionExecutor;
    private ClanManager clanManager;
    private ClanCreationFlow creationFlow;

    public ClanCommand(Config config, ClanManager clanManager, ClanCreationFlow creationFlow) {
        this.config = config;
        // The action executor comes from the config rather than a parameter, so it always matches
        // the config currently held.
        this.actionExecutor = config.actionExecutor;
        this.clanManager = clanManager;
        this.creationFlow = creationFlow;
    }

    /**
     * Takes the new config, manager and flow together. The executor is derived again from the new
     * config, exactly as in the constructor.
     */
    public void reload(Config config, ClanManager clanManager, ClanCreationFlow creationFlow) {
        this.config = config;
        this.actionExecutor = config.actionExecutor;
        this.clanManager = clanManager;
        this.creationFlow = creationFlow;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            String[] args
    ) {
        // Non-player senders are ignored without a reply. Returning true keeps Bukkit from
        // printing the usage text.
        if (!(sender instanceof Player player)) {
            return true;
        }

        // A bare /clan shows the help screen that fits the player's situation.
        if (args.length == 0) {
            showHelp(player);
            return true;
        }

        // Lowercasing with Locale.ROOT makes "CREATE" and "Create" route the same way whatever the
        // server locale. The remaining arguments keep their case.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        switch (subCommand) {
            case "create" -> handleCreate(player, args);
            case "delete" -> handleDelete(player, args);
            case "invite" -> handleInvite(player, args);
            case "kick" -> handleKick(player, args);
            case "accept" -> handleAccept(player, args);
            case "deny" -> handleDeny(player, args);
            case "leave" -> handleLeave(player);
            // Every other word, unknown ones included, is tried as an addon sub-command under its
            // lowercased name.
            default -> handleAddonSubCommand(player, label, subCommand, args);
        }
        // Always true, even after a failure, because every branch reports to the player itself.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String[] args
    ) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        // The clan and the pending invite are looked up once and shared by every branch below.
        Optional<Clan> playerClan = clanManager.getClanByPlayer(player.getUniqueId());
        Optional<ClanInvite> invite = clanManager.getInvite(player.getUniqueId());

        // First argument: members see only the management words their clan permissions allow.
        // Players without a clan see create, plus accept and deny when an invite is pending.
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (playerClan.isPresent()) {
                Clan clan = playerClan.get();
                if (clanManager.hasPermission(ClanPermission.DELETE, clan.name(), player.getUniqueId())) {
                    subCommands.add("delete");
                }
                if (clanManager.hasPermission(ClanPermission.INVITE, clan.name(), player.getUniqueId())) {
                    subCommands.add("invite");
                }
                if (clanManager.hasPermission(ClanPermission.KICK, clan.name(), player.getUniqueId())) {
                    subCommands.add("kick");
                }
                if (clanManager.hasPermission(ClanPermission.LEAVE, clan.name(), player.getUniqueId())) {
                    subCommands.add("leave");
                }
            } else {
                subCommands.add("create");
                if (invite.isPresent()) {
                    subCommands.add("accept");
                    subCommands.add("deny");
                }
            }
            // Addon ids come from the manager. An id with no registered sub-command, or one hidden
            // for this player, is skipped.
            for (String addonSubCommandId : clanManager.getSubCommands()) {
                ClanSubCommand addonSubCommand = clanManager.getSubCommand(addonSubCommandId).orElse(null);
                if (addonSubCommand != null && addonSubCommand.visibleInTabComplete(player)) {
                    subCommands.add(addonSubCommandId);
                }
            }
            // Matching ignores case, so typing "In" keeps "invite" and drops "kick".
            return filterByPrefix(subCommands, args[0]);
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // The clan name is suggested only when deletion needs a typed confirmation.
            if ("delete".equals(sub) && playerClan.isPresent() && config.clans_confirmDelete) {
                return filterByPrefix(Collections.singletonList(playerClan.get().name()), args[1]);
            }
            // Suggests online players other than the sender who have no clan, sorted ignoring
            // case.
            if ("invite".equals(sub)) {
                return filterByPrefix(
                    Bukkit.getOnlinePlayers().stream()
                        .filter(target -> !target.getUniqueId().equals(player.getUniqueId()))
                        .filter(target -> !clanManager.hasClan(target.getUniqueId()))
                        .map(OfflinePlayer::getName)
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList()),
                    args[1]
                );
            }
            // Suggests the player's clan mates by name, skipping the player and any member whose
            // name the server does not know.
            if ("kick".equals(sub) && playerClan.isPresent()) {
                List<String> names = new ArrayList<>();
                for (UUID memberId : playerClan.get().memberIds()) {
                    if (memberId.equals(player.getUniqueId())) {
                        continue;
                    }
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(memberId);
                    if (offlinePlayer.getName() != null) {
                        names.add(offlinePlayer.getName());
                    }
                }
                names.sort(String.CASE_INSENSITIVE_ORDER);
                return filterByPrefix(names, args[1]);
            }
            // Only the one clan behind the pending invite is suggested.
            if (("accept".equals(sub) || "deny".equals(sub)) && invite.isPresent()) {
                return filterByPrefix(Collections.singletonList(invite.get().clanName()), args[1]);
            }
            // Addons get the arguments without their own name. A null result becomes an empty
            // list; otherwise the last argument filters it.
            ClanSubCommand addonSubCommand = clanManager.getSubCommand(sub).orElse(null);
            if (addonSubCommand != null) {
                List<String> completed = addonSubCommand.tabComplete(player, Arrays.copyOfRange(args, 1, args.length));
                return completed == null ? Collections.emptyList() : filterByPrefix(completed, args[args.length - 1]);
            }
        }

        // From the third argument on, only addon sub-commands complete; built-in commands fall
        // through to the empty list below.
        if (args.length > 2) {
            ClanSubCommand addonSubCommand = clanManager.getSubCommand(args[0]).orElse(null);
            if (addonSubCommand != null) {
                List<String> completed = addonSubCommand.tabComplete(player, Arrays.copyOfRange(args, 1, args.length));
                return completed == null ? Collections.emptyList() : filterByPrefix(completed, args[args.length - 1]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * With the creation flow off, the clan is created directly from the name once the config's
     * create conditions pass; if one fails, that condition's actions run instead. With the flow
     * on, the name goes to creationFlow and no condition is checked here.
     */
    private void handleCreate(Player player, String[] args) {
        if (!config.settings_creationEnable) {
            if (args.length < 2) {
                // All eight placeholder strings are empty for usage messages.
                actionExecutor.execute(player, config.actions_usage_create, player.getLocation(), "", "", "", "", "", "", "", "");
                return;
            }

            Config.CreateCondition failedCondition = config.failedCreateCondition(player);
            if (failedCondition != null) {
                actionExecutor.execute(player, failedCondition.actions(), player.getLocation(), "", "", "", "", "", "", "", "");
                return;
            }

            // args[1] is passed as typed, and any further words are ignored.
            OperationResult result = clanManager.createClan(player.getUniqueId(), args[1]);
            config.executeResult(player, result);
            return;
        }

        if (args.length < 2) {
            actionExecutor.execute(player, config.actions_usage_create, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }
        creationFlow.openForName(player, args[1]);
    }

    /**
     * Deletes the caller's own clan; no argument can select another clan.
     */
    private void handleDelete(Player player, String[] args) {
        Optional<Clan> clan = clanManager.getClanByPlayer(player.getUniqueId());
        if (clan.isEmpty()) {
            actionExecutor.execute(player, config.actions_general_noClan, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // With confirmation on, the second argument must repeat the clan name, ignoring case. For
        // clan "Wolves", "/clan delete wolves" goes ahead, while "/clan delete" or "/clan delete
        // Foxes" runs the confirmation actions with the clan name in the second slot.
        if (config.clans_confirmDelete) {
            if (args.length < 2 || !clan.get().name().equalsIgnoreCase(args[1])) {
                actionExecutor.execute(player, config.actions_result_deleteConfirmationRequired, player.getLocation(), "", clan.get().name(), "", "", "", "", "", "");
                return;
            }
        }

        OperationResult result = clanManager.deleteClan(clan.get().name(), player.getUniqueId());
        config.executeResult(player, result);
    }

    /**
     * Checks run in order (name given, caller in a clan, target online), so a player without a
     * clan who leaves out the name sees the usage message first.
     */
    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            actionExecutor.execute(player, config.actions_usage_invite, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        Optional<Clan> clan = clanManager.getClanByPlayer(player.getUniqueId());
        if (clan.isEmpty()) {
            actionExecutor.execute(player, config.actions_general_noClan, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // Only an exact online name matches; partial names and offline players give the not-online
        // message.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            actionExecutor.execute(player, config.actions_general_playerNotOnline, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        OperationResult result = clanManager.invitePlayer(clan.get().name(), player.getUniqueId(), target.getUniqueId());
        // On success both sides are told: the sender, with the target's name in the first slot,
        // and the target through showInviteMessage. Failures go to executeResult.
        if (result.success) {
            actionExecutor.execute(player, config.actions_invite_senderSuccess, player.getLocation(), target.getName(), "", "", "", "", "", "", "");
            showInviteMessage(target, clan.get().name());
            return;
        }

        config.executeResult(player, result);
    }

    private void handleKick(Player player, String[] args) {
        if (args.length < 2) {
            actionExecutor.execute(player, config.actions_usage_kick, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        Optional<Clan> clan = clanManager.getClanByPlayer(player.getUniqueId());
        if (clan.isEmpty()) {
            actionExecutor.execute(player, config.actions_general_noClan, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // The target is found by name among members the server knows by name, so a member whose
        // name is unknown cannot be kicked this way.
        UUID targetId = findMemberId(clan.get(), args[1]);
        if (targetId == null) {
            actionExecutor.execute(player, config.actions_general_memberNotFound, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetId);
        // The name is captured before the kick and falls back to the typed argument when the
        // server has no name.
        String targetName = targetPlayer.getName() == null ? args[1] : targetPlayer.getName();
        OperationResult result = clanManager.kickMember(clan.get().name(), player.getUniqueId(), targetId);
        if (result.success) {
            actionExecutor.execute(player, config.actions_result_memberKicked, player.getLocation(), targetName == null ? targetId.toString() : targetName, clan.get().name(), "", "", "", "", "", "");
            // The kicked player is notified only if online; offline targets get nothing.
            Player onlineTarget = Bukkit.getPlayer(targetId);
            if (onlineTarget != null) {
                actionExecutor.execute(onlineTarget, config.actions_general_memberKickedTarget, onlineTarget.getLocation(), "", clan.get().name(), "", "", "", "", "", "");
            }
            return;
        }

        config.executeResult(player, result);
    }

    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            actionExecutor.execute(player, config.actions_usage_accept, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // The typed clan name goes to ClanManager.acceptInvite unchanged, and its result is
        // reported as is.
        OperationResult result = clanManager.acceptInvite(player.getUniqueId(), args[1]);
        config.executeResult(player, result);
    }

    private void handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            actionExecutor.execute(player, config.actions_usage_deny, player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // Same shape as accept: the typed clan name goes unchanged to denyInvite.
        OperationResult result = clanManager.denyInvite(player.getUniqueId(), args[1]);
        config.executeResult(player, result);
    }

    /**
     * Takes no arguments; any words after leave are ignored.
     */
    private void handleLeave(Player player) {
        OperationResult result = clanManager.leaveClan(player.getUniqueId());
        config.executeResult(player, result);
    }

    /**
     * Chooses one of three help layouts: owner (ownerId equals the player), member, or no clan.
     * Clan layouts put the clan name in the second slot and the member count in the third.
     */
    private void showHelp(Player player) {
        Optional<Clan> clan = clanManager.getClanByPlayer(player.getUniqueId());
        if (clan.isPresent()) {
            Clan currentClan = clan.get();
            if (currentClan.ownerId().equals(player.getUniqueId())) {
                actionExecutor.execute(
                        player,
                        config.actions_help_owner,
                        player.getLocation(),
                        "",
                        currentClan.name(),
                        String.valueOf(currentClan.getMemberCount()),
                        "",
                        "",
                        "",
                        "",
                        ""
                );
                return;
            }

            actionExecutor.execute(
                    player,
                    config.actions_help_member,
                    player.getLocation(),
                    "",
                    currentClan.name(),
                    String.valueOf(currentClan.getMemberCount()),
                    "",
                    "",
                    "",
                    "",
                    ""
            );
            return;
        }

        // Players without a clan always get the no-clan help, then an extra block if an invite is
        // pending, with the inviting clan's name in both the fourth and fifth slots.
        actionExecutor.execute(player, config.actions_help_noClan, player.getLocation(), "", "", "", "", "", "", "", "");
        Optional<ClanInvite> invite = clanManager.getInvite(player.getUniqueId());
        invite.ifPresent(clanInvite -> actionExecutor.execute(
                player,
                config.actions_help_noClanInvite,
                player.getLocation(),
                "",
                "",
                "",
                clanInvite.clanName(),
                clanInvite.clanName(),
                "",
                "",
                ""
        ));
    }

    /**
     * Sent only to the invited player, with the clan name in the second slot.
     */
    private void showInviteMessage(Player target, String clanName) {
        actionExecutor.execute(
            target,
            config.actions_invite_received,
            target.getLocation(),
            "",
            clanName,
            "",
            "",
            "",
            "",
            "",
            ""
        );
    }

    /**
     * Unknown words fall back to help rather than an error. A found addon gets the label actually
     * typed and the words after its name in their original case, or an empty array when none
     * follow.
     */
    private void handleAddonSubCommand(Player player, String label, String subCommand, String[] args) {
        ClanSubCommand addonSubCommand = clanManager.getSubCommand(subCommand).orElse(null);
        if (addonSubCommand == null) {
            showHelp(player);
            return;
        }
        addonSubCommand.execute(player, label, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Linear scan of the member list that ignores case and returns the first member whose known
     * name matches, or null. Each member costs one Bukkit.getOfflinePlayer lookup.
     */
    private UUID findMemberId(Clan clan, String name) {
        for (UUID memberId : clan.memberIds()) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(memberId);
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(name)) {
                return memberId;
            }
        }
        return null;
    }

    /**
     * Case-insensitive prefix filter that keeps input order; an empty prefix keeps everything.
     * Example: prefix "ki" against [delete, invite, kick] gives [kick].
     */
    private List<String> filterByPrefix(List<String> input, String prefix) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        return input.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
            .collect(Collectors.toList());
    }
}
