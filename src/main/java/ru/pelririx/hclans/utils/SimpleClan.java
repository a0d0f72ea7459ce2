/*
 * Immutable clan value whose constructor normalizes input: a null color or display name becomes
 * empty, level is raised to at least 1 and exp to at least 0.
 */
package ru.pelririx.hclans.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import ru.pelririx.hclans.api.Clan;

public record SimpleClan(String name, String color, String displayName, int level, long exp, UUID ownerId,
                         Set<UUID> memberIds) implements Clan {
    public SimpleClan(String name, String color, String displayName, int level, long exp,
                      UUID ownerId, Set<UUID> memberIds) {
        this.name = name;
        this.color = color == null ? "" : color;
        this.displayName = displayName == null ? "" : displayName;
        this.level = Math.max(1, level);
        this.exp = Math.max(0L, exp);
        this.ownerId = ownerId;
        // Copied into an unmodifiable set, so later changes to the caller's set do not show here.
        // A null set or a null id throws.
        this.memberIds = Set.copyOf(new LinkedHashSet<>(memberIds));
    }
}
