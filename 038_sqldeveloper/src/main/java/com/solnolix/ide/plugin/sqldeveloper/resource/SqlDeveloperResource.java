/*
 * Lists the SQL Developer plugin's on-screen texts and image locations as enum constants, each
 * built with a fixed string. toString returns that fixed string unchanged. getValue instead asks
 * the SystemConfig singleton for a property keyed by the constant itself, so its result comes from
 * that lookup rather than straight from the stored string.
 */
package com.solnolix.ide.plugin.sqldeveloper.resource;

import com.solnolix.config.SystemConfig;

/**
 * SQL Developer plugin resources.
 * <p/>
 */
public enum SqlDeveloperResource {
    /**
     * Window and dialog titles, tooltips and menu titles follow, each holding the English text
     * passed to the constructor.
     */
    SQL_EDITOR_TITLE("Write and execute SQL"),
    DATA_VIEWER_TITLE("View Data"),
    SET_SQL_PARAMS_TITLE("Parameters"),
    GRID_DEFAULTS_TITLE("Grid Defaults"),
    DATA_VIEWER_TOOLTIP("View Data"),
    SQL_DEVELOPER_TOOLTIP("Write and execute SQL for connection"),
    EXECUTE_SQL_MENU_TITLE("Execute SQL"),
    EXECUTE_SCRIPT_MENU_TITLE("Execute SQL script"),
    EXECUTE_EXTERNAL_MENU_TITLE("Execute SQL in External Tool"),
    EXECUTE_PLAN_MENU_TITLE("Show Execution Plan"),
    EXECUTE_PLAN_TITLE("Execution Plan"),
    /**
     * Titles for the two flags that GridDefaultsModel stores under its autocommit and
     * closeoncommit attributes.
     */
    AUTO_COMMIT_TITLE("Auto Commit"),
    CLOSE_ON_COMMIT_TITLE("Close Connection on Commit"),
    /**
     * Status texts for long-running work, followed by field labels and error or result messages.
     */
    EXECUTING_SQL_MSG("Executing SQL..."),
    EXECUTING_SCRIPT_MSG("Executing SQL script.."),
    EXECUTING_EXTERNAL_TOOL_MSG("Executing SQL in the External Tool..."),
    EXECUTING_EXPLAIN_PLAN_MSG("Retrieving Execution Plan..."),
    FETCHING_DATA_MSG("Fetching data..."),
    NOTHING_EXECUTED("Please check connection parameters."),
    CONDITIONS_LABEL("Conditions:"),
    ORDER_BY_LABEL("Order By:"),
    /**
     * Labels for the four numeric grid values that GridDefaultsModel keeps: max rows, rows per
     * page, columns per row and max column width.
     */
    MAX_N_OF_ROWS_LABEL("Max # of rows:"),
    ROWS_PER_PAGE_LABEL("Rows per Page:"),
    COLUMNS_PER_ROW_LABEL("Columns per Row:"),
    MAX_COL_WIDTH_LABEL("Maximum Column Width:"),
    ERROR_EXECUTING_SQL_MSG("Error Executing SQL."),
    ADD_TAB_TOOLTIP("Select Connection to open new SQL Editor tab"),
    ADD_TAB_TITLE("Select Connection"),
    EXECUTE_SQL_TOOLTIP("Execute SQL"),
    COMMIT_TOOLTIP("Commit Transaction"),
    ROLLBACK_TOOLTIP("Rollback Transaction"),

    VIEW_DATA_TOOLTIP("Refresh Data"),
    ADD_VIEW_TOOLTIP("Select Table, View, Synonym or other Data Source to view"),
    SELECT_VIEW_TITLE("Select Table, View, Synonym or other Data Source"),
    GRID_DEFAULTS_TOOLTIP("Set Grid Defaults"),
    ERROR_CLOSING_CONNECTION("Error closing connection."),
    ERROR_COMMITING_TRANSACTION("Error commiting transaction."),
    ERROR_ROLLBACK_TRANSACTION("Error rolling transaction back."),
    ERROR_LOADING_SQL_HISTORY("Error loading SQL history."),
    ERROR_SAVING_SQL_HISTORY("Error saving SQL history."),
    TRANSACTION_COMMITED("Transaction commited."),
    TRANSACTION_ROLLBACKED("Transaction rollbacked."),

    /**
     * From here on each value is a path relative to the classpath root, with no leading slash,
     * pointing at an image under the plugin's images package; enabled and disabled variants come
     * in pairs.
     */
    SQL_EDITOR_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/sqleditor.gif"),

    SQL_EDITOR_DISABLED_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/sqleditor_disabled.gif"),
    DATA_VIEWER_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/dataviewer.gif"),
    DATA_VIEWER_DISABLED_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/dataviewer_disabled.gif"),
    EXECUTE_SQL_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/executesql.gif"),
    EXECUTE_SQL_DISABLED_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/executesql_disabled.gif"),
    COMMIT_ICON("com/solnolix/ide/plugin/sqldeveloper/images/commit.gif"),
    COMMIT_DISABLED_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/commit_disabled.gif"),
    ROLLBACK_ICON("com/solnolix/ide/plugin/sqldeveloper/images/rollback.png"),
    ROLLBACK_DISABLED_ICON(
            "com/solnolix/ide/plugin/sqldeveloper/images/rollback_disabled.gif");

    /**
     * Resource value.
     */
    private String _value;

    /**
     * Creates new resource.
     *
     * @param value
     *            resource value.
     */
    private SqlDeveloperResource(String value) {
        // Set once per constant when the enum class initialises and never reassigned afterwards.
        _value = value;
    }

    /**
     * Returns resource value.
     *
     * @return resource value.
     */
    public String getValue() {
        // Passes the constant itself, not _value, to the configuration lookup, so the text shown
        // depends on whatever SystemConfig returns for this key.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Gives the built-in string, unaffected by any configuration lookup.
        return _value;
    }
}
