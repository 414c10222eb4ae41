package com.solnolix.ui.common;

/**
 * Limits on a text value. A length below 0 means no limit.
 */
public class TextConstraints extends ControlConstraints {

    private static final long serialVersionUID = 1L;

    private int _minLength = -1;

    private int _maxLength = -1;

    /**
     * Constraints without length limits that allow an empty value.
     */
    public TextConstraints() {
    }

    /**
     * @param nullAllowed true when an empty value is allowed.
     * @param minLength   minimum length, below 0 for none.
     * @param maxLength   maximum length, below 0 for none.
     */
    public TextConstraints(final boolean nullAllowed, final int minLength, final int maxLength) {
        super(nullAllowed);
        _minLength = minLength;
        _maxLength = maxLength;
    }

    /**
     * @return maximum length, below 0 for none.
     */
    public int getMaxLength() {
        return _maxLength;
    }

    /**
     * @return minimum length, below 0 for none.
     */
    public int getMinLength() {
        return _minLength;
    }

    /**
     * @param value maximum length, below 0 for none.
     */
    public void setMaxLength(final int value) {
        _maxLength = value;
    }

    /**
     * @param value minimum length, below 0 for none.
     */
    public void setMinLength(final int value) {
        _minLength = value;
    }
}
