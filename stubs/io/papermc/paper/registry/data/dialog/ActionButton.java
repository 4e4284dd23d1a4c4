// Stands in for the Paper API, which is not served here.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, DialogAction action) {
    public static ActionButton builder(Component label) {
        return new ActionButton(label, null);
    }

    public ActionButton action(DialogAction action) {
        return new ActionButton(label, action);
    }

    public ActionButton build() {
        return this;
    }
}
