/*
 * Exercises /clan as players type it, with clanCreator.yml's enable switched off. Each test reads
 * the lines the server printed back and checks clan state through plugin.clanManager. Several
 * tests restart with one config value changed, or cancel one clan event, to reach a single branch.
 * wolves sets up the three players most tests share.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.command.ClanSubCommand;
import ru.pelririx.hclans.api.event.ClanCreateEvent;
import ru.pelririx.hclans.api.event.ClanDeleteEvent;
import ru.pelririx.hclans.api.event.ClanInviteEvent;
import ru.pelririx.hclans.api.event.ClanJoinEvent;
import ru.pelririx.hclans.api.event.ClanKickEvent;
import standin.StandInPlayer;

/** /clan with the creation menu off (clanCreator.yml settings.enable: false). */
class ClanCommandTest extends PluginTestBase {
    private StandInPlayer owner;
    private StandInPlayer member;
    private StandInPlayer outsider;

    @Override
    protected void prepareDataFolder(File dataFolder) throws Exception {
        // Turning the menu off is what makes /clan create <name> found the clan at once.
        writeConfig(dataFolder, "clanCreator.yml", "enable: true", "enable: false");
    }

    /** Owner leads Wolves with Member in it; Outsider has no clan. */
    private void wolves() {
        owner = join("Owner");
        member = join("Member");
        outsider = join("Outsider");
        type(owner, "/clan create Wolves");
        type(owner, "/clan invite Member");
        type(member, "/clan accept Wolves");
    }

    @Test
    void helpHasFourLayouts() {
        wolves();
        // The four help layouts cover a player with no clan, a player with an invite, a member and
        // the owner.
        assertEquals(List.of(message(outsider, "&7Вы не в клане. &f/clan create <название> &7— создать клан.")), type(outsider, "/clan"));
        type(owner, "/clan invite Outsider");
        List<String> invited = type(outsider, "/clan");
        // With an invite the help has three lines; the second and third carry the accept and deny
        // buttons, each running its command with the clan name.
        assertEquals(3, invited.size());
        assertTrue(invited.get(1).contains("Вас пригласили в клан &fWolves&7. &a[Принять] (hover: &aПринять приглашение; click: run_command /clan accept Wolves)"), invited.get(1));
        assertTrue(invited.get(2).contains("(hover: &cОтклонить приглашение; click: run_command /clan deny Wolves)"), invited.get(2));
        assertTrue(invited.get(2).contains("приглашение клана &fWolves"), invited.get(2));
        assertEquals(message(member, "&7Вы в клане &fWolves&7, участников: &f2"), type(member, "/clan").get(0));
        assertEquals(message(owner, "&7Вы глава клана &fWolves&7, участников: &f2"), type(owner, "/clan").get(0));
        // An unknown word after /clan shows the same help as /clan alone.
        assertEquals(message(owner, "&7Вы глава клана &fWolves&7, участников: &f2"), type(owner, "/clan unknownword").get(0));
    }

    @Test
    void createMakesTheClanAndTellsTheOwner() {
        StandInPlayer player = join("Steve");
        assertEquals(List.of(message(player, "&aКлан Wolves создан.")), type(player, "/clan create Wolves"));
        // The creator becomes the clan's owner.
        assertTrue(plugin.clanManager.isOwner(player.getUniqueId()));
    }

    @Test
    void createRules() {
        wolves();
        StandInPlayer player = join("Steve");
        // One message covers both the length and the character rule: "ab" has two characters, the
        // seventeen-letter name is one too long, and "Bad-Name" has a hyphen.
        String invalid = message(player, "&cНазвание: от 3 до 16 символов, шаблон [A-Za-z0-9_]+.");
        assertEquals(List.of(invalid), type(player, "/clan create ab"));
        assertEquals(List.of(invalid), type(player, "/clan create ABCDEFGHIJKLMNOPQ"));
        assertEquals(List.of(invalid), type(player, "/clan create Bad-Name"));
        // ADMIN is refused as a forbidden name, and WOLVES clashes with the existing Wolves
        // because names ignore case.
        assertEquals(List.of(message(player, "&cЭто название запрещено.")), type(player, "/clan create ADMIN"));
        assertEquals(List.of(message(player, "&cКлан с таким названием уже существует.")), type(player, "/clan create WOLVES"));
        // A member cannot found a second clan.
        assertEquals(List.of(message(member, "&cВы уже состоите в клане.")), type(member, "/clan create Other"));
        assertEquals(List.of(message(player, "&7Использование: &f/clan create <название>")), type(player, "/clan create"));
        cancelEvents(ClanCreateEvent.class);
        // A cancelled ClanCreateEvent leaves the player without a clan.
        assertEquals(List.of(message(player, "&cСоздание клана отменено.")), type(player, "/clan create Bears"));
        assertFalse(plugin.clanManager.hasClan(player.getUniqueId()));
    }

    @Test
    void deleteNeedsTheNameTypedAndPermission() throws Exception {
        wolves();
        // Without a name the owner is asked to type the clan name to confirm; the typed name
        // matches in any case.
        assertEquals(List.of(message(owner, "&7Для подтверждения введите &f/clan delete Wolves")), type(owner, "/clan delete"));
        assertEquals(List.of(message(member, "&cУ вас нет прав на это действие.")), type(member, "/clan delete wolves"));
        cancelEvents(ClanDeleteEvent.class);
        assertEquals(List.of(message(owner, "&cУдаление клана отменено.")), type(owner, "/clan delete wolves"));
        // After the restart the clan is still there, and the earlier cancel no longer applies.
        restart();
        assertEquals(List.of(message(owner, "&aКлан Wolves удалён.")), type(owner, "/clan delete wolves"));
        assertFalse(plugin.clanManager.getClan("Wolves").isPresent());
        // Deleting frees the members too, and a second delete finds no clan.
        assertFalse(plugin.clanManager.hasClan(member.getUniqueId()));
        assertEquals(List.of(message(owner, "&cВы не состоите в клане.")), type(owner, "/clan delete"));
    }

    @Test
    void deleteWithoutConfirmation() throws Exception {
        // With confirmDelete false, a bare /clan delete removes the clan at once.
        restartWith("config.yml", "confirmDelete: true", "confirmDelete: false");
        StandInPlayer player = join("Steve");
        type(player, "/clan create Wolves");
        assertEquals(List.of(message(player, "&aКлан Wolves удалён.")), type(player, "/clan delete"));
    }

    @Test
    void inviteAndAcceptTellBothSidesAndTheClan() {
        owner = join("Owner");
        member = join("Member");
        type(owner, "/clan create Wolves");
        // The inviter's confirmation comes first, then the invitee's message with a clickable
        // accept.
        assertEquals(List.of(message(owner, "&aПриглашение отправлено игроку Member."),
                message(member, "&7Вас пригласили в клан &fWolves&7. &a/clan accept Wolves (hover: &aПринять; click: run_command /clan accept Wolves)")),
                type(owner, "/clan invite Member"));
        // Accept tells the new member twice, through the clan-wide line and personally, and tells
        // the owner once. Their order is not fixed, so both lists are sorted before the compare.
        assertEquals(List.of(message(member, "&aMember вступил в клан Wolves."), message(owner, "&aMember вступил в клан Wolves."),
                message(member, "&aВы вступили в клан Wolves.")).stream().sorted().toList(),
                type(member, "/clan accept wolves").stream().sorted().toList());
        assertTrue(plugin.clanManager.getClan("Wolves").orElseThrow().isMember(member.getUniqueId()));
    }

    @Test
    void denyTellsThoseWithTheRequestPermission() {
        wolves();
        type(owner, "/clan invite Outsider");
        List<String> shown = type(outsider, "/clan deny Wolves");
        // Both owner and member are told of the refusal, and afterwards the invite is gone.
        assertTrue(shown.contains(message(owner, "&cOutsider отклонил приглашение в клан Wolves.")), shown.toString());
        assertTrue(shown.contains(message(member, "&cOutsider отклонил приглашение в клан Wolves.")), shown.toString());
        assertTrue(shown.contains(message(outsider, "&7Вы отклонили приглашение клана Wolves.")), shown.toString());
        assertEquals(List.of(message(outsider, "&cУ вас нет активного приглашения.")), type(outsider, "/clan accept Wolves"));
    }

    @Test
    void acceptNotifiesOnlyMembersHoldingTheRequestPermission() throws Exception {
        // Removing hclans.request.accept from the config leaves the member without it, so only the
        // owner is told when Outsider joins.
        restartWith("config.yml", "        - hclans.request.accept\n", "");
        wolves();
        type(owner, "/clan invite Outsider");
        List<String> shown = type(outsider, "/clan accept Wolves");
        assertTrue(shown.contains(message(owner, "&aOutsider вступил в клан Wolves.")), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[Member]")), shown.toString());
    }

    @Test
    void inviteAndAcceptRules() throws Exception {
        // maxMembers 2 makes Wolves full once Member has joined.
        restartWith("config.yml", "exp: 0\n        maxMembers: 5", "exp: 0\n        maxMembers: 2");
        wolves();
        StandInPlayer other = join("Other");
        // Each line here reaches one refusal: target offline, inviting oneself, target already in
        // a clan, inviter lacking permission, missing argument, and inviter with no clan.
        assertEquals(List.of(message(owner, "&cИгрок не в сети.")), type(owner, "/clan invite Nobody"));
        assertEquals(List.of(message(owner, "&cНельзя пригласить самого себя.")), type(owner, "/clan invite Owner"));
        assertEquals(List.of(message(owner, "&cИгрок уже состоит в клане.")), type(owner, "/clan invite Member"));
        assertEquals(List.of(message(member, "&cУ вас нет прав на это действие.")), type(member, "/clan invite Outsider"));
        assertEquals(List.of(message(outsider, "&7Использование: &f/clan invite <игрок>")), type(outsider, "/clan invite"));
        assertEquals(List.of(message(outsider, "&cВы не состоите в клане.")), type(outsider, "/clan invite Other"));
        assertEquals(List.of(message(outsider, "&cУ вас нет активного приглашения.")), type(outsider, "/clan accept Wolves"));
        type(owner, "/clan invite Outsider");
        // An invite from Wolves does not let Outsider accept Bears, and accepting Wolves fails
        // only because the clan is full.
        assertEquals(List.of(message(outsider, "&cУ вас нет приглашения от этого клана.")), type(outsider, "/clan accept Bears"));
        assertEquals(List.of(message(outsider, "&cВ клане нет свободных мест.")), type(outsider, "/clan accept Wolves"));
        assertEquals(List.of(message(outsider, "&7Использование: &f/clan accept <клан>")), type(outsider, "/clan accept"));
        assertEquals(List.of(message(outsider, "&7Использование: &f/clan deny <клан>")), type(outsider, "/clan deny"));

        // Member leaving frees a slot, so the accept now reaches the ClanJoinEvent, which is
        // cancelled.
        type(member, "/clan leave");
        cancelEvents(ClanJoinEvent.class);
        assertEquals(List.of(message(outsider, "&cВступление в клан отменено.")), type(outsider, "/clan accept Wolves"));
        cancelEvents(ClanInviteEvent.class);
        assertEquals(List.of(message(owner, "&cПриглашение отменено.")), type(owner, "/clan invite Other"));
        // A cancelled invite stores no invite.
        assertFalse(plugin.clanManager.getInvite(other.getUniqueId()).isPresent());
    }

    @Test
    void invitesExpireAndMembersWithTheExpirePermissionAreTold() throws Exception {
        // The expiry is cut to one second; the real-time wait passes it and the ticks give the
        // plugin the chance to notice.
        restartWith("config.yml", "inviteExpirationSeconds: 60", "inviteExpirationSeconds: 1");
        wolves();
        type(owner, "/clan invite Outsider");
        Thread.sleep(1100);
        int start = server.lines.size();
        server.tick(20);
        List<String> shown = server.lines.subList(start, server.lines.size());
        // Owner and member are both told, and the invite cannot be accepted afterwards.
        assertTrue(shown.contains(message(owner, "&7Приглашение игрока Outsider в клан Wolves истекло.")), shown.toString());
        assertTrue(shown.contains(message(member, "&7Приглашение игрока Outsider в клан Wolves истекло.")), shown.toString());
        assertEquals(List.of(message(outsider, "&cУ вас нет активного приглашения.")), type(outsider, "/clan accept Wolves"));
    }

    @Test
    void kickTellsTheKickerAndTheKicked() {
        wolves();
        // The kicker's line comes before the kicked player's.
        assertEquals(List.of(message(owner, "&aMember исключён из клана Wolves."), message(member, "&cВас исключили из клана Wolves.")),
                type(owner, "/clan kick member"));
        assertFalse(plugin.clanManager.hasClan(member.getUniqueId()));
    }

    @Test
    void kickRules() {
        wolves();
        // Kicking someone outside the clan reports the missing member.
        assertEquals(List.of(message(owner, "&cТакого участника нет в клане.")), type(owner, "/clan kick Outsider"));
        // Member gets the owner message rather than the permission one, so the owner check comes
        // before the permission check.
        assertEquals(List.of(message(member, "&cНельзя исключить главу клана.")), type(member, "/clan kick Owner"));
        type(owner, "/clan invite Outsider");
        type(outsider, "/clan accept Wolves");
        assertEquals(List.of(message(member, "&cУ вас нет прав на это действие.")), type(member, "/clan kick Outsider"));
        assertEquals(List.of(message(owner, "&7Использование: &f/clan kick <игрок>")), type(owner, "/clan kick"));
        cancelEvents(ClanKickEvent.class);
        assertEquals(List.of(message(owner, "&cИсключение отменено.")), type(owner, "/clan kick Outsider"));
        // A cancelled kick leaves Outsider in the clan.
        assertTrue(plugin.clanManager.hasClan(outsider.getUniqueId()));
    }

    @Test
    void membersLeaveButTheOwnerCannot() {
        wolves();
        // A member may leave, the owner is refused and must delete, and a second leave finds no
        // clan.
        assertEquals(List.of(message(member, "&7Вы покинули клан Wolves.")), type(member, "/clan leave"));
        assertFalse(plugin.clanManager.hasClan(member.getUniqueId()));
        assertEquals(List.of(message(owner, "&cГлава не может покинуть клан, удалите его.")), type(owner, "/clan leave"));
        assertEquals(List.of(message(member, "&cВы не состоите в клане.")), type(member, "/clan leave"));
    }

    @Test
    void tabCompletionFollowsClanInviteAndPermissions() {
        wolves();
        // list is always offered, while hidden opts out through visibleInTabComplete.
        plugin.clanManager.registerSubCommand("list", (player, label, args) -> { });
        plugin.clanManager.registerSubCommand("hidden", new ClanSubCommand() {
            @Override
            public void execute(org.bukkit.entity.Player player, String label, String[] args) {
            }

            @Override
            public boolean visibleInTabComplete(org.bukkit.entity.Player player) {
                return false;
            }
        });
        // Built-in sub-commands are offered by the player's state and permissions, followed by
        // visible registered ones. create is offered with no clan; delete, invite and kick to the
        // owner; leave to a member.
        assertEquals(List.of("create", "list"), server.tabComplete(outsider, "clan "));
        assertEquals(List.of("delete", "invite", "kick", "list"), server.tabComplete(owner, "clan "));
        assertEquals(List.of("leave", "list"), server.tabComplete(member, "clan "));
        // Sub-command prefixes match ignoring case.
        assertEquals(List.of("invite"), server.tabComplete(owner, "clan IN"));
        // invite suggests online players outside the clan, kick suggests the members other than
        // the owner, and delete suggests the clan's name.
        assertEquals(List.of("Outsider"), server.tabComplete(owner, "clan invite "));
        assertEquals(List.of("Member"), server.tabComplete(owner, "clan kick "));
        assertEquals(List.of("Wolves"), server.tabComplete(owner, "clan delete "));
        type(owner, "/clan invite Outsider");
        // A pending invite adds accept and deny after create. Their clan argument completes by
        // prefix ignoring case, and a prefix that matches nothing gives an empty list.
        assertEquals(List.of("create", "accept", "deny", "list"), server.tabComplete(outsider, "clan "));
        assertEquals(List.of("Wolves"), server.tabComplete(outsider, "clan deny w"));
        assertEquals(List.of(), server.tabComplete(outsider, "clan accept x"));
    }
}
