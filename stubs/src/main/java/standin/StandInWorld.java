// Stand-in server's one world: prints the particles, effects and fireworks played in it.
package standin;

import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

final class StandInWorld implements World {
    private final StandInServer server;
    final Location spawn = new Location(this, 0, 64, 0);

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("[world] particle: " + particle + " x " + count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        server.print("[world] particle: " + particle + " x " + count);
    }

    @Override
    public void playEffect(Location location, Effect effect, int data, int radius) {
        server.print("[world] effect: " + effect);
    }

    /**
     * Only fireworks can be spawned, and any other type throws, whereas Bukkit's World.spawn
     * creates that entity. The firework never flies or explodes; setting its meta only prints each
     * effect.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        if (type != Firework.class) {
            throw new IllegalArgumentException("The stand-in world spawns fireworks only");
        }
        return type.cast(new Firework() {
            private FireworkMeta meta = new StandInItemMeta.Firework();

            @Override
            public Location getLocation() {
                return location;
            }

            @Override
            public FireworkMeta getFireworkMeta() {
                return meta;
            }

            @Override
            public void setFireworkMeta(FireworkMeta meta) {
                this.meta = meta;
                for (FireworkEffect effect : meta.getEffects()) {
                    server.print("[world] firework: " + effect.getType() + " " + String.format("#%06X", effect.getColor().asRGB()) + " power " + meta.getPower());
                }
            }
        });
    }
}
