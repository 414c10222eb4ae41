package com.solnolix.ui.swing.common;

import com.solnolix.ui.resource.UiResource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A read-only field that shows a value and a button that picks a new one. Subclasses pick the
 * value in {@link #selectValue()} and say how it reads in {@link #value2Str(Object)}. A change of
 * value fires the property change "value".
 *
 * @param <T> value type.
 */
public abstract class SelectFieldSwing<T> extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField _field = new JTextField();

    private final JButton _button = new JButton("...");

    private T _value;

    /**
     * An empty field.
     */
    public SelectFieldSwing() {
        super(new GridBagLayout());

        _field.setEditable(false);
        _button.setToolTipText(UiResource.SELECT_VALUE_TOOLTIP.getValue());
        _button.addActionListener(e -> selectValue());

        add(_field, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
        add(_button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * @return the button that picks a value.
     */
    public JButton getButton() {
        return _button;
    }

    /**
     * @return the field that shows the value.
     */
    public JTextField getField() {
        return _field;
    }

    /**
     * @return the value, or null.
     */
    public T getValue() {
        return _value;
    }

    /**
     * Lets the user pick a value; called by the button.
     */
    public abstract void selectValue();

    /**
     * The button follows the enabled state of the field.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        _field.setEnabled(enabled);
        _button.setEnabled(enabled);
    }

    /**
     * Sets the value and shows it.
     *
     * @param value the value, may be null.
     */
    public void setValue(final T value) {
        final T old = _value;

        _value = value;
        _field.setText(value2Str());
        firePropertyChange("value", old, value);
    }

    /**
     * @return text of the current value.
     */
    public String value2Str() {
        return value2Str(_value);
    }

    /**
     * @param value a value.
     * @return its text; this form uses toString.
     */
    public String value2Str(final T value) {
        return value != null ? value.toString() : null;
    }
}
