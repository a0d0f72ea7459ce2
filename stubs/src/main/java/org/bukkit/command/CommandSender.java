// Stand-in for Bukkit's CommandSender (an Adventure audience, as Paper's is).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
