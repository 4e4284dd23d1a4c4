// Stands in for the Paper API, which is not served here.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public record DialogBody(Component text) {
    public static DialogBody plainMessage(Component text) {
        return new DialogBody(text);
    }

    public static DialogBody item(ItemStack item) {
        return new DialogBody(null);
    }

    public DialogBody build() {
        return this;
    }
}
