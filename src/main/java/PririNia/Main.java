/*
 * Bukkit/Paper plugin entry point. On enable it writes the default config, creates the AuthManager
 * and registers it as an event listener. On disable it cancels this plugin's scheduled tasks and
 * closes the database. AUTHORIZED_PLAYERS is the shared set that AuthManager fills after a
 * successful dialog and checks at join.
 */
package PririNia;

import PririNia.register.AuthManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class Main extends JavaPlugin {
    private static Main instance;
    private AuthManager authManager;
    /**
     * A concurrent set, because entries are added from async dialog threads and read or removed on
     * server event threads.
     */
    public static final Set<UUID> AUTHORIZED_PLAYERS = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Plugin startup logic
        instance = this;
        saveDefaultConfig();
        startPluginLogic();
        String enableMsg = getConfig().getString("messages.plugin.enable", "Плагин регистрации успешно запущен!");
        getLogger().info(enableMsg);
    }

    private void startPluginLogic() {
        authManager = new AuthManager(this);
        getServer().getPluginManager().registerEvents(authManager,this);
    }


    public static @NotNull Main getInstance() {
        return instance;
    }

    @Override
    public void onDisable() {
        Bukkit.getScheduler().cancelTasks(this);

        // authManager is still null if onEnable never reached startPluginLogic.
        if(authManager != null) {
            authManager.closeDatabase();
        }

        String disableMsg = getConfig().getString("messages.plugin.disable", "Плагин регистрации выключен!");
        getLogger().info(disableMsg);
    }
}
