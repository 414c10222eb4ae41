package com.solnolix.ui.swing.common;

import java.awt.Component;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows a list of menu items as a popup below a button. An item without text stands for a
 * separator.
 */
final class MenuItems {

    private MenuItems() {
    }

    static void showBelow(final Component button, final List<JMenuItem> items) {
        if (items == null || items.isEmpty())
            return;

        final JPopupMenu popup = new JPopupMenu();

        for (final JMenuItem item : items) {
            if (item.getText() == null || item.getText().isEmpty())
                popup.addSeparator();
            else
                popup.add(item);
        }

        popup.show(button, 0, button.getHeight());
    }
}
