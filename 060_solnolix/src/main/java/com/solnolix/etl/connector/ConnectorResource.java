package com.solnolix.etl.connector;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the connectors. The values are served from SystemConfig.
 */
public enum ConnectorResource {
    VALIDATION_ERROR_DATA_SET_NULL("Data set is not specified."),

    VALIDATION_ERROR_DRIVER_NULL("Driver is not specified."),

    VALIDATION_ERROR_PARAMS_NULL("Connector parameters are not specified."),

    VALIDATION_ERROR_DATA_SET_NO_FIELDS("Data set has no fields."),

    VALIDATION_ERROR_DATA_SET_NO_NAME("Data set has no name."),

    VALIDATION_ERROR_SCHEMA_NOT_SPECIFIED("Schema is not specified."),

    UNKNOWN_CONNECTION_TYPE("Unknown connection type."),

    /**
     * %1 is the name of the data set.
     */
    DATA_SET_POPULATED("Data set %1 has been populated."),

    NO_DATA("No data."),

    NO_FILES_FOUND("No files found."),

    CONNECTOR_NOT_FOUND("Connector not found: ");

    private final String _value;

    ConnectorResource(final String value) {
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
