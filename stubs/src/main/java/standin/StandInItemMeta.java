// Stand-in server's item metas: plain, skull (owner or profile) and firework.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore = new ArrayList<>();

    public static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        // Returns the live list, empty when no lore is set; Bukkit returns a copy, or null when
        // there is no lore.
        return lore;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;
        private StandInProfile profile;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public PlayerProfile getPlayerProfile() {
            return profile;
        }

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            this.profile = profile == null ? null : ((StandInProfile) profile).copy();
        }

        @Override
        public Skull clone() {
            Skull copy = (Skull) super.clone();
            copy.profile = profile == null ? null : profile.copy();
            return copy;
        }
    }

    public static final class Firework extends StandInItemMeta implements FireworkMeta {
        /**
         * Unlike Bukkit's, clone does not copy this list, so a cloned meta shares its effects with
         * the original.
         */
        private final List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        @Override
        public List<FireworkEffect> getEffects() {
            // The live, mutable list; Bukkit returns an immutable copy.
            return effects;
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            this.power = power;
        }
    }
}
