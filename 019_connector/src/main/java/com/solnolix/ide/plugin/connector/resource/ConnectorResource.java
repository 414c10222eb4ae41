package com.solnolix.ide.plugin.connector.resource;

import com.solnolix.config.SystemConfig;

/**
 * ConnectorResource is a resource class for the connector plugin. It should be
 * used for all resource-related constants.
 */
public enum ConnectorResource {
    CONNECTOR_TITLE("Export Data Set"),
    PERSISTING_DATA_SET("Persising data set..."),
    ERROR_PERSISTING_DATA_SET("Error persising data set."),
    EXPORT_LABEL("Export"),
    EXPORT_TO_LABEL("Export To:"),
    CONNECTOR_ICON("com/solnolix/ide/plugin/connector/images/connector.gif"),
    CONNECTOR_DISABLED_ICON(
            "com/solnolix/ide/plugin/connector/images/connector_disabled.gif");

    private String _value;

    /**
     * Constructor.
     *
     * @param value the resource value.
     */
    private ConnectorResource(String value) {
        _value = value;
    }

    /**
     * Returns the resource value.
     *
     * @return the resource value.
     */
    public String getValue() {
        // Looked up through SystemConfig by this constant, not read from _value.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the built-in text, which can differ from getValue.
     */
    @Override
    public String toString() {
        return _value;
    }
}
