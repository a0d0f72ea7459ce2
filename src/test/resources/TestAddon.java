/*
 * An addon for AddonTest that records each lifecycle call, with its name, into AddonTest.EVENTS.
 * Once enabled, it exposes itself through AddonTest.enabled, saves its default config and
 * registers a list subcommand.
 */
package ru.pelririx.hclans;

import static ru.pelririx.hclans.AddonTest.EVENTS;

import java.util.List;

import org.bukkit.entity.Player;

import ru.pelririx.hclans.addon.ClansAddon;
import ru.pelririx.hclans.api.command.ClanSubCommand;

/** The small addon that AddonTest compiles and packs into a jar: it records its lifecycle and registers /clan list. */
public class TestAddon extends ClansAddon {
    @Override
    public void onLoad() {
        EVENTS.add("load " + description.name());
    }

    @Override
    public void onEnable() {
        EVENTS.add("enable " + description.name());
        // The test reads this field to reach the enabled instance.
        AddonTest.enabled = this;
        saveDefaultConfig();
        registerSubCommand("list", new ClanSubCommand() {
            @Override
            public void execute(Player player, String label, String[] args) {
                // The greeting is read from the config on each run; for example, greeting hi,
                // label list and args a, b give "hi list a,b".
                player.sendMessage(getConfig().getString("greeting") + " " + label + " " + String.join(",", args));
            }

            @Override
            public List<String> tabComplete(Player player, String[] args) {
                return List.of("alpha", "beta");
            }

            @Override
            public boolean visibleInTabComplete(Player player) {
                // Only a player named exactly Hidden is kept out of tab completion.
                return !player.getName().equals("Hidden");
            }
        });
    }

    @Override
    public void onDisable() {
        EVENTS.add("disable " + description.name());
    }
}
