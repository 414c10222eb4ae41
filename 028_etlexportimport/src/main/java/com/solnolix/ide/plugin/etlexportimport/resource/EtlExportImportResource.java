package com.solnolix.ide.plugin.etlexportimport.resource;

import com.solnolix.config.SystemConfig;

/**
 * Each constant carries a default text, message or icon path. Placeholders such as %1, %2 and %3
 * are positional, so callers must supply them in that order.
 */
public enum EtlExportImportResource
{

    /**
     * Export/Import dialog title.
     */
    ETL_EXPORT_IMPORT_TITLE("Migrate Data"),

    /**
     * Import/export log dialog title.
     */
    LOG_TITLE("Log"),

    /**
     * Scenarios list title.
     */
    SCENARIOS_LIST_TITLE("Data Migration Scenarios"),

    /**
     * Scenarios list search title.
     */
    SCENARIOS_LIST_SEARCH_TITLE("Search"),

    /**
     * Info label title.
     */
    INFO_LABEL_TITLE("Limit (records):"),

    /**
     * Scenarios list search tooltip.
     */
    SCENARIOS_LIST_SEARCH_TOOLTIP("Search Scenario"),

    /**
     * Run tooltip.
     */
    RUN_TOOLTIP("Execute Data Migration Scenario"),

    /**
     * New tooltip.
     */
    NEW_TOOLTIP("Create new Data Migration Scenario"),

    /**
     * Open tooltip.
     */
    OPEN_TOOLTIP("Open existing Data Migration Scenario"),

    /**
     * Save tooltip.
     */
    SAVE_TOOLTIP("Save Data Migration Scenario"),

    /**
     * SaveAs Etl tooltip.
     */
    SAVE_AS_ETL_TOOLTIP("Save as ETL Scenario"),

    /**
     * Add object tooltip.
     */
    ADD_TOOLTIP("Add objects to the Export List"),

    /**
     * Del object tooltip.
     */
    DEL_TOOLTIP("Delete Object from the Export List"),

    /**
     * Move up tooltip.
     */
    UP_TOOLTIP("Move Object Up in the Export List"),

    /**
     * Move Down tooltip.
     */
    DOWN_TOOLTIP("Move Object Down in the Export List"),

    /**
     * Edit Table Name tooltip.
     */
    EDIT_TOOLTIP("Edit Table Name"),

    /**
     * Select objects title
     */
    SELECT_TITLE("Select Table, View, Synonym or other Data Source"),

    /**
     * Select connection title
     */
    SELECT_CONNECTION_TITLE("Select Connection"),

    /**
     * Select Data Migration scenario
     */
    SELECT_SCENARIO_LABEL("Select Data Migration Scenario"),

    /**
     * Name
     */
    NAME_LABEL("Name:"),

    /**
     * Objects
     */
    OBJECTS_LABEL("Export:"),

    /**
     * Parallel extract
     */
    PARALLEL_EXTRACT_LABEL("Enable parallel extract"),

    /**
     * Destination
     */
    DESTINATION_LABEL("Destination:"),

    /**
     * Ignore error
     */
    IGNORE_ERROR_LABEL("Ignore errors on insert, for example duplicated key exception"),

    /**
     * Create indexes
     */
    CREATE_INDEXES_LABEL("Create Indexes when creating a table"),

    /**
     * Index suffix
     */
    SUFFIX_LABEL("Index suffix:"),

    /**
     * Delete data
     */
    DELETE_DATA_LABEL("Delete data from existing tables before load"),

    /**
     * Do not use sp
     */
    DO_NOT_USE_SP_LABEL("Do not use target database specific syntax"),

    /**
     * Stream data
     */
    STREAM_LABEL("Stream data from source to destination"),

    /**
     * Source to XML
     */
    SAVE_SOURCE_LABEL("Additionaly save source data sets as XML files"),

    /**
     * Commit for each block.
     */
    COMMIT_EACH_BLOCK_LABEL("Commit frequently"),

    /**
     * Action
     */
    ACTION_LABEL("Action:"),

    /**
     * Error reading scenarios list error.
     */
    ERROR_READING_SCENARIOS("Error reading data migration scenarios."),

    /**
     * Error parsing ExportImport model.
     */
    ERROR_PARSING_SCENARIO("Error parsing data migration scenario."),

    /**
     * Error saving ExportImport model.
     */
    ERROR_SAVING_SCENARIO("Error saving data migration scenario."),

    /**
     * Error saving ETL  model.
     */
    ERROR_SAVING_ETL_SCENARIO("Error saving ETL scenario."),

    /**
     * Validation error message
     */
    VALIDATION_ERROR("Validation failed. Please check all required data.\n"),

    /**
     * Validation error message
     */
    VALIDATION_ERROR_NO_OBJECTS("At least one object must be added to the extract list.\n"),

    /**
     * Validation error message
     */
    VALIDATION_ERROR_NO_NAME("Name is reqired.\n"),

    /**
     * Validation error message
     */
    VALIDATION_ERROR_NO_DESTINATION("Destination is required for Extract and Load action.\n"),

    /**
     * Validation error message
     */
    VALIDATION_ERROR_EXTRACT_WRONG_NODE_NAME("Node \"%1\" used for the Extract does not exist.\n"),

    /**
     * Validation error message
     */
    VALIDATION_ERROR_LOAD_WRONG_NODE_NAME("Node \"%1\" used for the Destination does not exist.\n"),

    /**
     * Scenario validating.
     */
    SCENARIO_VALIDATING_MSG("Validating ...\n"),

    /**
     * Scenario executing.
     */
    SCENARIO_EXECUTING_MSG("Executing ...\n"),

    /**
     * Scenario validated message
     */
    SCENARIO_VALIDATED_MSG("Scenario sucefully validated and ready to be executed.\n"),

    /**
     * Scenario executed message
     */
    SCENARIO_EXECUTED_MSG("Scenario sucefully executed.\nStarted at %1, finished at %2, total execution time %3 seconds."),

    /**
     * Scenario executed with error message
     */
    SCENARIO_EXECUTED_ERROR_MSG("Scenario executed with errors.\nStarted at %1, finished at %2, total execution time %3 seconds."),

    /**
     * Scenario saved message
     */
    SCENARIO_SAVED_MSG("Scenario sucefully saved as \"%1\".\n"),

    /**
     * Scenario saved message
     */
    SCENARIO_SAVED_AS_ETL_MSG("ETL scenario sucefully saved as \"%1\".\n"),

    /**
     * Execute question.
     */
    EXECUTE_QUESTION("Are you sure you want to execute scenario?"),

    /**
     * New question.
     */
    NEW_QUESTION("Are you sure you want to create new data migration scenario?"),

    /**
     * Execute icon
     */
    EXECUTE_EXPORT_IMPORT_ICON("com/solnolix/ide/plugin/etlexportimport/images/execute.gif"),

    /**
     * Execute disabled icon
     */
    EXECUTE_EXPORT_IMPORT_DISABLED_ICON("com/solnolix/ide/plugin/etlexportimport/images/execute_disabled.gif"),

    /**
     * ETL Export/Import icon.
     */
    ETL_EXPORT_IMPORT_ICON("com/solnolix/ide/plugin/etlexportimport/images/migration.png");

    /**
     * Default text given in the constructor; only toString returns it directly.
     */
    private String _value;

    private EtlExportImportResource(String value)
    {
        _value = value;
    }

    /**
     * This does not return the stored text itself. It asks SystemConfig for the property keyed by
     * this constant, so the result can differ from toString.
     */
    public String getValue()
    {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the built-in text, which is not looked up through SystemConfig.
     */
    public String toString()
    {
        return _value;
    }

}
