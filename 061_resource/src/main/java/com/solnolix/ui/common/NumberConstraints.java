package com.solnolix.ui.common;

/**
 * Limits on a number value: display format (a java.text.DecimalFormat pattern) and range. A null
 * limit means no limit.
 */
public class NumberConstraints extends ControlConstraints {

    private static final long serialVersionUID = 1L;

    private String _format;

    private Number _minValue;

    private Number _maxValue;

    /**
     * Constraints without format and range that allow an empty value.
     */
    public NumberConstraints() {
    }

    /**
     * @param nullAllowed true when an empty value is allowed.
     * @param format      DecimalFormat pattern, or null.
     * @param minValue    smallest value, or null.
     * @param maxValue    largest value, or null.
     */
    public NumberConstraints(final boolean nullAllowed, final String format, final Number minValue,
                             final Number maxValue) {
        super(nullAllowed);
        _format = format;
        _minValue = minValue;
        _maxValue = maxValue;
    }

    /**
     * @return DecimalFormat pattern, or null.
     */
    public String getFormat() {
        return _format;
    }

    /**
     * @return largest value, or null.
     */
    public Number getMaxValue() {
        return _maxValue;
    }

    /**
     * @return smallest value, or null.
     */
    public Number getMinValue() {
        return _minValue;
    }

    /**
     * @param value DecimalFormat pattern, or null.
     */
    public void setFormat(final String value) {
        _format = value;
    }

    /**
     * @param value largest value, or null.
     */
    public void setMaxValue(final Number value) {
        _maxValue = value;
    }

    /**
     * @param value smallest value, or null.
     */
    public void setMinValue(final Number value) {
        _minValue = value;
    }
}
