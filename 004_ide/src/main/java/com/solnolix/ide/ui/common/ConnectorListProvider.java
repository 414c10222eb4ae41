package com.solnolix.ide.ui.common;

import com.solnolix.etl.connector.ConnectorUnit;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Connector List Provider.
 */
public class ConnectorListProvider implements ListProvider {
  /**
   * If true then list contains all defined Data Set Connectors.
   */
  private boolean _selectAll = true;

  /**
   * Default constructor.
   */
  public ConnectorListProvider() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<KeyValue> getList() {
    // The unit is fetched from the shared loader on every call rather than cached.
    final UnitLoader unitLoader = SharedUnitLoader.instance();

    // Assumes the unit registered for DataSetConnector is a ConnectorUnit; any other type throws
    // ClassCastException.
    final ConnectorUnit unit = (ConnectorUnit) unitLoader
        .getUnit(DataSetConnector.class);

    if (_selectAll)
      return unit.getSelectAll();
    else
      return unit.getSelect();
  }

  /**
   * Turns off the "select all" mode. The value is ignored.
   * 
   * @param value
   *          ignored
   */
  public void setSelectAll(boolean value) {
    // One-way switch: once called, getList returns getSelect for the life of this provider.
    _selectAll = false;
  }
}
