package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.DateTimeConstraints;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Text field for a date and time (value class {@link Date}). The constraints give the format
 * (a SimpleDateFormat pattern; without one the locale's date and time format is used) and whether
 * the field may be empty (value null). Every valid edit updates the value at once (property
 * "value").
 */
public class DateTimeField extends JFormattedTextField {
    private DateTimeConstraints _constraints;

    /**
     * Creates a field with the locale's date and time format.
     */
    public DateTimeField() {
        this(new DateTimeConstraints());
    }

    /**
     * Creates a field with the given constraints.
     *
     * @param constraints format and null handling
     */
    public DateTimeField(final DateTimeConstraints constraints) {
        super();

        setFocusLostBehavior(COMMIT_OR_REVERT);
        setConstraints(constraints);
    }

    /**
     * Returns the constraints.
     *
     * @return constraints
     */
    public DateTimeConstraints getConstraints() {
        return _constraints;
    }

    /**
     * Returns the format the field shows and parses dates with.
     *
     * @return date format
     */
    public DateFormat getDateFormat() {
        final String pattern = _constraints.getFormat();

        final DateFormat format = pattern != null && !pattern.trim().isEmpty()
                ? new SimpleDateFormat(pattern)
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        format.setLenient(false);

        return format;
    }

    /**
     * Sets the constraints; the current value is kept.
     *
     * @param constraints format and null handling
     */
    public void setConstraints(final DateTimeConstraints constraints) {
        _constraints = constraints != null ? constraints : new DateTimeConstraints();

        final boolean nullAllowed = _constraints.isNullAllowed();

        final DateFormatter formatter = new DateFormatter(getDateFormat()) {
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

        formatter.setValueClass(Date.class);
        formatter.setCommitsOnValidEdit(true);
        formatter.setOverwriteMode(false);

        final Object value = getValue();

        setFormatterFactory(new DefaultFormatterFactory(formatter));
        setValue(value);
    }
}
