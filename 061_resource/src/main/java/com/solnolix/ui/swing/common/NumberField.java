package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.NumberConstraints;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Text field for a number. The constraints give the format, the allowed range and whether the
 * field may be empty (value null). The value is an Integer for whole number formats whose range
 * fits an int, a Long for other whole number formats and a Double otherwise. Every valid edit
 * updates the value at once (property "value").
 */
public class NumberField extends JFormattedTextField {
    private NumberConstraints _constraints;

    /**
     * Class of the values, set with the constraints.
     */
    private Class<? extends Number> _valueClass;

    /**
     * Creates a field without limits; see {@link #setConstraints}.
     */
    public NumberField() {
        this(new NumberConstraints());
    }

    /**
     * Creates a field with the given constraints.
     *
     * @param constraints format, range and null handling
     */
    public NumberField(final NumberConstraints constraints) {
        super();

        setFocusLostBehavior(COMMIT_OR_REVERT);
        setConstraints(constraints);
    }

    /**
     * Returns the constraints.
     *
     * @return constraints
     */
    public NumberConstraints getConstraints() {
        return _constraints;
    }

    /**
     * Sets the constraints; the current value is kept, converted to the new value class.
     *
     * @param constraints format, range and null handling
     */
    public void setConstraints(final NumberConstraints constraints) {
        _constraints = constraints != null ? constraints : new NumberConstraints();

        final String pattern = _constraints.getFormat();
        final DecimalFormat format = pattern != null ? new DecimalFormat(pattern) : new DecimalFormat();
        final boolean whole = pattern != null && !pattern.contains(".") && !pattern.contains("E");

        if (pattern == null)
            format.setGroupingUsed(false);

        _valueClass = !whole ? Double.class
                : fitsInt(_constraints.getMinValue()) && fitsInt(_constraints.getMaxValue())
                && _constraints.getMinValue() != null && _constraints.getMaxValue() != null
                ? Integer.class : Long.class;

        final boolean nullAllowed = _constraints.isNullAllowed();

        final NumberFormatter formatter = new NumberFormatter(format) {
            @Override
            public Object stringToValue(final String text) throws ParseException {
                if ((text == null || text.trim().isEmpty()) && nullAllowed)
                    return null;

                return super.stringToValue(text);
            }

            @Override
            public String valueToString(final Object value) throws ParseException {
                return value == null ? "" : super.valueToString(value);
            }
        };

        formatter.setValueClass(_valueClass);
        formatter.setMinimum(convert(_constraints.getMinValue(), _valueClass));
        formatter.setMaximum(convert(_constraints.getMaxValue(), _valueClass));
        formatter.setCommitsOnValidEdit(true);
        formatter.setAllowsInvalid(true);

        final Object value = getValue();

        setFormatterFactory(new DefaultFormatterFactory(formatter));
        setValue(value instanceof Number ? value : null);
    }

    private static boolean fitsInt(final Number value) {
        return value == null
                || (value.longValue() >= Integer.MIN_VALUE && value.longValue() <= Integer.MAX_VALUE);
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable convert(final Number value, final Class<? extends Number> valueClass) {
        if (value == null)
            return null;

        if (valueClass == Integer.class)
            return value.intValue();

        if (valueClass == Long.class)
            return value.longValue();

        return value.doubleValue();
    }

    /**
     * Sets the value; a number of another class is converted to the field's value class.
     *
     * @param value number or null
     */
    @Override
    public void setValue(final Object value) {
        super.setValue(value instanceof Number && _valueClass != null
                ? convert((Number) value, _valueClass) : value);
    }
}
