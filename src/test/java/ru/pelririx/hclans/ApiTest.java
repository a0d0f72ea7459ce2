/*
 * Reaches ClanApi through the Bukkit services manager, as another plug-in would. It checks clan
 * operations, the ResultType of failures, permission checks, and the hooks for registered
 * permissions, permission resolvers and role providers. wolves sets up Owner leading Wolves with
 * Member, made through the API itself.
 */
package ru.pelririx.hclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import ru.pelririx.hclans.api.ClanApi;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.api.event.ClanInviteEvent;
import ru.pelririx.hclans.api.permission.ClanPermission;
import ru.pelririx.hclans.api.role.ClanRole;
import standin.StandInPlayer;

/** ClanApi as other plug-ins and addons reach it through the services manager. */
class ApiTest extends PluginTestBase {
    private ClanApi api;
    private UUID owner;
    private UUID member;

    private void wolves() {
        api = Bukkit.getServicesManager().load(ClanApi.class);
        owner = join("Owner").getUniqueId();
        member = join("Member").getUniqueId();
        api.createClan(owner, "Wolves");
        api.invitePlayer("Wolves", owner, member);
        api.acceptInvite(member, "Wolves");
    }

    @Test
    void otherPluginsDriveClansThroughTheApi() {
        api = Bukkit.getServicesManager().load(ClanApi.class);
        StandInPlayer steve = join("Steve");
        UUID alex = join("Alex").getUniqueId();
        OperationResult created = api.createClan(steve.getUniqueId(), "Wolves", "&bВолки");
        assertEquals(ResultType.SUCCESS, created.type);
        // executeResult runs the result's action lines for the player, so the last printed line is
        // the success message.
        plugin.config.executeResult(steve, created);
        assertEquals(message(steve, "&aКлан Wolves создан."), server.lines.get(server.lines.size() - 1));
        assertEquals(ResultType.SUCCESS, api.invitePlayer("Wolves", steve.getUniqueId(), alex).type);
        assertEquals("Wolves", api.getInvite(alex).orElseThrow().clanName());
        assertEquals(ResultType.SUCCESS, api.acceptInvite(alex, "Wolves").type);
        assertEquals(ResultType.SUCCESS, api.setClanColor("Wolves", "&6").type);
        assertEquals(ResultType.SUCCESS, api.setClanLevel("Wolves", 2).type);
        assertEquals(ResultType.SUCCESS, api.kickMember("Wolves", steve.getUniqueId(), alex).type);
        // After the kick only the owner is left. Lookups ignore case, and the level and display
        // name set earlier are kept.
        assertEquals(Set.of(steve.getUniqueId()), api.getClan("wolves").orElseThrow().memberIds());
        assertEquals(2, api.getClan("Wolves").orElseThrow().level());
        assertEquals("&bВолки", api.getClan("Wolves").orElseThrow().displayName());
    }

    @Test
    void resultTypesOfFailures() {
        wolves();
        UUID outsider = join("Outsider").getUniqueId();
        // "x" is below the three-character minimum, and "wolves" clashes with Wolves because names
        // ignore case.
        assertEquals(ResultType.VALIDATION_ERROR, api.createClan(outsider, "x").type);
        assertEquals(ResultType.ALREADY_EXISTS, api.createClan(outsider, "wolves").type);
        assertEquals(ResultType.NOT_FOUND, api.addClanExp("Bears", 5).type);
        assertEquals(ResultType.NOT_FOUND, api.setClanColor("Bears", "&6").type);
        // Member lacks the invite permission.
        assertEquals(ResultType.PERMISSION_DENIED, api.invitePlayer("Wolves", member, outsider).type);
        cancelEvents(ClanInviteEvent.class);
        OperationResult cancelled = api.invitePlayer("Wolves", owner, outsider);
        assertEquals(ResultType.CANCELLED, cancelled.type);
        // A cancelled operation carries its config action lines raw, with {prefix} still
        // unresolved.
        assertEquals(List.of("[MESSAGE] {prefix} &cПриглашение отменено."), cancelled.actions);
    }

    @Test
    void permissionsOfOwnerMemberAndRegisteredOnes() {
        wolves();
        // Registered ids are stored lowercase. The owner is granted such a permission while a
        // plain member is not, and the owner lacks LEAVE.
        api.registerPermission("Roles.Promote");
        assertFalse(api.getPermission("roles.promote").orElseThrow().builtIn());
        assertTrue(api.hasPermission("roles.promote", "Wolves", owner));
        assertFalse(api.hasPermission(ClanPermission.LEAVE, "Wolves", owner));
        assertTrue(api.hasPermission(ClanPermission.LEAVE, "Wolves", member));
        assertTrue(api.hasPermission(ClanPermission.REQUEST_EXPIRE, "Wolves", member));
        assertFalse(api.hasPermission(ClanPermission.KICK, "Wolves", member));
        assertFalse(api.hasPermission("roles.promote", "Wolves", member));
        // Registering a built-in id again in other case and then unregistering it leaves it built
        // in and still granted to the owner; a custom id is removed.
        api.registerPermission("HClans.Kick");
        api.unregisterPermission("hclans.kick");
        api.unregisterPermission("roles.promote");
        assertTrue(api.getPermission("hclans.kick").orElseThrow().builtIn());
        assertTrue(api.hasPermission(ClanPermission.KICK, "Wolves", owner));
        assertFalse(api.getPermission("roles.promote").isPresent());
    }

    @Test
    void resolversGrantPermissionsAndFailingOnesDeny() {
        wolves();
        StandInPlayer kicker = server.getPlayer(member);
        UUID target = join("Target").getUniqueId();
        api.invitePlayer("Wolves", owner, target);
        api.acceptInvite(target, "Wolves");
        // A resolver that throws is logged as a warning with its name, and the action is denied.
        api.registerPermissionResolver("broken", context -> {
            throw new IllegalStateException("boom");
        });
        List<String> shown = type(kicker, "/clan kick Target");
        assertTrue(shown.contains(message(kicker, "&cУ вас нет прав на это действие.")), shown.toString());
        assertTrue(shown.get(0).startsWith("[hClans] WARNING: Резолвер прав клана завершился с ошибкой: broken"), shown.toString());

        // With the failing resolver still registered, a resolver that grants hclans.kick to the
        // member lets the kick through.
        api.registerPermissionResolver("kickers", context -> context.permissionId().equals("hclans.kick") && context.actorId().equals(member));
        assertTrue(type(kicker, "/clan kick Target").contains(message(kicker, "&aTarget исключён из клана Wolves.")));
    }

    @Test
    void roleProvidersAddAndReplaceRoles() {
        wolves();
        // owner and member are the default roles, in that order; display names are held with §
        // codes and compared here as &.
        assertEquals(List.of("owner", "member"), api.getRegisteredRoles().stream().map(ClanRole::id).toList());
        assertEquals("&7Участник", api.getRegisteredRole("MEMBER").orElseThrow().displayName().replace('§', '&'));
        // For the member, the provider adds elder with hclans.invite and returns a member role
        // under the same id, which takes the default one's place. That replacing role is given no
        // permission set, and LEAVE is then denied.
        api.registerRoleProvider("elders", (clan, playerId) -> playerId.equals(member)
                ? List.of(new ClanRole("elder", "Старейшина", 50, Set.of("hclans.invite")), new ClanRole("member", "Рядовой", 5))
                : List.of());
        List<ClanRole> roles = List.copyOf(api.getRoles("Wolves", member));
        assertEquals(List.of("elder", "member"), roles.stream().map(ClanRole::id).toList());
        assertEquals("Рядовой", roles.get(1).displayName());
        assertTrue(api.hasPermission(ClanPermission.INVITE, "Wolves", member));
        assertFalse(api.hasPermission(ClanPermission.LEAVE, "Wolves", member));
        // Removing the provider takes INVITE away again.
        api.unregisterRoleProvider("elders");
        assertFalse(api.hasPermission(ClanPermission.INVITE, "Wolves", member));
    }
}
