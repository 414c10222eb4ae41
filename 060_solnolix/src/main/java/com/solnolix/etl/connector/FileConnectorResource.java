package com.solnolix.etl.connector;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the file connectors. The values are served from SystemConfig.
 */
public enum FileConnectorResource {
    /**
     * %1 is the name of the file.
     */
    FILE_PERSISTED("File %1 has been created."),

    /**
     * %1 is the name of the file.
     */
    FILE_POPULATED("Data set has been populated from file %1."),

    VALIDATION_ERROR_FILE_DOESN_EXIST("File does not exist."),

    VALIDATION_ERROR_FILE_NAME_NOT_SPECIFIED("File name is not specified."),

    VALIDATION_ERROR_NO_DATA("There is no data to read."),

    VALIDATION_ERROR_NO_RECORDS("No records have been read.");

    private final String _value;

    FileConnectorResource(final String value) {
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
