package com.solnolix.etl.connector.json;

/**
 * API JSON connector.
 */
public class ApiJsonConnector extends JsonConnector
{
    /**
     * Name of connector.
     */
    @Override
    public String getName()
    {
        // Display name only.
        return "JSON used in APIs";
    }

    /**
     * Always true for this connector, whatever the inherited answer is.
     */
    public boolean supportsStreaming() {
        return true;
    }
}
