// Stand-in for Bukkit's BukkitScheduler: tasks run on the server's tick, delays and periods in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    void cancelTask(int taskId);
}
