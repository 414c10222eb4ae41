package com.solnolix.etl.driver;

import com.solnolix.ext.loader.SelectUnit;

/**
 * Loads the drivers found under com.solnolix.etl.driver. Drivers hold settings of a connection,
 * so each user makes its own instance (the unit is not a singleton unit).
 */
public class DriverUnit extends SelectUnit<Driver> {
    public DriverUnit() {
        super(Driver.class, "com.solnolix.etl.driver");
    }

    @Override
    protected String getDisplayName(final Driver driver) {
        return driver.getName();
    }
}
