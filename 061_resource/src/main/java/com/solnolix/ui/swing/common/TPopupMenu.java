package com.solnolix.ui.swing.common;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Popup menu whose items are shown and hidden one by one. {@link #update()} tidies the separators
 * and disables the menu when no item is visible.
 */
public class TPopupMenu extends JPopupMenu {

    private static final long serialVersionUID = 1L;

    /**
     * Hides separators that would start or end the menu or follow another separator, and enables
     * the menu only while it has a visible item.
     */
    public void update() {
        Component pending = null;
        boolean itemShown = false;

        for (final Component comp : getComponents()) {
            if (comp instanceof JPopupMenu.Separator) {
                comp.setVisible(false);

                if (itemShown && pending == null)
                    pending = comp;
            } else if (comp.isVisible()) {
                if (pending != null)
                    pending.setVisible(true);

                pending = null;
                itemShown = true;
            }
        }

        setEnabled(itemShown);
    }
}
