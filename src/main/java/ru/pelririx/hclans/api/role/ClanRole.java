/*
 * Immutable role description made of an id, a display name, a priority and permission ids. The
 * explicit canonical constructor turns a null display name into an empty string and copies the
 * permissions into an unmodifiable set that keeps insertion order; null becomes an empty set. The
 * id is stored unchecked.
 */
package ru.pelririx.hclans.api.role;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Role declaration exposed by the public API.
 */
public record ClanRole(String id, String displayName, int priority, Set<String> permissions) {

    /**
     * Shorthand for a role with no permissions.
     */
    public ClanRole(String id, String displayName, int priority) {
        this(id, displayName, priority, Set.of());
    }

    public ClanRole(String id, String displayName, int priority, Set<String> permissions) {
        this.id = id;
        this.displayName = displayName == null ? "" : displayName;
        this.priority = priority;
        // Because the set is copied, later changes to the caller's set do not reach the role.
        this.permissions = permissions == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
    }
}
