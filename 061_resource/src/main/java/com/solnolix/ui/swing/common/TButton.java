package com.solnolix.ui.swing.common;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * Button of the tool bars. A menu button does not fire its own action: a click shows its menu
 * items, which carry the actions.
 */
public class TButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final boolean _isMenu;

    private List<JMenuItem> _menuItems;

    /**
     * @param text   text, may be empty.
     * @param icon   icon, may be null.
     * @param isMenu true for a menu button.
     */
    public TButton(final String text, final Icon icon, final boolean isMenu) {
        super(text, icon);
        _isMenu = isMenu;
        setMargin(new Insets(2, 2, 2, 2));
    }

    @Override
    protected void fireActionPerformed(final ActionEvent event) {
        if (_isMenu)
            MenuItems.showBelow(this, _menuItems);
        else
            super.fireActionPerformed(event);
    }

    /**
     * @return items of the menu, or null.
     */
    public List<JMenuItem> getMenuItems() {
        return _menuItems;
    }

    /**
     * @param items items of the menu; an item without text stands for a separator.
     */
    public void setMenuItems(final List<JMenuItem> items) {
        _menuItems = items;
    }
}
