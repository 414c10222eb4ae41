package com.solnolix.etl.resource;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the ETL engine and its connectors. The values are served from SystemConfig.
 */
public enum EtlResource {
    /** %1 is the file name. */
    FILE_NOT_EXIST("File %1 does not exist."),

    /** %1 is the name of the resource (data set, object). */
    RESOURCE_NOT_EXIST("Resource %1 does not exist."),

    INTERRUPTED_MSG("Interrupted."),

    /** Followed by the data set name. */
    LOADING_DATASET_MSG("Loading data set "),

    /** Followed by the data set name. */
    PERSISTING_DATASET_MSG("Persisting data set "),

    /** Followed by the row number. */
    PERSITING_RECORD("Persisting record "),

    READING_DATASET_MSG("Reading data set..."),

    /** Followed by the file name. */
    SCENARIO_FILE_IS_MISSING_MSG("Scenario file is missing: "),

    SCENARIO_PARSING_ERROR_MSG("Error parsing scenario.");

    /**
     * The text declared with the constant; toString returns it.
     */
    private final String _value;

    EtlResource(final String value) {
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
     * @return the default text.
     */
    @Override
    public String toString() {
        return _value;
    }
}
