// Stand-in server's online player: prints what the player is shown and keeps permissions and the open inventory.
package standin;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Map<Advancement, Set<String>> awarded = new HashMap<>();
    private StandInInventory openInventory;
    /** Shows a shown boss bar again when its name changes, as the client would. */
    private final BossBar.Listener bossBarListener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            show("bossbar: " + StandInServer.text(newName));
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public StandInInventory getOpenInventory() {
        return openInventory;
    }

    private void show(String line) {
        server.print("[" + name + "] " + line);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        // Always the world's spawn, wherever the player has been.
        return server.world.spawn;
    }

    @Override
    public void sendMessage(String message) {
        show("message: " + message);
    }

    @Override
    public void sendMessage(Component message) {
        show("message: " + StandInServer.text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar: " + StandInServer.text(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + StandInServer.text(title.title()) + " | " + StandInServer.text(title.subtitle())
                + (title.times() == null ? "" : ", fade-in " + title.times().fadeIn().toMillis() + " ms"));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bar.addListener(bossBarListener);
        show("bossbar: " + StandInServer.text(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bar.removeListener(bossBarListener);
        show("bossbar hidden");
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions added with addPermission count; Bukkit also grants a permission's
        // default, such as to everyone or to operators.
        return permissions.contains(permission);
    }

    @Override
    public boolean performCommand(String command) {
        show("performs: " + command);
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location is ignored and only printed values matter; Bukkit plays the sound at that
        // location.
        show("sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void openInventory(Inventory inventory) {
        // Closing the previous inventory fires its close event, but no InventoryOpenEvent is fired
        // for the new one as Bukkit does.
        closeInventory();
        openInventory = (StandInInventory) inventory;
        openInventory.render(name).forEach(server::print);
    }

    @Override
    public void closeInventory() {
        StandInInventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            show("inventory closed");
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
        }
    }

    /** Prints the open inventory again when its contents changed. */
    void showChangedInventory() {
        if (openInventory != null && openInventory.changed) {
            openInventory.render(name).forEach(server::print);
        }
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        StandInServer.LoadedAdvancement loaded = (StandInServer.LoadedAdvancement) advancement;
        Set<String> done = awarded.computeIfAbsent(advancement, key -> new LinkedHashSet<>());
        return new AdvancementProgress() {
            @Override
            public Collection<String> getAwardedCriteria() {
                return List.copyOf(done);
            }

            @Override
            public Collection<String> getRemainingCriteria() {
                return loaded.criteria().stream().filter(criterion -> !done.contains(criterion)).toList();
            }

            @Override
            public boolean awardCriteria(String criterion) {
                boolean added = done.add(criterion);
                if (added && done.containsAll(loaded.criteria())) {
                    show("advancement: " + loaded.title());
                }
                return added;
            }

            @Override
            public boolean revokeCriteria(String criterion) {
                return done.remove(criterion);
            }
        };
    }
}
