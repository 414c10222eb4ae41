package com.solnolix.ide.plugin.sqlhistory.config;

/**
 * Interface to hold convenience constants for SQL History configurations.
 *
 */
public interface SqlHistoryConfig {
    public static final String SQLHISTORY_KEYSTROKE_PROP = "sqlhistory.keystroke";

    /**
     * These defaults apply when sqlhistory.keystroke is not configured.
     */
    public static final String DEF_SQLHISTORY_KEYSTROKE = "Ctrl F10";
    public static final String DEF_SQLHISTORY_KEYSTROKE_MAC = "Meta F10";
}
