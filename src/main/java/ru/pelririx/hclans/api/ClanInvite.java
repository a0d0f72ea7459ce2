/*
 * Pending clan invitation for a target player with epoch-millisecond timestamps, expired only
 * strictly after expiresAt.
 */
package ru.pelririx.hclans.api;

import java.util.UUID;

public interface ClanInvite {

    String clanName();

    UUID inviterId();

    UUID targetId();

    long createdAt();

    long expiresAt();

    default boolean isExpired() {
        return System.currentTimeMillis() > expiresAt();
    }
}
