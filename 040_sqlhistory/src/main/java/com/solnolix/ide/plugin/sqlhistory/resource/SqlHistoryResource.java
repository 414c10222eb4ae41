package com.solnolix.ide.plugin.sqlhistory.resource;

import com.solnolix.config.SystemConfig;

/**
 * SqlHistoryResource enumeration is used to constantly access all strings in SQL History ide.
 *
 */
public enum SqlHistoryResource {
    /**
     * SQL History title.
     */
    SQL_HISTORY_TITLE("SQL History"),
    /**
     * SQL History menu item.
     */
    SQL_HISTORY_TOOLTIP("Show SQL History"),
    /**
     * SQL History search button.
     */
    SQL_HISTORY_SEARCH_TOOLTIP("Search SQL from the current line"),
    /**
     * Copy SQL to Editor label.
     */
    COPY_TO_EDITOR_LABEL("Copy to Editor"),

    /**
     * SQL history icon.
     */
    SQL_HISTORY_ICON("com/solnolix/ide/plugin/sqlhistory/images/sqlhistory.gif"),
    /**
     * SQL history disabled icon.
     */
    SQL_HISTORY_DISABLED_ICON("com/solnolix/ide/plugin/sqlhistory/images/sqlhistory_disabled.gif");

    private String _value;

    SqlHistoryResource(String value) {
        _value = value;
    }

    /**
     * Resource.
     *
     * @return resource
     */
    public String getValue() {
        // The text comes from SystemConfig for this constant, not from _value.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * This returns the built-in text without consulting SystemConfig.
     */
    public String toString() {
        return _value;
    }
}
