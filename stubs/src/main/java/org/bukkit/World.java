// Stand-in for Bukkit's World: particles, effects and spawned entities.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface World {
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);

    void playEffect(Location location, Effect effect, int data, int radius);

    <T extends Entity> T spawn(Location location, Class<T> type);
}
