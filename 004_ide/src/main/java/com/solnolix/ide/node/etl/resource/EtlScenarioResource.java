package com.solnolix.ide.node.etl.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the ETL scenario nodes and their editor. The values are served from SystemConfig.
 */
public enum EtlScenarioResource {
    OPEN_SCENARIO_TOOLTIP("Open Scenario from the List"),

    SAVE_SCENARIO_TOOLTIP("Save Scenario"),

    ETL_EDITOR_LOG_TITLE("Log"),

    SCENARIO_FILENAME_TITLE("Scenario File:"),

    SCENARIOS_LIST_TITLE("ETL Scenarios"),

    SCENARIOS_LIST_SEARCH_TOOLTIP("Search for the Scenario (the next match on every click)"),

    SELECT_SCENARIO_LABEL("Open"),

    /**
     * Followed by the file name.
     */
    SCENARIO_SAVED_MSG("Scenario saved: "),

    /**
     * %1 is the line, %2 the column of the error.
     */
    SCENARIO_SAVED_WITH_ERRORS_MSG("Scenario saved, but it cannot be parsed (line %1, column %2): "),

    ERROR_OPENING_SCENARIO("Error opening the scenario."),

    ERROR_SAVING_SCENARIO("Error saving the scenario."),

    ERROR_READING_SCENARIOS("Error reading the scenarios.");

    private final String _value;

    EtlScenarioResource(final String value) {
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
