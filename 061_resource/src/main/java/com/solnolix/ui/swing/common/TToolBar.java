package com.solnolix.ui.swing.common;

import com.solnolix.util.Utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Tool bar that lays its components out in one row, left to right. A spacer takes the free
 * width, so what follows it sits on the right. An optional horizontal line can close the bar
 * at the bottom.
 */
public class TToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private int _column;

    private boolean _hasComponents = true;

    /**
     * A tool bar that cannot float.
     */
    public TToolBar() {
        super(HORIZONTAL);
        setLayout(new GridBagLayout());
        setFloatable(false);
        setRollover(true);
    }

    /**
     * Builds a button.
     *
     * @param name         component name (the view command).
     * @param text         text; when empty and the icon art is absent, the tooltip is shown.
     * @param type         "menu" for a button that shows menu items, else "button" or null.
     * @param icon         icon, may be null.
     * @param disabledIcon icon while disabled, may be null.
     * @param tooltip      tooltip, may be null.
     * @param menuItems    items of a menu button, may be set later.
     * @param isToolButton true for a tool bar button that does not take the focus.
     * @return the button.
     */
    public static TButton getButton(final String name, final String text, final String type, final Icon icon,
                                    final Icon disabledIcon, final String tooltip, final List<JMenuItem> menuItems,
                                    final boolean isToolButton) {
        final boolean noArt = ImageLocatorSwing.isBlank(icon);
        final TButton button = new TButton(Utils.isNothing(text) && noArt ? tooltip : text, noArt ? null : icon,
                "menu".equals(type));

        button.setName(name);
        button.setToolTipText(tooltip);

        if (!ImageLocatorSwing.isBlank(disabledIcon))
            button.setDisabledIcon(disabledIcon);

        button.setMenuItems(menuItems);

        if (isToolButton)
            button.setFocusable(false);

        return button;
    }

    /**
     * Builds a button with {@link #getButton} and adds it.
     *
     * @param gap space right of the button.
     * @return the button.
     */
    public TButton addButton(final String name, final String text, final String type, final Icon icon,
                             final Icon disabledIcon, final String tooltip, final List<JMenuItem> menuItems,
                             final int gap, final boolean isToolButton) {
        final TButton button = getButton(name, text, type, icon, disabledIcon, tooltip, menuItems, isToolButton);

        addComp(button, 0.0, gap);

        return button;
    }

    /**
     * Adds a component at its preferred width.
     *
     * @param comp component.
     */
    public void addComp(final Component comp) {
        addComp(comp, 0.0, 0);
    }

    /**
     * Adds a component.
     *
     * @param comp    component.
     * @param weightx share of the free width; 0 keeps the preferred width.
     * @param gap     space right of the component.
     */
    public void addComp(final Component comp, final double weightx, final int gap) {
        add(comp, new GridBagConstraints(_column++, 0, 1, 1, weightx, 0.0, GridBagConstraints.WEST,
                weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
                new Insets(0, 0, 0, Math.max(gap, 0)), 0, 0));
    }

    /**
     * Closes the bar with a horizontal line below the components.
     *
     * @param gap space above the line.
     */
    public void addHorizSeparator(final int gap) {
        add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(Math.max(gap, 0) + 2, 0, 0, 0), 0, 0));
    }

    @Override
    public void addSeparator() {
        getSeparator();
    }

    /**
     * Adds a spacer that takes the free width.
     */
    public void addSpacer() {
        add(Box.createHorizontalGlue(), new GridBagConstraints(_column++, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Adds a separator and returns it, so it can be shown and hidden later.
     *
     * @return the separator.
     */
    public Component getSeparator() {
        final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);

        add(separator, new GridBagConstraints(_column++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.VERTICAL, new Insets(2, 4, 2, 4), 0, 0));

        return separator;
    }

    /**
     * @return false when the bar holds no controls of its own.
     */
    public boolean hasComponents() {
        return _hasComponents;
    }

    /**
     * @param value false when the bar holds no controls of its own.
     */
    public void setHasComponents(final boolean value) {
        _hasComponents = value;
    }
}
