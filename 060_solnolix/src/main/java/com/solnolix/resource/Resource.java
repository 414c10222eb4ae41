package com.solnolix.resource;

import com.solnolix.config.SystemConfig;

/**
 * Resource encapsulates the general string resources (messages and default formats). The values
 * are served from SystemConfig.
 */
public enum Resource {
    /** Default date format. */
    DEF_DATE_FORMAT("MM/dd/yyyy"),

    /** Default time format. */
    DEF_TIME_FORMAT("HH:mm:ss"),

    /** Default date and time format. */
    DEF_DATE_TIME_FORMAT("MM/dd/yyyy HH:mm:ss"),

    ERROR_GENERAL("An error has occurred."),

    NOT_SUPPORTED_ERROR("Operation is not supported."),

    /** %1 is the file name. */
    FILE_NOT_FOUND_ERROR("File %1 not found."),

    /** %1 is the resource name. */
    ERROR_READING_RESOURCE("Error reading resource %1."),

    ERROR_ADDING_CLASSPATH("Error adding to the class path."),

    ERROR_DECRYPTING("Error decrypting value."),

    ERROR_ENCRYPTING("Error encrypting value."),

    ERROR_LOCATING_WEB_SERVICE_URL("Cannot locate the web service URL."),

    ERROR_POPULATE_MODEL("Error populating model."),

    ERROR_READING_CLIENT_KEYSTORE("Error reading the client key store."),

    ERROR_READING_LICENSE("Error reading license.");

    /**
     * The text declared with the constant; toString returns it.
     */
    private String _value;

    Resource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the default text of this resource.
     *
     * @return default text.
     */
    @Override
    public String toString() {
        return _value;
    }
}
