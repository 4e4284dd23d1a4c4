// Stands in for the Paper API, which is not served here.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
    public static DialogBase builder(Component title) {
        return new DialogBase(title, List.of(), List.of());
    }

    /**
     * Ignored here, like canCloseWithEscape below; Paper's builder keeps both settings.
     */
    public DialogBase externalTitle(Component externalTitle) {
        return this;
    }

    public DialogBase canCloseWithEscape(boolean canCloseWithEscape) {
        return this;
    }

    public DialogBase body(List<DialogBody> body) {
        return new DialogBase(title, body, inputs);
    }

    public DialogBase inputs(List<DialogInput> inputs) {
        return new DialogBase(title, body, inputs);
    }

    public DialogBase build() {
        return this;
    }
}
