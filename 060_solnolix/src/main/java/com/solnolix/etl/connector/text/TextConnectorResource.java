package com.solnolix.etl.connector.text;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the text connectors. The values are served from SystemConfig.
 */
public enum TextConnectorResource {
    /**
     * %1 is the number of the line.
     */
    PARSING_ERROR_TEXT_FILE("Error parsing line %1 of the text file."),

    /**
     * %1 is the number of the line, %2 the line, %3 the error.
     */
    PARSING_LINE_ERROR_TEXT_FILE("Error parsing line %1 of the text file: %2. %3");

    private final String _value;

    TextConnectorResource(final String value) {
        _value = value;
    }

    /**
     * @return the value SystemConfig holds for this resource.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    @Override
    public String toString() {
        return _value;
    }
}
