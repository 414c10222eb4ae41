/*
 * When the driver choice changes, looks up the chosen driver in the shared driver unit and copies
 * its metadata class, URL pattern and JDBC class into the same group's controls. The new value is
 * returned unchanged.
 */
package com.solnolix.ide.plugin.drivermanager.intercepter;

import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.DriverUnit;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;

/**
 * Driver intercepter implementation
 * <p/>
 */
public class DriverIntercepter implements Intercepter {

    public Object intercept(ControlModel model, ControlGroup group, ControlItem item, Object oldValue, Object newValue) {
        UnitLoader loader = SharedUnitLoader.instance();
        DriverUnit driverUnit = (DriverUnit) loader.getUnit(Driver.class);

        final Driver driverTemplate = driverUnit.getObjects().get(newValue);

        // Control names are the group key plus a suffix, so a group keyed "g1" gets "g1metadata",
        // "g1url" and "g1jdbc".
        model.setValue(group.getKey() + "metadata", driverTemplate.getMetadataClassName());
        model.setValue(group.getKey() + "url", driverTemplate.getUrlPattern());
        model.setValue(group.getKey() + "jdbc", driverTemplate.getJdbcDriverClassName());

        return newValue;
    }
}
