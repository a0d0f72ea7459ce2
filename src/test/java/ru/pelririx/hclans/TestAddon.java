package ru.pelririx.hclans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

import ru.pelririx.hclans.addon.ClansAddon;
import ru.pelririx.hclans.api.command.ClanSubCommand;

/** The small addon that AddonTest packs into a jar: it records its lifecycle and registers /clan list. */
public class TestAddon extends ClansAddon {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    public static volatile TestAddon enabled;

    @Override
    public void onLoad() {
        EVENTS.add("load " + description.name());
    }

    @Override
    public void onEnable() {
        EVENTS.add("enable " + description.name());
        enabled = this;
        saveDefaultConfig();
        registerSubCommand("list", new ClanSubCommand() {
            @Override
            public void execute(Player player, String label, String[] args) {
                player.sendMessage(getConfig().getString("greeting") + " " + label + " " + String.join(",", args));
            }

            @Override
            public List<String> tabComplete(Player player, String[] args) {
                return List.of("alpha", "beta");
            }

            @Override
            public boolean visibleInTabComplete(Player player) {
                return !player.getName().equals("Hidden");
            }
        });
    }

    @Override
    public void onDisable() {
        EVENTS.add("disable " + description.name());
    }
}
