// Stands in for the Paper API, which is not served here.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public final class Dialog implements DialogLike {
    private DialogType type;
    private DialogBase base;

    /**
     * Here the builder fills in the dialog itself; Paper passes it a registry builder factory
     * instead.
     */
    public static Dialog create(Consumer<Dialog> builder) {
        Dialog dialog = new Dialog();
        builder.accept(dialog);
        return dialog;
    }

    public Dialog empty() {
        return this;
    }

    public Dialog type(DialogType type) {
        this.type = type;
        return this;
    }

    public Dialog base(DialogBase base) {
        this.base = base;
        return this;
    }

    public DialogType type() {
        return type;
    }

    public DialogBase base() {
        return base;
    }
}
