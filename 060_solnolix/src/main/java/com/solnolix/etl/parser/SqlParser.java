package com.solnolix.etl.parser;

/**
 * Splits SQL text into statements.
 */
public interface SqlParser {
    /**
     * Splits a script into its statements.
     *
     * @param sql the script, may be null
     * @return the statements without their delimiters, trimmed, empty ones dropped; an empty
     * array for null or empty text
     */
    String[] split(String sql);
}
