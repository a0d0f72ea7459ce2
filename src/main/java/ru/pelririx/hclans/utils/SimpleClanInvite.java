/*
 * Immutable invite linking a clan name, inviter, target, creation and expiry times.
 */
package ru.pelririx.hclans.utils;

import java.util.UUID;

import ru.pelririx.hclans.api.ClanInvite;

public record SimpleClanInvite(String clanName, UUID inviterId, UUID targetId, long createdAt, long expiresAt)
        implements ClanInvite {
}
