// Stands in for the Paper API, which is not served here.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class PlayerConfigurationConnection extends Player implements Audience {
    private final Map<String, String> inputs = new ConcurrentHashMap<>();
    private volatile Dialog dialog;
    private volatile boolean disconnected;

    public PlayerConfigurationConnection(PlayerProfile profile) {
        super(profile);
    }

    public Audience getAudience() {
        return this;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Here this only sets the flag that Server checks after the configure event and prints the
     * reason; in Paper it closes the network connection.
     */
    public void disconnect(Component reason) {
        disconnected = true;
        say("disconnected: " + plain(reason));
    }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = (Dialog) shown;
        inputs.clear();
        StringBuilder text = new StringBuilder("sees dialog: " + plain(dialog.base().title()));
        dialog.base().body().stream().filter(body -> body.text() != null).forEach(body -> text.append("\n" + plain(body.text())));
        dialog.base().inputs().forEach(input -> text.append("\n[" + input.key() + "] " + plain(input.label())));
        List<ActionButton> buttons = dialog.type().buttons();
        for (int i = 0; i < buttons.size(); i++) {
            text.append("\n" + (i + 1) + ") " + plain(buttons.get(i).label()));
        }
        say(text.toString());
    }

    @Override
    public void closeDialog() {
        dialog = null;
        say("dialog closed");
    }

    public void type(String key, String text) {
        inputs.put(key, text);
    }

    public void click(int button) {
        Map<String, String> sent = Map.copyOf(inputs);
        ActionButton pressed = dialog.type().buttons().get(button - 1);
        if (pressed.action() != null) {
            pressed.action().callback().accept(key -> sent.getOrDefault(key, ""), this);
        }
    }
}
