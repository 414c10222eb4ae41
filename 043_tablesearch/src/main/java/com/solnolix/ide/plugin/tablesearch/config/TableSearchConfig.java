/*
 * Names the search keystroke property and its F7 default.
 */
package com.solnolix.ide.plugin.tablesearch.config;

public interface TableSearchConfig {
    public static final String SEARCH_KEYSTROKE_PROP = "tablesearch.keystroke";
    public static final String DEF_SEARCH_KEYSTROKE = "F7";
}
