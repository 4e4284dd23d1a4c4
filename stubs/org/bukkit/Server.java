// Stands in for the Paper server and its API, which are not served here: a console that plays the server's part.
package org.bukkit;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, PlayerConfigurationConnection> connections = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.start(new File("plugins"));
        Scanner in = new Scanner(System.in, "UTF-8");
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            try {
                server.command(line);
            } catch (RuntimeException e) {
                System.out.println("cannot do '" + line + "': " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    public void start(File plugins) throws Exception {
        Map<String, String> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(plugins, description.get("name")));
        plugin.onEnable();
    }

    /**
     * Only calls onDisable; Paper also unregisters the plugin's listeners and cancels its tasks on
     * disable.
     */
    public void stop() {
        plugin.onDisable();
    }

    public Server getPluginManager() {
        return this;
    }

    /**
     * The owner is ignored; Paper records it so that the listener can be unregistered along with
     * its plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Every annotated method whose parameter accepts the event runs, in getMethods
                // order; Bukkit orders handlers by EventPriority and honours ignoreCancelled.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        System.out.println("could not pass event: " + e.getCause());
                    }
                }
            }
        }
    }

    public void command(String line) {
        String[] words = line.split(" ", 4);
        PlayerProfile profile = PlayerProfile.offline(words[1]);
        switch (words[0]) {
            case "connect" -> connect(new PlayerConfigurationConnection(profile));
            case "input" -> connections.get(words[1]).type(words[2], words.length > 3 ? words[3] : "");
            case "click" -> connections.get(words[1]).click(Integer.parseInt(words[2]));
            case "close" -> fire(new PlayerConnectionCloseEvent(profile.getId()));
            case "join" -> join(new Player(profile));
            case "quit" -> fire(new PlayerQuitEvent(new Player(profile)));
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private void connect(PlayerConfigurationConnection connection) {
        connections.put(connection.getProfile().getName(), connection);
        Thread configuration = new Thread(() -> {
            fire(new AsyncPlayerConnectionConfigureEvent(connection));
            if (!connection.isDisconnected()) {
                join(new Player(connection.getProfile()));
            }
        });
        configuration.setDaemon(true);
        configuration.start();
    }

    private void join(Player player) {
        System.out.println(player.getProfile().getName() + " joined");
        fire(new PlayerJoinEvent(player));
    }
}
