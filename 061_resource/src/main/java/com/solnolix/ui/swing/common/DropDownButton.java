package com.solnolix.ui.swing.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * Button with two parts: the main part fires the button's action, the arrow on the right shows
 * a menu. A menu item without text stands for a separator.
 */
public class DropDownButton extends JButton {

    private static final long serialVersionUID = 1L;

    private static final int ARROW_WIDTH = 12;

    private List<JMenuItem> _menuItems;

    private boolean _arrowPressed;

    /**
     * @param icon      icon of the main part; when the art is absent the tooltip is shown as text.
     * @param menuItems items of the menu, may be set later.
     */
    public DropDownButton(final Icon icon, final List<JMenuItem> menuItems) {
        super(ImageLocatorSwing.isBlank(icon) ? null : icon);
        _menuItems = menuItems;

        final Insets margin = getMargin() != null ? getMargin() : new Insets(2, 2, 2, 2);
        setMargin(new Insets(margin.top, 2, margin.bottom, ARROW_WIDTH + 2));
    }

    /**
     * @return items of the menu, or null.
     */
    public List<JMenuItem> getMenuItems() {
        return _menuItems;
    }

    /**
     * @param items items of the menu.
     */
    public void setMenuItems(final List<JMenuItem> items) {
        _menuItems = items;
    }

    /**
     * Without icon art the tooltip doubles as the text.
     */
    @Override
    public void setToolTipText(final String text) {
        super.setToolTipText(text);

        if (getIcon() == null)
            setText(text);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        final int x = getWidth() - ARROW_WIDTH + 1;
        final int y = getHeight() / 2 - 1;

        g.setColor(isEnabled() ? getForeground() : Color.GRAY);
        g.drawLine(x - 3, 3, x - 3, getHeight() - 4);

        for (int i = 0; i < 4; i++)
            g.drawLine(x + i, y + i, x + 6 - i, y + i);
    }

    @Override
    protected void processMouseEvent(final MouseEvent e) {
        // A press on the arrow opens the menu; it and its release never reach the button model.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH - 2) {
            _arrowPressed = true;
            MenuItems.showBelow(this, _menuItems);
            e.consume();
            return;
        }

        if (e.getID() == MouseEvent.MOUSE_RELEASED && _arrowPressed) {
            _arrowPressed = false;
            e.consume();
            return;
        }

        super.processMouseEvent(e);
    }
}
