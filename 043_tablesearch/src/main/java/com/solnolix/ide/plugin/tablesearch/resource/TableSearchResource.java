/*
 * Each constant holds a built-in default text or icon path. getValue resolves the constant through
 * SystemConfig, while toString returns the built-in default.
 */
package com.solnolix.ide.plugin.tablesearch.resource;

import com.solnolix.config.SystemConfig;

/**
 * TableSearchResource represents TableSearch ui resources/messages.
 */
public enum TableSearchResource {
    TABLE_SEARCH_TITLE("Search in the Data Set"),
    TABLE_SEARCH_TOOLTIP("Search in the Data Set"),
    SEARCH_LABEL("Search"),
    SEARCH_FROM_START_LABEL("Search from Start"),
    EXACT_MATCH_LABEL("Exact Match"),
    USE_REGXP_LABEL("Use Regular Expressions"),
    TABLE_SEARCH_ICON(
            "com/solnolix/ide/plugin/tablesearch/images/tablesearch.gif"),
    TABLE_SEARCH_DISABLED_ICON(
            "com/solnolix/ide/plugin/tablesearch/images/tablesearch_disabled.gif");

    private String _value;

    /**
     * Stores the default returned by toString.
     */
    private TableSearchResource(String value) {
        _value = value;
    }

    public String getValue() {
        // Passes the constant itself to SystemConfig, so the text shown can differ from the
        // built-in default.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return _value;
    }
}
