package com.solnolix.ide.plugin.settings.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts and icons of the settings plugin. The values are served from SystemConfig.
 */
public enum SettingsResource {
    SETTINGS_TITLE("Settings"),

    SETTINGS_ICON("com/solnolix/ide/plugin/settings/images/settings.gif"),

    ERROR_SAVING_SETTINGS("Error saving settings.");

    private String _value;

    SettingsResource(final String value) {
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
