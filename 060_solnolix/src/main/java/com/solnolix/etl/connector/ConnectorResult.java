package com.solnolix.etl.connector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a connector call: a return code and the messages collected on the way.
 */
public class ConnectorResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The call succeeded.
     */
    public static final int OK_CODE = 0;

    /**
     * The input did not pass validation; nothing was read or written.
     */
    public static final int VALIDATION_FAILED_CODE = 1;

    /**
     * The action itself failed (for example the file to read does not exist).
     */
    public static final int ACTION_FAILED_CODE = 2;

    private int _retCode = OK_CODE;

    private final List<String> _results = new ArrayList<String>();

    /**
     * Adds a message; null is ignored.
     *
     * @param value the message
     */
    public void addResult(final String value) {
        if (value != null)
            _results.add(value);
    }

    /**
     * @return the messages, one a line, or an empty string without messages.
     */
    public String getResult() {
        return String.join("\n", _results);
    }

    /**
     * @return the return code (OK_CODE, VALIDATION_FAILED_CODE or ACTION_FAILED_CODE).
     */
    public int getRetCode() {
        return _retCode;
    }

    /**
     * @param value the return code
     */
    public void setRetCode(final int value) {
        _retCode = value;
    }
}
