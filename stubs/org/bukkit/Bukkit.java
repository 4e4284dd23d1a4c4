// Stands in for the Paper API, which is not served here.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {
    public static Bukkit getScheduler() {
        return new Bukkit();
    }

    public void cancelTasks(JavaPlugin plugin) {
        // the stand-in schedules nothing
    }
}
