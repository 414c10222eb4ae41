package com.solnolix.ui.swing.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with a button on its right, for example a search string and the search button.
 */
public class StringSelectField extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * @param field  the text field; it takes the free width.
     * @param button the button.
     */
    public StringSelectField(final JTextField field, final JButton button) {
        super(new GridBagLayout());

        add(field, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
        add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    }
}
