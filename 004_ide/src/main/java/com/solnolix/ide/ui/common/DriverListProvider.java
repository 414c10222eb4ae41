package com.solnolix.ide.ui.common;

import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.DriverUnit;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Driver List Provider.
 */
public class DriverListProvider implements ListProvider {
  // If true then list contains all defined Drivers. It is always true.
  private boolean _selectAll = true;

  /**
   * Default constructor.
   */
  public DriverListProvider() {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  public List<KeyValue> getList() {
    // The unit is fetched from the shared loader on every call rather than cached.
    final UnitLoader unitLoader = SharedUnitLoader.instance();

    // Assumes the unit registered for Driver is a DriverUnit; any other type throws
    // ClassCastException.
    final DriverUnit unit = (DriverUnit) unitLoader.getUnit(Driver.class);

    if (_selectAll)
      return unit.getSelectAll();
    else
      return unit.getSelect();
  }
}
