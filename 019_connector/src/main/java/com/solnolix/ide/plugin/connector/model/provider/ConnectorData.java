package com.solnolix.ide.plugin.connector.model.provider;

import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

/**
 * ConnectorData is a data class needed for ConnectorModelProvider (see MVC
 * pattern).
 */
public class ConnectorData implements ProviderData {
    /**
     * Kept as given; updateModel returns null while this driver is null.
     */
    private Driver _driver;

    /**
     * Constructor
     *
     * @param driver a reference to the driver
     */
    public ConnectorData(Driver driver) {
        _driver = driver;
    }

    /**
     * Returns a driver instance.
     *
     * @return Returns a driver instance.
     */
    public Driver getDriver() {
        return _driver;
    }
}
