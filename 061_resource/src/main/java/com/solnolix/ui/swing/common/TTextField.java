package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.TextConstraints;

import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * Text field that honours {@link TextConstraints}: the maximum length limits input, and a value
 * that is too short or missing where one is required is underlined in red.
 */
public class TTextField extends JTextField {

    private static final long serialVersionUID = 1L;

    private TextConstraints _constraints;

    /**
     * A field without constraints.
     */
    public TTextField() {
    }

    /**
     * @param constraints constraints, may be null.
     */
    public TTextField(final TextConstraints constraints) {
        setConstraints(constraints);
    }

    /**
     * @param constraints constraints, or null for none.
     */
    public void setConstraints(final TextConstraints constraints) {
        _constraints = constraints;
        TextConstraintsSupport.apply(this, constraints);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        TextConstraintsSupport.paintState(g, this, _constraints);
    }
}
