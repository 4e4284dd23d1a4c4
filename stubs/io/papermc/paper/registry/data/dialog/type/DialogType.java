// Stands in for the Paper API, which is not served here.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record DialogType(List<ActionButton> buttons) {
    public static DialogType notice(ActionButton button) {
        return new DialogType(List.of(button));
    }

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(List.of(yes, no));
    }
}
