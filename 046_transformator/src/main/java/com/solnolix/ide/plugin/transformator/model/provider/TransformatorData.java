/*
 * Carries the Driver that TransformatorModelProvider needs; a null driver makes updateModel return
 * null instead of building a model.
 */
package com.solnolix.ide.plugin.transformator.model.provider;

import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

public class TransformatorData
    implements ProviderData
{
    private Driver _driver;

    public TransformatorData(Driver driver)
    {
        _driver = driver;
    }

    public Driver getDriver()
    {
        return _driver;
    }
}
