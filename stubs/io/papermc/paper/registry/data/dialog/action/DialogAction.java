// Stands in for the Paper API, which is not served here.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import java.util.function.BiConsumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public record DialogAction(BiConsumer<DialogResponseView, Audience> callback) {
    /**
     * The options are ignored here, unlike Paper.
     */
    public static DialogAction customClick(BiConsumer<DialogResponseView, Audience> callback, ClickCallback.Options options) {
        return new DialogAction(callback);
    }
}
