package com.solnolix.ide.widget.datasetviewer.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the data set viewer widget. The values are served from SystemConfig.
 */
public enum DataSetViewerResource {
    EMPTY_TITLE("Data"),

    EMPTY_DATA("No Data");

    private String _value;

    DataSetViewerResource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the default text.
     *
     * @return default text
     */
    @Override
    public String toString() {
        return _value;
    }
}
