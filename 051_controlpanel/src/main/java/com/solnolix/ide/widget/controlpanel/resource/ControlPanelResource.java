package com.solnolix.ide.widget.controlpanel.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the control panel widget. The values are served from SystemConfig.
 */
public enum ControlPanelResource {
    ERROR_CREATING_CONTROL_PANEL("Error creating control panel."),

    NAME_ALREADY_EXISTS("Name already exists.");

    private String _value;

    ControlPanelResource(final String value) {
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
