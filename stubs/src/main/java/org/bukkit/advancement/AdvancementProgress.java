// Stand-in for Bukkit's AdvancementProgress: a player's criteria of one advancement.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    Collection<String> getAwardedCriteria();

    Collection<String> getRemainingCriteria();

    boolean awardCriteria(String criterion);

    boolean revokeCriteria(String criterion);
}
