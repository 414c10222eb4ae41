/*
 * Defines the driver manager's text and icon resources; each constant stores a built-in default
 * string, while lookups pass the constant itself to the system configuration.
 */
package com.solnolix.ide.plugin.drivermanager.resource;

import com.solnolix.config.SystemConfig;

public enum DriverManagerResource {

    DRIVER_MANAGER_TITLE("Manage Drivers"),
    SAVE_DRIVERS_TOOLTIP("Save Drivers"),
    ADD_DRIVER_TOOLTIP("Add Driver"),
    DEL_DRIVER_TOOLTIP("Delete Driver"),
    CONFIRM_DELETE_DRIVER("Are you sure you want to delete this driver?"),

    ERROR_REFRESHING_DRIVERS("Error refreshing drivers."),
    ERROR_PERSISTING_DRIVERS("Error persisting drivers."),

    DRIVER_MANAGER_ICON("com/solnolix/ide/plugin/drivermanager/images/drivermanager.gif");


    private String _value;

    private DriverManagerResource(String value) {
        _value = value;
    }

    /**
     * Asks the system configuration for this constant instead of returning the stored default, so
     * the result may differ from toString.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    public String toString() {
        return _value;
    }
}
