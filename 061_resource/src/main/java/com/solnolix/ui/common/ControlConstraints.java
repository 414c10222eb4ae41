package com.solnolix.ui.common;

import java.io.Serializable;

/**
 * Limits on the value of a control. The base form only says whether an empty value is allowed.
 */
public class ControlConstraints implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean _nullAllowed = true;

    /**
     * Constraints that allow an empty value.
     */
    public ControlConstraints() {
    }

    /**
     * @param nullAllowed true when an empty value is allowed.
     */
    public ControlConstraints(final boolean nullAllowed) {
        _nullAllowed = nullAllowed;
    }

    /**
     * @return true when an empty value is allowed.
     */
    public boolean isNullAllowed() {
        return _nullAllowed;
    }

    /**
     * @param value true when an empty value is allowed.
     */
    public void setNullAllowed(final boolean value) {
        _nullAllowed = value;
    }
}
