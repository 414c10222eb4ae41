/*
 * Defines the texts and icon paths shown by the ETL scenario runner as enum constants, each
 * holding a built-in string. Callers read a constant's text through getValue, which asks the
 * shared SystemConfig instance for a property keyed by the constant itself, while toString returns
 * the built-in string held in the constant.
 */
package com.solnolix.ide.plugin.etlrunner.resource;

import com.solnolix.config.SystemConfig;

public enum EtlRunnerResource {
    ETL_RUNNER_TITLE("Run ETL Scenarios"),
    ETL_LOG_TITLE("Log"),
    LAST_SQL_TITLE("Last executed SQL"),
    ETL_RUNNER_TOOLTIP("Run ETL Scenario"),
    INFO_LABEL_TITLE("Limit (records):"),
    ADD_SCENARIO_TOOLTIP("Add ETL Scenario to run"),
    REFRESH_SCENARIO_TOOLTIP("Refresh ETL Scenario"),
    RUN_SCENARIO_TOOLTIP("Execute ETL Scenario"),
    SELECT_SCENARIO_TITLE("Select ETL Scenario"),
    DESCRIPTION_LABEL("Description:"),
    ACTION_LABEL("Action:"),
    /**
     * Many texts from here on carry numbered placeholders from %1 to %4; nothing in this enum
     * fills them, so changing their count or order must match the arguments substituted elsewhere.
     */
    SCENARIO_PARSING_WITH_NAME_ERROR_MSG("Error parsing ETL scenario \"%1\".\n"),
    SCENARIO_PARSING_ERROR_MSG("Error parsing ETL scenario.\n"),
    SCENARIO_PARSED_MSG("\"%1\" sucefully parsed. Please enter required data and execute scenario.\n"),
    SCENARIO_VALIDATING_MSG("Validating \"%1\"...\n"),
    SCENARIO_EXECUTING_MSG("Executing \"%1\"...\n"),
    SCENARIO_VALIDATED_MSG("\"%1\" sucefully validated and ready to be executed.\n"),
    SCENARIO_EXECUTED_MSG("\"%1\" sucefully executed.\nStarted at %2, finished at %3, total execution time %4 secs."),
    EXECUTE_QUESTION("Are you sure you want to execute %1?"),
    VALIDATION_ERROR("Validation of the \"%1\" failed. Please check all required data.\n"),
    ALIAS_REQUIRED_ERROR("Connection \"%1\" is required. Please set it and try again.\n"),
    VARIABLE_REQUIRED_ERROR("Variable \"%1\" is required. Please set it and try again.\n"),
    SCENARIO_EXECUTED_ERROR_MSG("Scenario \"%1\" executed with errors.\nStarted at %2, finished at %3, total execution time %4 seconds."),
    
    /**
     * Icon constants hold slash-separated resource paths under the plugin's images package, not
     * display text.
     */
    ALIASES_ICON("com/solnolix/ide/plugin/etlrunner/images/aliases.gif"),
    VARIABLES_ICON("com/solnolix/ide/plugin/etlrunner/images/variables.gif"),
    EXECUTE_ETL_ICON("com/solnolix/ide/plugin/etlrunner/images/executeetl.gif"),
    EXECUTE_ETL_DISABLED_ICON("com/solnolix/ide/plugin/etlrunner/images/executeetl_disabled.gif"),
    ETL_RUNNER_ICON("com/solnolix/ide/plugin/etlrunner/images/etl.png");     

    private String _value;

    private EtlRunnerResource(String value) {
        _value = value;
    }

    public String getValue() {
        // Returns whatever SystemConfig holds for this constant rather than _value, so the
        // built-in string is exposed here only through toString.
        return SystemConfig.instance().getObjectProperty(this);
    }

    public String toString() {
        return _value;
    }
}
