package ru.pelririx.hclans.api.role;

import java.util.Collection;
import java.util.UUID;

import ru.pelririx.hclans.api.Clan;

/**
 * Provides clan roles for a specific player.
 */
public interface ClanRoleProvider {

    /**
     * Returns roles for the player.
     */
    Collection<ClanRole> getRoles(Clan clan, UUID playerId);
}
