package com.solnolix.ui.common;

/**
 * Limits on a date or time value: its format, a java.text.SimpleDateFormat pattern.
 */
public class DateTimeConstraints extends ControlConstraints {

    private static final long serialVersionUID = 1L;

    private String _format;

    /**
     * @return SimpleDateFormat pattern, or null.
     */
    public String getFormat() {
        return _format;
    }

    /**
     * @param value SimpleDateFormat pattern, or null.
     */
    public void setFormat(final String value) {
        _format = value;
    }
}
