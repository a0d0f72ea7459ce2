// Stand-in for Paper's PlayerProfile.
package com.destroystokyo.paper.profile;

import java.util.Set;

/**
 * Lacks getId and getName, which Paper's PlayerProfile declares.
 */
public interface PlayerProfile {
    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
