package com.solnolix.ide.widget.resultpanel.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the result panel widget. The values are served from SystemConfig.
 */
public enum ResultPanelResource {
    RESULT_TITLE("Result");

    private String _value;

    ResultPanelResource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the default text.
     *
     * @return default text
     */
    @Override
    public String toString() {
        return _value;
    }
}
