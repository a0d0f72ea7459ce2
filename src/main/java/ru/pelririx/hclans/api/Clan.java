/*
 * Read-only view of a clan's name, color, level, experience, owner and member ids; membership
 * checks and counts derive from memberIds.
 */
package ru.pelririx.hclans.api;

import java.util.Set;
import java.util.UUID;

public interface Clan {

    String name();

    String color();

    String displayName();

    int level();

    long exp();

    UUID ownerId();

    Set<UUID> memberIds();

    default boolean isMember(UUID playerId) {
        return memberIds().contains(playerId);
    }

    default int getMemberCount() {
        return memberIds().size();
    }
}
