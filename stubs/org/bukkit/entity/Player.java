// Stands in for the Paper API, which is not served here.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class Player {
    private final PlayerProfile profile;

    public Player(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public UUID getUniqueId() {
        return profile.getId();
    }

    /**
     * Only prints here; in Paper kick also disconnects the player.
     */
    public void kick(Component reason) {
        say("kicked: " + plain(reason));
    }

    protected void say(String text) {
        System.out.println(profile.getName() + " " + text);
    }

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
