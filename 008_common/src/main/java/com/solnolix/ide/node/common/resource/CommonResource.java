package com.solnolix.ide.node.common.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the common nodes. The values are served from SystemConfig.
 */
public enum CommonResource {
    NAME_LABEL("Name:"),

    SAVE_FOLDER_TOOLTIP("Save Folder");

    private String _value;

    CommonResource(final String value) {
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
