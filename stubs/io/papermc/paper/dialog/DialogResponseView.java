// Stands in for the Paper API, which is not served here.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
}
