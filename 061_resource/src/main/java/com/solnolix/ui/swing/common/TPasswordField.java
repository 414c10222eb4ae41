package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.TextConstraints;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Password field that honours {@link TextConstraints} like {@link TTextField}.
 */
public class TPasswordField extends JPasswordField {

    private static final long serialVersionUID = 1L;

    private final TextConstraints _constraints;

    /**
     * @param constraints constraints, may be null.
     */
    public TPasswordField(final TextConstraints constraints) {
        _constraints = constraints;
        TextConstraintsSupport.apply(this, constraints);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        TextConstraintsSupport.paintState(g, this, _constraints);
    }
}
