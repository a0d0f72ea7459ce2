// Stand-in server's player profile: an id, a name and properties by name.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

public final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.removeIf(existing -> existing.getName().equals(property.getName()));
        properties.add(property);
    }

    StandInProfile copy() {
        StandInProfile copy = new StandInProfile(id, name);
        copy.properties.addAll(properties);
        return copy;
    }
}
